/*
 * Jackson-read container for named metadata elements; elements stays null when the JSON lacks it.
 */
package com.symelio.mypill.geetok.dao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Metadata {
    public Map<String, MetaElement> elements = null;

    public Metadata() {
    }
}
