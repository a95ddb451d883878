/*
 * Builds theme colors in HSV form. Each constant fixes a saturation and a brightness, and the hue
 * comes from a static per-category array, so one constant gives a different color for App, Pack,
 * PackBackground or Led. init fills the hue array from four settings and loads the shared font.
 * Until init runs, every hue stays 0 and the font stays null unless setFont is called. The static
 * helpers apply these colors, shadows and the font to text views, navigation bars and buttons.
 */
package com.symelio.mypill.dao;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.symelio.mypill.R;
import com.symelio.mypill.settings.SettingsAttribute;
import com.symelio.mypill.utils.Utils;

public enum ThemeColor {
    /**
     * Saturation first, then brightness, both in the 0..1 range that HSV expects.
     */
    DARK3(0.81f, 0.29f),
    DARK2(0.78f, 0.48f),
    DARK1_5(0.79f, 0.60f),
    DARK1(0.79f, 0.71f),
    NORMAL(0.87f, 0.88f),
    LIGHT1(0.67f, 0.90f),
    LIGHT2(0.47f, 0.94f),
    LIGHT3(0.20f, 0.95f),

    TEXT_BACKGROUND(0.0f, 0.88f),
    TEXT_COLOR(0.81f, 0.15f),
    TEXT_LIGHT_COLOR(0.05f, 0.98f),
    TEXT_COLOR_DGRAY(0.0f, 0.4f),
    TEXT_SHADOW_COLOR(0.0f, 0.5f),
    TEXT_SHADOW_COLOR_DGRAY(0.0f, 0.5f),

    BLACK(0.0f, 0.0f),
    DARK_GRAY(0.0f, 0.40f),
    GRAY(0.0f, 0.8f),
    WHITE(0.0f, 1.0f);

    private float saturation;
    private float brightness;

    /**
     * Hue in degrees for each category, indexed by ThemeColorCategory ordinal and shared by all
     * constants.
     */
    private static int[] hue = new int[ThemeColorCategory.values().length];
    private static final float shadowRadius = 2f;
    private static final float shadowDx = 1f;
    private static final float shadowDy = 1f;
    /**
     * Shadow alpha out of 255.
     */
    private static final int shadowOpacity = 190;
    private static Typeface font;

    ThemeColor(float saturation, float brightness) {
        this.saturation = saturation;
        this.brightness = brightness;
    }

    public float getSaturation() {
        return saturation;
    }

    public float getBrightness() {
        return brightness;
    }

    public ColorDrawable getColorDrawable(ThemeColorCategory category) {
        return new ColorDrawable(getColor(category, 255));
    }

    public int getColor(ThemeColorCategory category) {
        return getColor(category, 255);
    }

    /**
     * Combines the category's hue with this constant's saturation and brightness. For example,
     * NORMAL with an App hue of 330 gives HSVToColor(alpha, {330, 0.87, 0.88}).
     */
    public int getColor(ThemeColorCategory category, int alpha) {
        float hue = getHue(category);
        return Color.HSVToColor(alpha, new float[] {hue, saturation, brightness});
    }

    public static Typeface getFont() {
        return font;
    }

    public static void setFont(Typeface font) {
        ThemeColor.font = font;
    }

    public static void setTextFont(TextView textView) {
        textView.setTypeface(font);
    }

    public static void setTextAttributes(TextView textView, ThemeColorCategory category, boolean isdarkGray) {
        // The darkGray variant swaps in a gray text color and its own shadow constant. Otherwise,
        // DARK3 in the given category's hue is used.
        ThemeColor color = isdarkGray ? TEXT_COLOR_DGRAY:DARK3;
        ThemeColor shadow = isdarkGray ? TEXT_SHADOW_COLOR_DGRAY:TEXT_SHADOW_COLOR;
        setTextAttributes(textView, category, color, shadow, 1f);
    }

    /**
     * sdx scales both shadow offsets: 1 gives (1, 1), 2 gives (2, 2), and 0 puts the shadow
     * directly under the text.
     */
    public static void setTextAttributes(TextView textView, ThemeColorCategory category, ThemeColor color, ThemeColor shadow, float sdx) {
        textView.setTextColor(color.getColor(category));
        textView.setShadowLayer(shadowRadius, sdx * shadowDx, sdx * shadowDy, shadow.getColor(category, shadowOpacity));
        textView.setTypeface(font);
    }

    /**
     * The bar color and shadow always use the App hue, whatever category the screen shows.
     */
    public static void setNavigationBarAttributes(View barView, TextView textView) {
        barView.setBackgroundColor(DARK1_5.getColor(ThemeColorCategory.App));
        textView.setTextColor(Color.WHITE);
        textView.setShadowLayer(shadowRadius, shadowDx, shadowDy, DARK3.getColor(ThemeColorCategory.App, shadowOpacity));
        textView.setTypeface(font);
    }

    public static void setButtonAttributes(Button button) {
        setButtonAttributes(button, false);
    }

    public static void setButtonAttributes(Button button, boolean isdarkGray) {
        // The button background must be a LayerDrawable with a GradientDrawable layer whose id is
        // rounded_button_drawable. Another background type throws ClassCastException, and a
        // missing layer leaves drawable null, so setColor throws.
        LayerDrawable bd = (LayerDrawable) button.getBackground();
        GradientDrawable drawable = (GradientDrawable) bd.findDrawableByLayerId(R.id.rounded_button_drawable);
        drawable.setColor(isdarkGray ? GRAY.getColor(ThemeColorCategory.App):DARK1.getColor(ThemeColorCategory.App));
        button.setTextColor(isdarkGray? Color.DKGRAY:Color.WHITE);
        button.setShadowLayer(shadowRadius, shadowDx, shadowDy, DARK3.getColor(ThemeColorCategory.App, shadowOpacity));
        button.setTypeface(font);
    }

    /**
     * Must run before any color is drawn, because getColor reads the hue array directly. Each
     * stored setting value is used as the hue in degrees.
     */
    public static void init(Context context) {
        setThemeHue(ThemeColorCategory.App, SettingsAttribute.ThemeAppHue.getInt(context));
        setThemeHue(ThemeColorCategory.Pack, SettingsAttribute.ThemePackHue.getInt(context));
        setThemeHue(ThemeColorCategory.PackBackground, SettingsAttribute.ThemePackBackgroundHue.getInt(context));
        setThemeHue(ThemeColorCategory.Led, SettingsAttribute.ThemeLedHue.getInt(context));

        ThemeColor.font = Utils.getCustomFont();
    }

    private static int getHue(ThemeColorCategory category) {
        return hue[category.ordinal()];
    }

    /**
     * Stores the value as given, with no range check.
     */
    private static void setThemeHue(ThemeColorCategory category, int theme) {
        hue[category.ordinal()] = theme;
    }
}
