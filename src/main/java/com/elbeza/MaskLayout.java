/*
 * Nested container that adds itself to the given RelativeLayout when created. setLayout places it
 * there by margins and size. detach drops its children and removes it from that parent.
 */
package com.elbeza;

import android.content.Context;
import android.widget.RelativeLayout;

public class MaskLayout extends RelativeLayout {

    RelativeLayout parent;

    public MaskLayout(Context context, RelativeLayout parent) {
        super(context);
        this.parent = parent;
        parent.addView(this);
    }

    public void detach()
    {
        removeAllViews();
        parent.removeView(this);
    }

    public void setLayout(int x, int y, int width, int height)
    {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)getLayoutParams();
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        layoutParams.width = width;
        layoutParams.height = height;
        setLayoutParams(layoutParams);
    }
}
