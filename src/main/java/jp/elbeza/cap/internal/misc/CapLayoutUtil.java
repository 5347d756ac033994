/*
 * Adjusts the layout parameters of a view, where the caller names the parent's layout kind through
 * LayoutType so that the matching LayoutParams subclass is used. Every public setter funnels into
 * setMarginAndSize and passes NONE_PARAM for each value it leaves alone. That method writes only
 * the fields given a real value and then hands the params back to the view so the change takes
 * effect. Margins apply for FRAME, LINEAR, RELATIVE and TABLE, while VIEWGROUP changes only width
 * and height.
 */
package jp.elbeza.cap.internal.misc;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

public class CapLayoutUtil {

    /**
     * Sentinel meaning "keep the current value". It lies far from normal sizes and from the
     * negative MATCH_PARENT and WRAP_CONTENT constants, so those constants still pass through as
     * real values.
     */
    public static final int NONE_PARAM = -100000;

    /**
     * The type must match the view's parent ViewGroup, because setMarginAndSize casts
     * getLayoutParams to the class for that type, and a mismatch throws ClassCastException.
     */
    public enum LayoutType {
        FRAME, LINEAR, RELATIVE, TABLE, VIEWGROUP,
    }

    /**
     * Set the margin of view depending on the layout of the child element.
     * @param type
     *         Layout type(LINEAR, RELATIVE, TABLE, FRAME, VIEWGROUP)
     * @param view
     *         views for setting margin and size.
     * @param leftMargin, topMargin, rightMargin, bottomMargin
     *         set this value to new margin. set NONE_PARAM if you not use it.
     */
    public static void setMargin(LayoutType type, View view, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        setMarginAndSize(type, view, leftMargin, topMargin, rightMargin, bottomMargin, NONE_PARAM, NONE_PARAM);
    }

    /**
     * Rect fields are used as four margins, not as corner coordinates. For example, new Rect(10,
     * 20, 0, 0) sets left 10 and top 20, and sets the right and bottom margins to zero.
     */
    public static void setMargin(LayoutType type, View view, Rect rect) {
        setMarginAndSize(type, view, rect.left, rect.top, rect.right, rect.bottom, NONE_PARAM, NONE_PARAM);
    }

    /**
     * Set the height of view depending on the layout of the child element.
     * @param type
     *         Layout type(LINEAR, RELATIVE, TABLE, FRAME, VIEWGROUP)
     * @param view
     *         views for setting margin and size.
     * @param height
     *         set this value to new height. set NONE_PARAM if you not use it.
     */
    public static void setHeight(LayoutType type, View view, int height) {
        setMarginAndSize(type, view, NONE_PARAM, NONE_PARAM, NONE_PARAM, NONE_PARAM, NONE_PARAM, height);
    }

    /**
     * A null view is ignored. For example, setSize(LINEAR, v, 200, NONE_PARAM) writes width 200,
     * keeps the existing margins and height, then calls setLayoutParams once.
     */
    public static void setMarginAndSize(LayoutType type, View view, int leftMargin, int topMargin, int rightMargin, int bottomMargin, int width, int height) {
        if (view == null) {
            return;
        }
        // The four margin branches differ only in their cast target. Each of those classes
        // descends from MarginLayoutParams, which holds the margin fields.
        if (type == LayoutType.LINEAR) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            if (leftMargin != NONE_PARAM) {
                params.leftMargin = leftMargin;
            }
            if (topMargin != NONE_PARAM) {
                params.topMargin = topMargin;
            }
            if (rightMargin != NONE_PARAM) {
                params.rightMargin = rightMargin;
            }
            if (bottomMargin != NONE_PARAM) {
                params.bottomMargin = bottomMargin;
            }
            if (width != NONE_PARAM) {
                params.width = width;
            }
            if (height != NONE_PARAM) {
                params.height = height;
            }
            // Handing the edited params back through setLayoutParams requests a new layout;
            // changing the fields alone would not.
            view.setLayoutParams(params);
        } else if (type == LayoutType.FRAME) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            if (leftMargin != NONE_PARAM) {
                params.leftMargin = leftMargin;
            }
            if (topMargin != NONE_PARAM) {
                params.topMargin = topMargin;
            }
            if (rightMargin != NONE_PARAM) {
                params.rightMargin = rightMargin;
            }
            if (bottomMargin != NONE_PARAM) {
                params.bottomMargin = bottomMargin;
            }
            if (width != NONE_PARAM) {
                params.width = width;
            }
            if (height != NONE_PARAM) {
                params.height = height;
            }
            view.setLayoutParams(params);
        } else if (type == LayoutType.RELATIVE) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            if (leftMargin != NONE_PARAM) {
                params.leftMargin = leftMargin;
            }
            if (topMargin != NONE_PARAM) {
                params.topMargin = topMargin;
            }
            if (rightMargin != NONE_PARAM) {
                params.rightMargin = rightMargin;
            }
            if (bottomMargin != NONE_PARAM) {
                params.bottomMargin = bottomMargin;
            }
            if (width != NONE_PARAM) {
                params.width = width;
            }
            if (height != NONE_PARAM) {
                params.height = height;
            }
            view.setLayoutParams(params);
        } else if (type == LayoutType.TABLE) {
            TableLayout.LayoutParams params = (TableLayout.LayoutParams) view.getLayoutParams();
            if (leftMargin != NONE_PARAM) {
                params.leftMargin = leftMargin;
            }
            if (topMargin != NONE_PARAM) {
                params.topMargin = topMargin;
            }
            if (rightMargin != NONE_PARAM) {
                params.rightMargin = rightMargin;
            }
            if (bottomMargin != NONE_PARAM) {
                params.bottomMargin = bottomMargin;
            }
            if (width != NONE_PARAM) {
                params.width = width;
            }
            if (height != NONE_PARAM) {
                params.height = height;
            }
            view.setLayoutParams(params);
        } else if (type == LayoutType.VIEWGROUP) {
            // Base LayoutParams carry no margins, so the four margin arguments are ignored for
            // VIEWGROUP.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (width != NONE_PARAM) {
                params.width = width;
            }
            if (height != NONE_PARAM) {
                params.height = height;
            }
            view.setLayoutParams(params);
        }

    }

    /**
     * x and y become the left and top margins, while the right and bottom margins and the size
     * stay unchanged.
     */
    public static void setPosition(LayoutType type, View view, int x, int y) {
        setMarginAndSize(type, view, x, y, NONE_PARAM, NONE_PARAM, NONE_PARAM, NONE_PARAM);
    }

    /**
     * Same as setPosition, but it also sets width and height in the same single setLayoutParams
     * call.
     */
    public static void setPositionAndSize(LayoutType type, View view, int x, int y, int width, int height) {
        setMarginAndSize(type, view, x, y, NONE_PARAM, NONE_PARAM, width, height);
    }

    public static void setSize(LayoutType type, View view, int width, int height) {
        // Margins are untouched; either size may itself be NONE_PARAM to change just one
        // dimension.
        setMarginAndSize(type, view, NONE_PARAM, NONE_PARAM, NONE_PARAM, NONE_PARAM, width, height);
    }

    public static void setWidth(LayoutType type, View view, int width) {
        setMarginAndSize(type, view, NONE_PARAM, NONE_PARAM, NONE_PARAM, NONE_PARAM, width, NONE_PARAM);
    }

}
