/*
 * When removed from its window, this RecyclerView swaps in a null adapter so it stops holding the
 * old one; each constructor only forwards its arguments.
 */
package com.miritix.michaelbolton;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/*
 * RecyclerView that releases its adapter when detached from the window.
 */

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true makes swapAdapter remove and recycle the views already shown, not keep them
        // for the new adapter.
        swapAdapter(null, true);
    }
}
