/*
 * Root overlay container that hides its children inside rectangles kept by integer id. setMask and
 * removeMask change the rectangles and ask for a redraw. dispatchDraw cuts each rectangle out of
 * the canvas before the children draw.
 */
package com.elbeza;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Iterator;

public class ClipLayout extends RelativeLayout {

    boolean dirty = false;
    /**
     * Rectangles in this layout's own pixel coordinates, one per mask id; setMask reuses the
     * existing Rect for an id.
     */
    HashMap<Integer, Rect> masks = new HashMap<Integer, Rect>();

    public ClipLayout(Context context) {
        super(context);
    }

    public void removeMask(int maskId) {
        if (!masks.containsKey(maskId)) {
            return;
        }
        masks.remove(maskId);
        invalidate();
    }

    public void setMask(int maskId, int x, int y, int w, int h) {
        Rect r = masks.get(maskId);
        if (r == null) {
            r = new Rect();
            masks.put(maskId, r);
        }
        // Converts size to edges: setMask(5, 10, 20, 100, 50) gives left 10, top 20, right 110,
        // bottom 70.
        r.set(x, y, x + w, y + h);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            Iterator<Rect> iterator = masks.values().iterator();
            while (iterator.hasNext()) {
                canvas.clipRect(iterator.next(), Region.Op.DIFFERENCE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs even if clipping throws, so children are still drawn, just without the failed
            // cut-outs.
            super.dispatchDraw(canvas);
        }
    }
}
