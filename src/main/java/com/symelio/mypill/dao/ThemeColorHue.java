/*
 * Named hues in degrees; parseHue turns a stored degree value back into its name by exact match.
 */
package com.symelio.mypill.dao;

public enum ThemeColorHue {
    MAROON(340),
    PINK(330),
    PURPLE(300),
    DEEP_PURPLE(282),
    PURPLE_BLUE(261),
    DARK_BLUE(239),
    DEEP_BLUE(217),
    LIGHT_BLUE(200),
    CYAN(182),
    TURKIZ(170),
    OCEAN_GREEN(154),
    GREEN(117),
    NAVY(72),
    YELLOW(58),
    ORANGE(34),
    RED(0),;

    private int hue;

    ThemeColorHue(int hue) {
        this.hue = hue;
    }

    public int getHue() {
        return hue;
    }

    /**
     * Returns null for any value that is not one of the listed degrees, for example 100.
     */
    public static ThemeColorHue parseHue(int hue) {
        for (ThemeColorHue t : values()) {
            if (hue == t.hue) return t;
        }

        return null;
    }
}
