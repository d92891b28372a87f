/*
 * Sizes an ImageView so its drawable keeps its aspect ratio, using an adjust bit mask, an optional
 * ancestor view id and two scale factors read from XML attributes in the constructor. onMeasure
 * starts from the space offered by the measure specs minus padding. When an ancestor with that id
 * is found and a factor differs from 1, it caps that space at the ancestor's size times the
 * factor. It then derives the height from the width, the width from the height, or both by fitting
 * the drawable inside the capped box, and passes exact specs to ImageView.onMeasure; in every
 * other case the original specs pass through unchanged.
 */
package com.miritix.michaelbolton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * adjustWidth comes from bit value 2 and adjustHeight from bit value 1 of the adjust
     * attribute; a value of 3 sets both, so onMeasure fits the drawable within both limits.
     */
    private final boolean adjustWidth, adjustHeight;
    private final double widthFactor, heightFactor;
    /**
     * Holds -1 when the attribute is absent, which turns off the ancestor search in onMeasure.
     */
    private final int parentId;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray customAttribs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // bit 1: derive the height from the width, bit 2: derive the width from the height
        final int adjustAttrib = customAttribs.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        adjustWidth = (adjustAttrib & 2) == 2;
        adjustHeight = (adjustAttrib & 1) == 1;
        parentId = customAttribs.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthFactor = customAttribs.getFloat(R.styleable.AspectRatioImageView_widthFactor, 1.0f);
        heightFactor = customAttribs.getFloat(R.styleable.AspectRatioImageView_heightFactor, 1.0f);
        customAttribs.recycle();
    }

    @Override
    protected void onMeasure(final int widthSpec, final int heightSpec) {
        final int availableWidth = MeasureSpec.getSize(widthSpec);
        final int availableHeight = MeasureSpec.getSize(heightSpec);
        final int extraWidth = (getPaddingLeft() + getPaddingRight());
        final int extraHeight = (getPaddingTop() + getPaddingBottom());
        double maxWidth = availableWidth - extraWidth;
        double maxHeight = availableHeight - extraHeight;
        // The search runs only when a factor differs from 1, so factors of 1 never cap the size
        // even when parentId is set.
        if (parentId != -1 && (widthFactor != 1 || heightFactor != 1)) {

            // iterate up hierarchy from our parent, looking for the "container" view that we want to scale with
            View parent = (View) getParent(), container = null;
            while (parent != null) {
                if (parent.getId() == parentId) {
                    container = parent;
                    break;
                }
                // The walk stops at a parent that is not a View, such as the view root, and
                // container then stays null.
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }

            if (container != null) {
                final ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                if (layoutParams != null) {
                    double containerWidth, containerHeight;
                    // A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
                    // are negative, so those fall back to the container's last measured width.
                    if (layoutParams.width > 0) {
                        containerWidth = layoutParams.width;
                    } else {
                        containerWidth = container.getMeasuredWidth();
                    }
                    // Example: a 400 px container with widthFactor 0.5 and 20 px of horizontal
                    // padding gives 400 * 0.5 - 20 = 180.
                    containerWidth = containerWidth * widthFactor - extraWidth;
                    if (layoutParams.height > 0) {
                        containerHeight = layoutParams.height;
                    } else {
                        containerHeight = container.getMeasuredHeight();
                    }
                    containerHeight = containerHeight * heightFactor - extraHeight;
                    // The cap can only shrink the space, and a non-positive cap is ignored.
                    if (containerWidth > 0 && maxWidth > containerWidth) {
                        maxWidth = containerWidth;
                    }
                    if (containerHeight > 0 && maxHeight > containerHeight) {
                        maxHeight = containerHeight;
                    }
                }
            }
        }
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            final double drawableIntrinsicWidth = drawable.getIntrinsicWidth();
            final double drawableIntrinsicHeight = drawable.getIntrinsicHeight();
            if (adjustHeight && adjustWidth) {
                // A drawable with no intrinsic size reports a non-positive value, and the original
                // specs are used instead.
                if (drawableIntrinsicWidth > 0 && drawableIntrinsicHeight > 0) {
                    final double scaleFactorWidth = Math.abs(maxWidth / drawableIntrinsicWidth);
                    final double scaleFactorHeight = Math.abs(maxHeight / drawableIntrinsicHeight);
                    // Example: a 300x200 box and a 100x50 drawable give scales 3 and 4; the
                    // smaller, 3, yields 300x150 before padding is added back.
                    final double scaleFactor = Math.min(scaleFactorWidth, scaleFactorHeight);
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    final int scaledWidth = (int) (drawableIntrinsicWidth * scaleFactor + 0.5);
                    final int scaledHeight = (int) (drawableIntrinsicHeight * scaleFactor + 0.5);
                    final int width = scaledWidth + extraWidth;
                    final int height = scaledHeight + extraHeight;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else if (adjustHeight) {
                if (drawableIntrinsicWidth > 0) {
                    // Example: maxWidth 300 and a 150x100 drawable give scale 2 and a height of
                    // 200 plus vertical padding, while the width spec is kept as given.
                    final double scaleFactor = maxWidth / drawableIntrinsicWidth;
                    final int scaledHeight = (int) (drawableIntrinsicHeight * scaleFactor + 0.5);
                    final int height = scaledHeight + extraHeight;
                    super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else if (adjustWidth) {
                if (drawableIntrinsicHeight > 0) {
                    final double scaleFactor = maxHeight / drawableIntrinsicHeight;
                    final int scaledWidth = (int) (drawableIntrinsicWidth * scaleFactor + 0.5);
                    final int width = scaledWidth + extraWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else {
                super.onMeasure(widthSpec, heightSpec);
            }
        } else {
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
