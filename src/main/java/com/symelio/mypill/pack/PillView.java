package com.symelio.mypill.pack;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symelio.mypill.R;
import com.symelio.mypill.dao.DayState;
import com.symelio.mypill.dao.PackTheme;
import com.symelio.mypill.dao.ThemeColor;
import com.symelio.mypill.generic.PackThemeImagesCache;
import com.symelio.mypill.logic.ExtendedDayInfo;

/**
 * Wraps the inflated pill layout: an image plus the day-of-month text. Tags live on the inner
 * root, so click and context-menu handlers, which are registered on root, get the day info.
 */
public class PillView extends FrameLayout {
    private RelativeLayout root;
    private ImageView iv;
    private TextView tv;

    /**
     * Shared by all pill views. Once a rotation throws, rotation stays off for every view in the
     * process.
     */
    public static boolean rotateImages = true;

    /**
     * Simple constructor to use when creating a view from code.
     * 
     * @param context
     *            The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     */
    public PillView(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     *
     * <p>
     * The method onFinishInflate() will be called after all children have been
     * added.
     *
     * @param context
     *            The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     * @param attrs
     *            The attributes of the XML tag that is inflating the view.
     * @see #PillView(Context, AttributeSet, int)
     */
    public PillView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(context, attrs);
        init();
    }

    /**
     * Perform inflation from XML and apply a class-specific base style from a
     * theme attribute. This constructor of View allows subclasses to use their
     * own base style when they are inflating. For example, a Button class's
     * constructor would call this version of the super class constructor and
     * supply <code>R.attr.buttonStyle</code> for <var>defStyle</var>; this
     * allows the theme's button style to modify all of the base view attributes
     * (in particular its background) as well as the Button class's attributes.
     *
     * @param context
     *            The Context the view is running in, through which it can
     *            access the current theme, resources, etc.
     * @param attrs
     *            The attributes of the XML tag that is inflating the view.
     * @param defStyle
     *            The default style to apply to this view. If 0, no style will
     *            be applied (beyond what is included in the theme). This may
     *            either be an attribute resource, whose value will be retrieved
     *            from the current theme, or an explicit style resource.
     * @see #PillView(Context, AttributeSet)
     */
    public PillView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loadAttributes(context, attrs);
        init();
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        if (!isInEditMode()) {
            // Skipped in the layout editor. The TypedArray is recycled right away.
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PillView, 0, 0);
            typedArray.recycle();
        }
    }

    /**
     * In edit mode nothing is inflated and root, iv and tv stay null. setPill, update and setTag
     * would then throw.
     */
    private void init() {
        if (!isInEditMode()) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // viewGroup is still null here, so inflate returns the pill layout itself, unattached.
            // With a parent, inflate would attach to it and return that parent instead, breaking
            // the cast and addView.
            root = (RelativeLayout) li.inflate(R.layout.pill, viewGroup);

            addView(root);
            iv = (ImageView) root.findViewById(R.id.imageView);
            tv = (TextView) root.findViewById(R.id.imageText);
        }

    }

    private ExtendedDayInfo pill = null;

    private PackTheme packTheme;

    private ViewGroup viewGroup = null;

    /**
     * Must be called before update(), which needs packTheme.
     */
    public void setPill(ExtendedDayInfo pill, ViewGroup viewGroup, PackActivity activity, PackTheme packTheme) {
        this.pill = pill;
        this.packTheme = packTheme;
        this.viewGroup = viewGroup;
        tv.setText(String.valueOf(pill.dayOfMonth));
        // Goes to root through the setTag override.
        setTag(pill);
        root.setOnClickListener(activity);
        root.setOnLongClickListener(activity);
        activity.registerForContextMenu(root);
        update(pill, activity.getResources());
    }

    public void update(ExtendedDayInfo pill, Resources res) {
        setImage(pill.dayState);
        // Text color follows the day state through the theme given to setPill.
        int textColor = packTheme.getColor(pill.dayState, res);
        tv.setTextColor(textColor);
        ThemeColor.setTextFont(tv);
        iv.invalidate();
    }

    public ExtendedDayInfo getDayInfo() {
        return pill;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isInEditMode())
            super.onDraw(canvas);
    }

    /**
     * Rotation is set once while the pill is taken and reset to 0 when it no longer is.
     */
    private boolean angleChanged = false;

    /**
     * setRotation needs API 11. Any Exception turns rotation off for all pill views.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void rotateImage() {
        try {
            if (rotateImages && (pill.dayState == DayState.TAKEN || pill.dayState == DayState.TAKEN_TODAY)) {
                if (!angleChanged) {
                    iv.setRotation(pill.angle);
                    angleChanged = true;
                }
            } else if (angleChanged) {
                iv.setRotation(0);
                angleChanged = false;
            }
        } catch (Exception e) {
            rotateImages = false;
        }
    }

    private void setImage(DayState dayState) {
        // themeImagesCache is static and must be set before the first pill is drawn.
        iv.setImageDrawable(themeImagesCache.getBitmapFromMemCache(dayState));
        rotateImage();
    }

    public static PackThemeImagesCache themeImagesCache;

    /**
     * Kept on the inner root, because that is the view the listeners get.
     */
    @Override
    public void setTag(Object tag) {
        root.setTag(tag);
    }

    @Override
    public Object getTag() {
        return root.getTag();
    }
}
