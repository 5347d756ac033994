/*
 * Static bridge that keeps a native text overlay over the current activity's content view. init
 * adds a ClipLayout there. update queues JSON batches that remove, create or move text items,
 * nested mask containers and clip rectangles, and then restyles texts. The measure and image
 * methods size or render a text offscreen with reusable TextViews. View changes are posted to the
 * UI thread, and the maps from id to item are cleared whenever the overlay is replaced or
 * destroyed. init must run first, because the other methods use the activity it stores.
 */
package com.elbeza;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeTextHandler
{
    /**
     * The posted UI-thread batch; it is non-null from the time update posts it until the batch
     * finishes, so calls in between only refresh the arrays.
     */
    private static Runnable runnable;
    /**
     * Offscreen TextViews never added to a parent: tempText backs the measure methods and
     * tempImageText backs createViewImage.
     */
    private static TextView tempText, tempImageText;
    private static Activity activity;
    /**
     * Latest parsed batch from update; each array is set to null once applied, so a later run
     * skips it.
     */
    private static JSONArray removeArray, layoutArray, textArray;
    private static ViewGroup group;
    private static ClipLayout viewLayout;
    private static float systemFontScale;
    /**
     * Text items and mask containers by the id sent in layout items; the kinds use separate maps,
     * so a text and a mask may share a number.
     */
    private final static HashMap<Integer, TextItemLayout> texts = new HashMap<Integer, TextItemLayout>();
    private final static HashMap<Integer, MaskLayout> maskLayouts = new HashMap<Integer, MaskLayout>();


    /**
     * Registers icon image bytes under a key for inline use; a key already present keeps its first
     * image.
     */
    public static void addInlineIconSetting(String key, byte[] data) {
        TextItemLayout.addIcon(key, data);
    }

    /**
     * Replaces the root overlay. Clearing texts and masks makes the next layout update build new
     * items on the new overlay.
     */
    public static void addView() {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if( viewLayout != null)
                {
                    viewLayout.removeAllViews();
                    group.removeView(viewLayout);
                }
                texts.clear();
                maskLayouts.clear();
                viewLayout = new ClipLayout(activity);
                group.addView(viewLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    /**
     * Texts built after this call show no icons until keys are registered again; texts already
     * built keep their own drawable copies.
     */
    public static void clearInlineIconSetting() {
        TextItemLayout.clearIcons();
    }

    /**
     * Renders a styled text to compressed image bytes, wrapped to at most width pixels. Returns
     * null if the text measures empty in either direction or any step throws.
     */
    public static byte[] createViewImage(String textParams, float width, float height, int quality) {
        try {
            systemFontScale = activity.getResources().getConfiguration().fontScale;
            JSONObject object = new JSONObject(textParams);
            TextItemLayout.applyStyle(tempImageText, object, systemFontScale);

            // 是否需要截断高度
            boolean truncateHeight = object.getBoolean("truncate_height");
            if(truncateHeight)
            {
                int lineHeight = tempImageText.getLineHeight();
                // The cast applies to height before dividing: height 100 with a line height of 24
                // allows 4 lines.
                int lines = (int) height / lineHeight;
                tempImageText.setMaxLines(lines);
            }

            tempImageText.setBackgroundColor(object.getInt("backgroundColor"));

            // Width is only an upper bound, so short text stays narrow; height is unbounded, so
            // every allowed line is measured.
            tempImageText.measure(View.MeasureSpec.makeMeasureSpec((int)width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            int measureWidth = tempImageText.getMeasuredWidth();
            int measureHeight = tempImageText.getMeasuredHeight();


            if (measureWidth > 0 && measureHeight > 0) {
                tempImageText.layout(0, 0, measureWidth, measureHeight);
                Bitmap bitmap = Bitmap.createBitmap(measureWidth, measureHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                tempImageText.layout(tempImageText.getLeft(),
                        tempImageText.getTop(),
                        tempImageText.getRight(),
                        tempImageText.getBottom());
                tempImageText.draw(canvas);

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                Bitmap.CompressFormat compressFormat;
                // Negative quality selects lossless PNG, whose encoder ignores the quality value;
                // any other value selects JPEG at that quality, which stores no alpha.
                if(quality < 0) {
                    quality = 0;
                    compressFormat = Bitmap.CompressFormat.PNG;
                }
                else {
                    compressFormat = Bitmap.CompressFormat.JPEG;
                }
                bitmap.compress(compressFormat, quality, byteArrayOutputStream);
                byte[] bytes = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.reset();
                byteArrayOutputStream.close();
                bitmap.recycle();
                tempImageText.setVisibility(View.INVISIBLE);
                return bytes;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tears down the overlay on the UI thread; group is cleared there, so init can run again once
     * this has executed.
     */
    public static void destroy()
    {
        if( group == null)
        {
            return;
        }
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                texts.clear();
                maskLayouts.clear();
                viewLayout.removeAllViews();

                group.removeView(viewLayout);
                viewLayout = null;
                group = null;
            }
        });
    }

    /**
     * Returns the pixel height a text needs when wrapped to width, or 0 if parsing or styling
     * throws.
     */
    public static float getDisplayHeight(String textParams, float width, float height)
    {
        try
        {
            systemFontScale = activity.getResources().getConfiguration().fontScale;


            JSONObject object = new JSONObject(textParams);
            TextItemLayout.applyStyle(tempText, object, systemFontScale);

            tempText.measure(View.MeasureSpec.makeMeasureSpec((int)width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            tempText.setTextColor(Color.TRANSPARENT);
            tempText.setVisibility(View.INVISIBLE);
            float measuredHeight = tempText.getMeasuredHeight();
            boolean truncateHeight = object.getBoolean("truncate_height");
            // With truncation on and text taller than the box, one line height is reported: a
            // measured 90 in a box of 60 returns the line height.
            if(truncateHeight && measuredHeight > height) {
                return tempText.getLineHeight();
            } else {
                return measuredHeight;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the pixel width of the text with no wrap width imposed, or 0 on failure.
     */
    public static float getDisplayWidth(String textParams)
    {
        try
        {
            systemFontScale = activity.getResources().getConfiguration().fontScale;

            JSONObject object = new JSONObject(textParams);
            TextItemLayout.applyStyle(tempText, object, systemFontScale);

            tempText.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.AT_MOST));

            tempText.setTextColor(Color.TRANSPARENT);
            tempText.setVisibility(View.INVISIBLE);
            return tempText.getMeasuredWidth();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Picks the container for a new item: the mask container for a known nonzero parentId,
     * otherwise the root overlay, including for unknown ids.
     */
    private static RelativeLayout getParent(int parentId)
    {
        RelativeLayout parent = viewLayout;
        if(parentId != 0)
        {
            if(maskLayouts.containsKey(parentId)) {
                parent = maskLayouts.get(parentId);
            }
        }
        return parent;
    }

    /**
     * Adds up the left and top margins of each container between the view and the root overlay,
     * giving the offset from overlay coordinates to the parent's coordinates. Example: a text
     * inside a mask at margins (100, 50) gets (100, 50), so a text sent at (130, 70) gets margins
     * (30, 20).
     */
    private static Point getParentPosition(RelativeLayout relativeLayout)
    {
        Point p = new Point(0, 0);
        // If the chain never reaches the overlay, a cast or null access throws and the sum
        // gathered so far is returned.
        try
        {
            RelativeLayout cur = (RelativeLayout)relativeLayout.getParent();

            while (cur != viewLayout)
            {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)cur.getLayoutParams();
                p.x += layoutParams.leftMargin;
                p.y += layoutParams.topMargin;
                cur = (RelativeLayout)cur.getParent();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return p;
    }

    /**
     * Captures the current activity and builds the offscreen TextViews on the calling thread, then
     * adds a full-size ClipLayout to the content view on the UI thread.
     */
    public static void init()
    {
        // group is assigned only inside the posted runnable, so update drops batches until that
        // runnable has run.
        if( group != null)
            return;

        activity = UnityPlayer.currentActivity;

        tempText = new TextView(activity);
        tempText.setTextColor(Color.TRANSPARENT);
        tempText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        tempImageText = new TextView(activity);
        tempImageText.setTextColor(Color.TRANSPARENT);
        tempImageText.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                group = activity.findViewById(android.R.id.content);
                viewLayout = new ClipLayout(activity);
                group.addView(viewLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    /**
     * Raises the overlay above its siblings in the content view, if an overlay exists.
     */
    public static void onResume()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(viewLayout == null) return;
                viewLayout.bringToFront();
            }
        });
    }

    /**
     * Type 0 detaches a text item, type 1 a mask container, type 2 a clip rectangle on the
     * overlay; ids that are not present are ignored.
     */
    private static void removeView(JSONObject item) throws JSONException
    {
        int id = item.getInt("id");
        int type = item.getInt("type");
        if(type == 0)
        {
            if(!texts.containsKey(id)) return;
            TextItemLayout textItemLayout = texts.get(id);
            textItemLayout.detach();
            texts.remove(id);
        } else if(type  == 1) {
            if(!maskLayouts.containsKey(id)) return;
            MaskLayout maskLayout = maskLayouts.get(id);
            maskLayout.detach();
            maskLayouts.remove(id);
        } else if (type == 2) {
            viewLayout.removeMask(id);
        }
    }

    /**
     * Each call overwrites the shared arrays, and at most one runnable is pending at a time. Calls
     * made before that runnable runs replace earlier batches, so only the latest remove, layout
     * and text arrays are applied. If parsing fails partway, the arrays after the failing one keep
     * their previous values. A call made while the runnable applies a batch waits for it to
     * finish, then posts the new batch.
     */
    public static synchronized void update(String removeArrayJson, String layoutArrayJson, String textArrayJson)
    {
        // Batches sent before init's UI step or after destroy are dropped.
        if( group == null)
            return;
        try
        {
            removeArray = new JSONArray(removeArrayJson);
            layoutArray = new JSONArray(layoutArrayJson);
            textArray = new JSONArray(textArrayJson);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // A run is already queued and will read the arrays just stored.
        if( runnable != null ) return;

        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Takes the same lock as update, so the arrays cannot be replaced while they are
                // being read.
                synchronized (NativeTextHandler.class)
                {
                    try
                    {
                        // Order matters: removals free ids first, layout items create and place
                        // items, and text items restyle only items that exist, so one batch can
                        // create an item and style it.
                        if (removeArray != null)
                        {
                            for (int i = 0; i < removeArray.length(); i++)
                            {
                                // Each entry is read as text and parsed into its own object.
                                JSONObject item = new JSONObject(removeArray.getString(i));
                                removeView(item);
                            }
                            removeArray = null;
                        }

                        if (layoutArray != null)
                        {
                            for (int i = 0; i < layoutArray.length(); i++)
                            {
                                JSONObject item = new JSONObject(layoutArray.getString(i));
                                updateView(item);
                            }
                            layoutArray = null;
                        }

                        if (textArray != null)
                        {
                            // The font scale is read once per batch on the UI thread and shared by
                            // all of its texts.
                            systemFontScale = activity.getResources().getConfiguration().fontScale;
                            for (int i = 0; i < textArray.length(); i++)
                            {
                                JSONObject item = new JSONObject(textArray.getString(i));
                                updateText(item);
                            }
                            textArray = null;
                        }

                    } catch (Exception e)
                    {
                        // An exception stops the rest of the batch; arrays not yet reached stay
                        // set and are applied by a later run unless replaced first.
                        e.printStackTrace();
                    } finally
                    {
                        // Cleared even after a failure, so the next update posts a new run.
                        runnable = null;
                    }
                }
            }
        };


        activity.runOnUiThread(runnable);
    }

    /**
     * Restyles an existing text item; only layout items create texts, so unknown ids are skipped.
     */
    private static void updateText(JSONObject item) throws JSONException
    {
        int id = item.getInt("id");

        if(!texts.containsKey(id)) return;

        TextItemLayout textItemLayout = texts.get(id);
        textItemLayout.update(item, systemFontScale);
    }

    /**
     * Creates or moves one item from overlay coordinates. parentId and fit are read every time but
     * only take effect when the item is created.
     */
    private static void updateView(JSONObject item) throws JSONException
    {
        int id = item.getInt("id");
        int parentId = item.getInt("parentId");
        int type = item.getInt("type");
        int x = item.getInt("x");
        int y = item.getInt("y");
        int width = item.getInt("w");
        int height = item.getInt("h");
        boolean fitHeight = item.getBoolean("fit");

        if (type == 2) {
            // Clip rectangles use overlay coordinates directly, with no parent offset.
            viewLayout.setMask(id, x, y, width, height);
        } else if(type == 0)
        {
            TextItemLayout textItemLayout;
            if (texts.containsKey(id))
            {
                textItemLayout = texts.get(id);
            } else
            {
                textItemLayout = new TextItemLayout(activity, getParent(parentId), id, fitHeight);
                texts.put(id, textItemLayout);
            }
            Point p = getParentPosition(textItemLayout);
            // Subtracting the ancestor offset turns the overlay position into margins inside the
            // parent.
            textItemLayout.setLayout(x-p.x, y-p.y, width, height);
        } else if(type == 1) {
            MaskLayout maskLayout;
            if(maskLayouts.containsKey(id))
            {
                maskLayout = maskLayouts.get(id);
            } else {
                maskLayout = new MaskLayout(activity, getParent(parentId));
                maskLayout.setId(id);
                maskLayouts.put(id, maskLayout);
            }
            Point p = getParentPosition(maskLayout);
            maskLayout.setLayout(x-p.x, y-p.y, width, height);
        }
    }

}
