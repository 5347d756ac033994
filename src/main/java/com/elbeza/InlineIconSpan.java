/*
 * Draws an inline drawable inside text, centered vertically. getSize widens the line metrics so
 * the drawable fits around the middle of the text. draw shifts the drawable to the middle of the
 * line box it is given.
 */
package com.elbeza;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class InlineIconSpan extends ImageSpan {
    public InlineIconSpan(Drawable d) {
        super(d);
    }


    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();
        // Example: top 0, bottom 40 and a drawable 24 pixels tall give an offset of 8, leaving 8
        // pixels above and below.
        int transY = (bottom-top-b.getBounds().bottom)/2;
        canvas.translate(x, top+transY);
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.descent - fmPaint.ascent;
            int drHeight = rect.bottom - rect.top;
            int centerY = fmPaint.ascent + fontHeight / 2;

            // Example: ascent -30 and descent 10 give a center of -10, so a 24-pixel icon sets
            // ascent and top to -22 and descent and bottom to 2.
            fm.ascent = centerY - drHeight / 2;
            fm.top = fm.ascent;
            fm.bottom = centerY + drHeight / 2;
            fm.descent = fm.bottom;
        }

        // The right edge serves as the width because buildText sets the left bound to 0.
        return rect.right;
    }
}
