/*
 * Color groups; each ordinal selects one slot in ThemeColor's static hue array.
 */
package com.symelio.mypill.dao;

public enum ThemeColorCategory {
    App,
    Pack,
    PackBackground,
    Led,
}
