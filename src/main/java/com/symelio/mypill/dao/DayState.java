/*
 * Visual states of one pack slot, plus two theme slots; each ordinal indexes PackTheme's arrays,
 * so order matters.
 */
package com.symelio.mypill.dao;

public enum DayState {
    NORMAL,
    EMPTY,
    TAKEN,
    PLACEBO,
    NORMAL_TODAY,
    EMPTY_TODAY,
    TAKEN_TODAY,
    PLACEBO_TODAY,

    BACKGROUND,
    LABELS,
}
