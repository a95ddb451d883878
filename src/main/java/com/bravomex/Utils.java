/*
 * Shared helpers: log tags that carry a fixed prefix, and a lenient parser that turns a version
 * string into a float for the client report.
 */
package com.bravomex;

import android.util.Log;

/////////////////////////////////////////////////////////////////////////////////////////////////
// Util
/////////////////////////////////////////////////////////////////////////////////////////////////

public class Utils {
    private final static String BRAVOMEX_TAG = "OL ";

    public static String getLogTag(Class clazz) {
        return BRAVOMEX_TAG + clazz.getSimpleName();
    }

    public static String getLogTag(Object o) {
        return BRAVOMEX_TAG + o.getClass().getSimpleName();
    }

    /**
     * Never throws and never returns null. Null or empty input gives 0, and so does text that
     * still fails to parse, such as "2.0-beta". For example, "4.4.2" becomes 4.42, and "10" has no
     * dot and parses as 10.
     */
    public static Float parseVersionFloat(String str) {
        if (str != null && str.length() > 0) {
            try {
                int pos = str.indexOf('.');
                String clean = str;

                if (pos != -1) {
                    clean = "";
                    pos = 0;

                    // keep only the first dot so "1.2.3" parses as 1.23
                    for (int i = 0; i < str.length(); i++) {
                        if (str.charAt(i) == '.') {
                            if (pos == 0) {
                                pos++;
                                clean += ".";
                            }
                        } else {
                            clean += str.charAt(i);
                        }
                    }
                }

                return Float.parseFloat(clean);
            } catch (Exception e) {
                Log.d(Utils.getLogTag(Utils.class), "Unexpected error", e);
            }
        }

        return 0f;
    }
}
