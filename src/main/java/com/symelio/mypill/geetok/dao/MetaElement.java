/*
 * Holds one metadata entry of a post as read from JSON by Jackson, with unknown JSON properties
 * ignored. The raw type string is mapped to the Type enum only when getContentType is called.
 */
package com.symelio.mypill.geetok.dao;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MetaElement {
    public static enum Type {
        Share("share", true),
        YouTube("youtube", true),
        Link("link", true),
        ;

        private String id;
        private boolean link;
        private Type(String id, boolean link) {
            this.id=id;
            this.link=link;
        }

        public boolean isLink() {
            return link;
        }

        /**
         * Scans the three constants and compares each lowercase id with the string; a null or
         * unknown string matches none and yields null, so getContentType can return null.
         */
        public static Type fromString(String st) {
            for (Type elem : Type.values()) {
                if (elem.id.equals(st))
                    return elem;
            }
            return null;
        }
    }

    public String  type;
    public String  url;
    public String  text;
    public String  videoid;
    public String  shareCaption;
    public String  shareName;
    public String  shareDescription;
    public String  shareInitialText;
    public String  shareIcon;
    public boolean embeded2=false;

    @JsonIgnore
    public Type getContentType() {
        return Type.fromString(this.type);
    }
}
