/*
 * Describes five visual pack themes. Each theme holds a drawable resource id and a color resource
 * id for every DayState, plus a flag for reversed slot order. The constructor selects the arrays
 * for its theme number. createImagesCache loads all drawables into a new cache, and getColor
 * resolves one color; both index the arrays by DayState ordinal, so the arrays must follow
 * DayState's declaration order and length. A stored ordinal maps back to a theme through
 * fromOrdinal.
 */
package com.symelio.mypill.dao;

import android.content.res.Resources;

import com.symelio.mypill.R;
import com.symelio.mypill.generic.PackThemeImagesCache;

public enum PackTheme {
    /**
     * The int argument only selects the matching case in the constructor's switch.
     */
    pt1(1),
    pt2(2),
    pt3(3),
    pt4(4),
    pt5(5);

    /**
     * Drawable ids indexed by DayState ordinal; the entry at the LABELS index is 0.
     */
    private int[] resourceIds;
    /**
     * Color resource ids indexed by DayState ordinal, covering all ten states including BACKGROUND
     * and LABELS.
     */
    private int[] textColors;
    /**
     * Stays false unless the constructor sets it, which only case 3 does.
     */
    private boolean reverseOrder = false;

    private PackTheme(int pt) {
        // Each case fills both arrays with ten entries in DayState order. If a DayState is added,
        // every case must grow too, or lookups for the new state throw
        // ArrayIndexOutOfBoundsException.
        switch (pt) {
            case 1:
                // The trailing 0 sits at the LABELS index, so no drawable is given for labels,
                // while a label color is.
                resourceIds = new int[] {
                        R.drawable.pt1_normal,
                        R.drawable.pt1_empty,
                        R.drawable.pt1_taken,
                        R.drawable.pt1_placebo,
                        R.drawable.pt1_today,
                        R.drawable.pt1_today_empty,
                        R.drawable.pt1_taken_today,
                        R.drawable.pt1_today_placebo,
                        R.drawable.pt1_bg,
                        0,
                };

                textColors = new int[] {
                        R.color.pt1_normal,
                        R.color.pt1_empty,
                        R.color.pt1_taken,
                        R.color.pt1_placebo,
                        R.color.pt1_normal_today,
                        R.color.pt1_empty_today,
                        R.color.pt1_taken_today,
                        R.color.pt1_placebo_today,
                        R.color.pt1_background,
                        R.color.pt1_labels,
                };

                break;

            case 2:
                resourceIds = new int[] {
                        R.drawable.pt2_normal,
                        R.drawable.pt2_empty,
                        R.drawable.pt2_taken,
                        R.drawable.pt2_placebo,
                        R.drawable.pt2_today,
                        R.drawable.pt2_today_empty,
                        R.drawable.pt2_taken_today,
                        R.drawable.pt2_today_placebo,
                        R.drawable.pt2_bg,
                        0,
                };

                textColors = new int[] {
                        R.color.pt2_normal,
                        R.color.pt2_empty,
                        R.color.pt2_taken,
                        R.color.pt2_placebo,
                        R.color.pt2_normal_today,
                        R.color.pt2_empty_today,
                        R.color.pt2_taken_today,
                        R.color.pt2_placebo_today,
                        R.color.pt2_background,
                        R.color.pt2_labels,
                };

                break;

            case 3:
                resourceIds = new int[] {
                        R.drawable.pt3_normal,
                        R.drawable.pt3_empty,
                        R.drawable.pt3_taken,
                        R.drawable.pt3_placebo,
                        R.drawable.pt3_today,
                        R.drawable.pt3_today_empty,
                        R.drawable.pt3_taken_today,
                        R.drawable.pt3_today_placebo,
                        R.drawable.pt3_bg,
                        0,
                };

                textColors = new int[] {
                        R.color.pt3_normal,
                        R.color.pt3_empty,
                        R.color.pt3_taken,
                        R.color.pt3_placebo,
                        R.color.pt3_normal_today,
                        R.color.pt3_empty_today,
                        R.color.pt3_taken_today,
                        R.color.pt3_placebo_today,
                        R.color.pt3_background,
                        R.color.pt3_labels,
                };

                // Only pt3 reports reverse order through isReverseOrder.
                reverseOrder = true;

                break;

            case 4:
                resourceIds = new int[] {
                        R.drawable.pt4_normal,
                        R.drawable.pt3_empty,
                        R.drawable.pt4_taken,
                        R.drawable.pt4_empty,
                        R.drawable.pt4_today,
                        R.drawable.pt3_today_empty,
                        R.drawable.pt4_taken_today,
                        R.drawable.pt4_today_empty,
                        R.drawable.pt4_bg,
                        0,
                };

                textColors = new int[] {
                        R.color.pt4_normal,
                        R.color.pt4_empty,
                        R.color.pt4_taken,
                        R.color.pt4_placebo,
                        R.color.pt4_normal_today,
                        R.color.pt4_empty_today,
                        R.color.pt4_taken_today,
                        R.color.pt4_placebo_today,
                        R.color.pt4_background,
                        R.color.pt4_labels,
                };

                break;

            case 5:
                resourceIds = new int[] {
                        R.drawable.pt5_normal,
                        R.drawable.pt5_empty,
                        R.drawable.pt5_taken,
                        R.drawable.pt5_placebo,
                        R.drawable.pt5_today,
                        R.drawable.pt5_today_empty,
                        R.drawable.pt5_taken_today,
                        R.drawable.pt5_today_placebo,
                        R.drawable.pt5_bg,
                        0,
                };

                textColors = new int[] {
                        R.color.pt5_normal,
                        R.color.pt5_empty,
                        R.color.pt5_taken,
                        R.color.pt5_placebo,
                        R.color.pt5_normal_today,
                        R.color.pt5_empty_today,
                        R.color.pt5_taken_today,
                        R.color.pt5_placebo_today,
                        R.color.pt5_background,
                        R.color.pt5_labels,
                };

                break;
        }
    }

    /**
     * Adds one entry per DayState, in declaration order. This includes LABELS, whose resource id
     * is 0, so addResource also receives that 0. Each call builds a new cache, so callers that
     * want reuse must keep the returned object.
     */
    public PackThemeImagesCache createImagesCache(Resources r) {
        PackThemeImagesCache images = new PackThemeImagesCache();
        for (DayState state : DayState.values()) {
            images.addResource(r, state, resourceIds[state.ordinal()], false);
        }

        return images;
    }

    /**
     * Picks the color resource by state ordinal and resolves it through Resources. For example,
     * PLACEBO_TODAY (ordinal 7) reads textColors[7].
     */
    public int getColor(DayState state, Resources r) {
        return r.getColor(textColors[state.ordinal()]);
    }

    /**
     * Indexes values() directly, so an ordinal outside 0..4 throws ArrayIndexOutOfBoundsException.
     */
    public static PackTheme fromOrdinal(int o) {
        return values()[o];
    }

    public boolean isReverseOrder() {
        return reverseOrder;
    }
}
