/*
 * Holds one overlay text: a container placed by margins in a parent RelativeLayout, wrapping a
 * TextView that is styled from JSON and may show inline icons. A static registry maps keys to
 * decoded bitmaps. buildText copies matching bitmaps into spans sized to the font. applyStyle is
 * also used on the offscreen TextViews that measure and render text.
 */
package com.elbeza;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextItemLayout extends RelativeLayout
{

    RelativeLayout parent;
    TextView textView;
    /**
     * Fixed at creation: when true the TextView wraps its content and setLayout leaves the
     * container's height as it was, so the height follows the text.
     */
    boolean fitHeight;
    /**
     * Shared by every instance; a key keeps its first image until clearIcons runs.
     */
    private static Map<String, BitmapDrawable> icons = new HashMap<String, BitmapDrawable>();

    public TextItemLayout(Context context, RelativeLayout parent, int id, boolean fitHeight)
    {
        super(context);
        this.parent = parent;
        this.fitHeight = fitHeight;
        setId(id);
        textView = new TextView(getContext());
        parent.addView(this);
        if(this.fitHeight) {
            addView(textView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        } else {
            addView(textView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Returns the text with an icon span for each icon param whose key is registered and whose
     * index lies inside the text. The span covers the single character at that index, and the icon
     * is drawn in its place. On failure it returns what was built so far, or null if the text
     * itself could not be read.
     */
    private static SpannableStringBuilder buildText(JSONObject item, int lineHeight) {
        SpannableStringBuilder ssb = null;
        try {
            String text = item.getString("text");
            ssb = new SpannableStringBuilder(text);
            JSONArray params = item.getJSONArray("inline_icon_params");
            for (int i=0; i< params.length(); i++) {
                JSONObject paramObject = params.getJSONObject(i);
                String tag = paramObject.getString("key");
                int startIndex = paramObject.getInt("index");
                Drawable bitmapDrawable = findIcon(tag);
                if (bitmapDrawable != null && ssb.length() > startIndex) {
                    // Each span gets its own copy of the registered drawable, sized to this
                    // text's line height.
                    bitmapDrawable = bitmapDrawable.getConstantState().newDrawable();
                    bitmapDrawable.setBounds(0, 0, lineHeight, lineHeight);
                    InlineIconSpan imageSpan = new InlineIconSpan(bitmapDrawable);
                     ssb.setSpan(imageSpan, startIndex, startIndex + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ssb;
    }

    public static void addIcon(String tag, byte[] data) {
        if (icons.containsKey(tag)) {
            return;
        }
        // Bytes that do not decode are skipped, leaving the key free to be registered later.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return;
        }
        // Passing the activity's resources gives the drawable the screen density.
        Resources resource = UnityPlayer.currentActivity.getResources();
        BitmapDrawable bitmapDrawable = new BitmapDrawable(resource, bitmap);
        icons.put(tag, bitmapDrawable);
    }

    public static void clearIcons() {
        icons.clear();
    }

    private static BitmapDrawable findIcon(String tag) {
        if (icons != null && icons.containsKey(tag)) {
            return icons.get(tag);
        }
        return null;
    }

    /**
     * On an error the stack trace is printed and the view keeps only the styling applied before
     * the failing key.
     */
    public static void applyStyle(TextView textItem, JSONObject item, float systemFontScale)
    {
        try
        {
            // Divides out the user's font scale because setTextSize takes scaled pixels: font_size
            // 20 at scale 1.25 sets 16 sp, which draws the same as 20 density-independent pixels.
            float textSize = (float) (item.getDouble("font_size")/systemFontScale);
            textItem.setVisibility(View.VISIBLE);
            textItem.setTextSize(textSize);
            textItem.setTextColor(item.getInt("color"));
            textItem.setGravity(item.getInt("gravity"));
            textItem.setSingleLine(item.getBoolean("single_line"));
            textItem.setLineSpacing((float)item.getDouble("line_spacing"), 1.0f);
            textItem.setEllipsize(TextUtils.TruncateAt.END);
            // Read after setTextSize so the metrics match the new size; ascent to descent leaves
            // out leading and line spacing.
            Paint.FontMetricsInt fontMetricsInt = textItem.getPaint().getFontMetricsInt();
            int lineHeight = Math.abs(fontMetricsInt.ascent - fontMetricsInt.descent);
            textItem.setText(buildText(item, lineHeight));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes the TextView, then takes the container out of the parent it was created in.
     */
    public void detach()
    {
        removeView(textView);
        parent.removeView(this);
    }

    /**
     * Inactive items are hidden without restyling and keep their last text; applyStyle makes them
     * visible again.
     */
    public void update(JSONObject item, float systemFontScale)
    {
        try
        {
            boolean active = item.getBoolean("active");
            if(!active)
            {
                textView.setVisibility(View.INVISIBLE);
                return;
            } else {
                applyStyle(textView, item, systemFontScale);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Position and size are relative to the parent container; with fitHeight the height keeps
     * whatever value it already had.
     */
    public void setLayout(int x, int y, int width, int height)
    {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        layoutParams.width = width;
        if (!fitHeight) {
            layoutParams.height = height;
        }
        setLayoutParams(layoutParams);
    }
}
