/*
 * Robolectric tests of NativeTextHandler, driven through its static calls. Each test sends update
 * three JSON arrays (removals, layouts, texts), then runs the main looper so that the queued view
 * changes land before the assertions. The overlay is read back as the last child of the activity's
 * content view. Teardown destroys the handler and clears the static icon settings so that no test
 * inherits another's views or icons.
 */
package com.elbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeTextHandlerTest {

    private Activity activity;
    private ViewGroup content;

    @Before
    public void startUnityPlayer() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        // Set before init so that the handler's views go into this activity's content view, which
        // overlay() reads.
        UnityPlayer.currentActivity = activity;
        NativeTextHandler.init();
        // Runs the main-looper tasks that init queued, so the overlay exists before any test body
        // starts.
        idle();
    }

    @After
    public void destroy() {
        NativeTextHandler.destroy();
        // Icon settings are static and outlive destroy, so they are cleared here. Otherwise the
        // coin icon from one test would still show in later ones.
        NativeTextHandler.clearInlineIconSetting();
        idle();
    }

    @Test
    public void initLaysAClipOverlayOverTheContent() {
        // overlay() takes the last child of the content view, so this also checks that init puts
        // the overlay on top.
        assertTrue(overlay() instanceof ClipLayout);
        ViewGroup.LayoutParams params = overlay().getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
    }

    @Test
    public void updateBuildsStylesHidesAndRemovesEachType() throws Exception {
        // Removing the unknown id 99 for all three types must do no harm. The types seen below
        // are: 1 makes a MaskLayout, 0 a TextItemLayout, and 2 a rectangle kept in overlay.masks.
        // Text 2 has parentId 1, so it goes inside the mask; 3 and 4 have parentId 0, so they go
        // at the root.
        update(items(remove(99, 0), remove(99, 1), remove(99, 2)),
                items(layout(1, 0, 1, 100, 50, 300, 200), layout(2, 1, 0, 130, 70, 200, 60),
                        layout(3, 0, 0, 10, 400, 400, 80), layout(4, 0, 2, 10, 20, 30, 40)),
                items(text(2, "In the mask").put("color", Color.RED).put("gravity", Gravity.CENTER).put("single_line", true),
                        text(3, "At the root")));

        ClipLayout overlay = overlay();
        MaskLayout mask = overlay.findViewById(1);
        TextItemLayout inMask = (TextItemLayout) mask.getChildAt(0);
        assertSame(overlay, mask.getParent());
        assertEquals("(100,50) 300x200", place(mask));
        assertEquals(2, inMask.getId());
        // Children are placed relative to their parent: 130 - 100 = 30 and 70 - 50 = 20.
        assertEquals("absolute (130,70) inside the mask at (100,50)", "(30,20) 200x60", place(inMask));
        assertEquals("In the mask", inMask.textView.getText().toString());
        assertEquals(Color.RED, inMask.textView.getCurrentTextColor());
        assertEquals(Gravity.CENTER, inMask.textView.getGravity());
        assertEquals(1, inMask.textView.getMaxLines());
        assertEquals(20f, inMask.textView.getTextSize(), 0.01f);
        assertSame(overlay, overlay.findViewById(3).getParent());
        // A type 2 entry becomes a Rect of left x, top y, x + w and y + h: 10 + 30 = 40 and 20 +
        // 40 = 60.
        assertEquals(new Rect(10, 20, 40, 60), overlay.masks.get(4));

        // A text entry with only id and active false still applies. It hides the view as INVISIBLE
        // rather than removing it, so the view stays in the layout.
        update("[]", "[]", items(new JSONObject().put("id", 2).put("active", false)));
        assertEquals(View.INVISIBLE, inMask.textView.getVisibility());

        // Each removal names the type that the id was laid out with. Text 3 at the root is left
        // untouched.
        update(items(remove(2, 0), remove(1, 1), remove(4, 2), remove(99, 0)), "[]", "[]");
        assertNull(overlay.findViewById(1));
        assertNull(overlay.findViewById(2));
        assertTrue(overlay.masks.isEmpty());
        assertSame(overlay, overlay.findViewById(3).getParent());

        String lateLayout = items(layout(5, 0, 0, 0, 0, 100, 40));
        String lateText = items(text(5, "sent meanwhile"));
        // A second batch holds layout 5 and text 5 together. It is run from another thread while
        // the main thread is still applying layout 6.
        Thread game = new Thread(() -> NativeTextHandler.update("[]", lateLayout, lateText));
        overlay.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // The game sends its next batch while the UI thread applies this one.
                if (game.getState() == Thread.State.NEW) {
                    game.start();
                    // The wait ends once the game thread waits on a monitor (BLOCKED) or has
                    // finished. This way the test passes whether or not update locks, and the main
                    // thread cannot hang on it.
                    while (game.getState() != Thread.State.BLOCKED && game.getState() != Thread.State.TERMINATED) {
                        Thread.yield();
                    }
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        update("[]", items(layout(6, 0, 0, 0, 50, 100, 40)), "[]");
        game.join();
        // The late batch may have queued its work behind the current batch, so the looper is run
        // again.
        idle();
        // Text 5 needs the view that layout 5 created in the same batch. This shows that the late
        // batch was neither lost nor applied out of order.
        assertEquals("sent meanwhile", ((TextItemLayout) overlay.findViewById(5)).textView.getText().toString());
    }

    @Test
    public void displaySizeIsTheNaturalWidthAndTheWrappedOrTruncatedHeight() throws Exception {
        String hello = text(0, "Hello").put("truncate_height", false).toString();
        String longer = text(0, "Hello Hello Hello Hello Hello Hello").put("truncate_height", false).toString();
        float width = NativeTextHandler.getDisplayWidth(hello);
        assertTrue(width > 0);
        // Six "Hello"s plus five spaces come to well over three widths of a single "Hello".
        assertTrue(NativeTextHandler.getDisplayWidth(longer) > 3 * width);

        float oneLine = NativeTextHandler.getDisplayHeight(hello, 1000, 1000);
        // At twice one word's width, two words plus a space never fit, so the text wraps to one
        // word per line, about six lines.
        float wrapped = NativeTextHandler.getDisplayHeight(longer, 2 * width, 1000);
        assertTrue(wrapped >= 3 * oneLine);
        String truncated = new JSONObject(longer).put("truncate_height", true).toString();
        // A height limit equal to the full wrapped height leaves the result unchanged.
        assertEquals(wrapped, NativeTextHandler.getDisplayHeight(truncated, 2 * width, wrapped), 0);
        // With a one-line limit, the result is cut to at most that limit and is never 0.
        float lineHeight = NativeTextHandler.getDisplayHeight(truncated, 2 * width, oneLine);
        assertTrue(lineHeight > 0 && lineHeight <= oneLine);
        // Text that is not JSON gives 0 instead of throwing.
        assertEquals(0, NativeTextHandler.getDisplayWidth("not json"), 0);
    }

    @Test
    public void createViewImageEncodesPngOrJpegWithBackgroundAndTruncation() throws Exception {
        JSONObject params = text(0, "Hi").put("truncate_height", false).put("backgroundColor", Color.BLUE);
        // The last argument -1 asks for PNG, whose first bytes are 0x89 and 'P'. A quality of 80
        // asks for JPEG, which starts FF D8.
        byte[] png = NativeTextHandler.createViewImage(params.toString(), 200, 100, -1);
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The short "Hi" does not reach the bottom-right corner, so that pixel shows the
        // background colour.
        assertEquals(Color.BLUE, image.getPixel(image.getWidth() - 1, image.getHeight() - 1));
        assertTrue("the text is drawn", hasPixelOf(image, Color.BLACK));

        byte[] jpeg = NativeTextHandler.createViewImage(params.toString(), 200, 100, 80);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        params.put("text", "Hello Hello Hello Hello Hello Hello");
        int wrapped = height(NativeTextHandler.createViewImage(params.toString(), 120, 1000, -1));
        // params is changed in place by put, so truncate_height stays true until it is reset on
        // the next call. Half the wrapped height forces the cut.
        int oneLine = height(NativeTextHandler.createViewImage(params.put("truncate_height", true).toString(), 120, wrapped / 2f, -1));
        assertTrue(oneLine < wrapped);
        assertEquals("truncation lasts only for its call", wrapped,
                height(NativeTextHandler.createViewImage(params.put("truncate_height", false).toString(), 120, 1000, -1)));

        // Empty text gives null instead of an image.
        assertNull(NativeTextHandler.createViewImage(params.put("text", "").toString(), 200, 100, -1));
    }

    @Test
    public void inlineIconsShowWhereTheTextNamesThem() throws Exception {
        NativeTextHandler.addInlineIconSetting("coin", pngOf(Color.YELLOW));
        // Three bytes that are not an image are registered under "broken", to check that a bad
        // icon adds no span.
        NativeTextHandler.addInlineIconSetting("broken", new byte[] {1, 2, 3});
        JSONArray icons = new JSONArray().put(icon("coin", 2)).put(icon("broken", 0));
        update("[]", items(layout(1, 0, 0, 0, 0, 400, 80)), items(text(1, "x y coins").put("inline_icon_params", icons)));

        Spanned shown = (Spanned) ((TextItemLayout) overlay().findViewById(1)).textView.getText();
        InlineIconSpan[] spans = shown.getSpans(0, shown.length(), InlineIconSpan.class);
        assertEquals("bytes that are no image register nothing", 1, spans.length);
        // Index 2 of "x y coins" is the 'y', so the coin replaces that character.
        assertEquals(2, shown.getSpanStart(spans[0]));
        int size = spans[0].getDrawable().getBounds().width();
        assertTrue(size > 0);
        // The span reports the same width as its drawable bounds for the one character it covers.
        assertEquals(size, spans[0].getSize(((TextItemLayout) overlay().findViewById(1)).textView.getPaint(), shown, 2, 3, null));

        update("[]", items(layout(2, 0, 0, 0, 100, 400, 200)),
                items(text(2, "big coin").put("font_size", 60).put("inline_icon_params", new JSONArray().put(icon("coin", 4)))));
        Spanned big = (Spanned) ((TextItemLayout) overlay().findViewById(2)).textView.getText();
        int bigSize = big.getSpans(0, big.length(), InlineIconSpan.class)[0].getDrawable().getBounds().width();
        // Icons scale with the text: font size 60 against 20 gives more than twice the size.
        assertTrue(bigSize > 2 * size);
        // Laying out the second text leaves the first icon's bounds unchanged, so each text keeps
        // its own drawable size.
        assertEquals("each text keeps its own line height", size, spans[0].getDrawable().getBounds().width());

        NativeTextHandler.clearInlineIconSetting();
        // The empty layout array updates the existing view 1 in place. With the settings cleared,
        // the named icon finds nothing.
        update("[]", "[]", items(text(1, "x y coins").put("inline_icon_params", icons)));
        shown = (Spanned) ((TextItemLayout) overlay().findViewById(1)).textView.getText();
        assertEquals(0, shown.getSpans(0, shown.length(), InlineIconSpan.class).length);
    }

    @Test
    public void addViewOnResumeDestroyAndInitAgain() throws Exception {
        update("[]", items(layout(1, 0, 1, 100, 50, 300, 200), layout(2, 1, 0, 110, 60, 100, 40)), items(text(2, "old")));
        ClipLayout first = overlay();

        // addView builds a new overlay and detaches the old one; later updates go into the new
        // overlay.
        NativeTextHandler.addView();
        idle();
        assertNotSame(first, overlay());
        assertNull(first.getParent());
        update("[]", items(layout(3, 0, 0, 0, 0, 100, 40)), items(text(3, "new")));
        assertSame(overlay(), overlay().findViewById(3).getParent());

        View game = new View(activity);
        content.addView(game);
        // The host's view now sits above the overlay. After onResume, the last child is an overlay
        // again.
        NativeTextHandler.onResume();
        idle();
        assertTrue(overlay() instanceof ClipLayout);

        NativeTextHandler.destroy();
        idle();
        // destroy takes away only the overlay and leaves the host's game view.
        assertEquals(1, content.getChildCount());
        assertSame("the host's view stays", game, content.getChildAt(0));

        NativeTextHandler.init();
        idle();
        // After init runs again, ids 1 and 2 from before destroy can be laid out anew and nest as
        // before.
        update("[]", items(layout(1, 0, 1, 100, 50, 300, 200), layout(2, 1, 0, 110, 60, 100, 40)), items(text(2, "again")));
        MaskLayout mask = overlay().findViewById(1);
        assertSame(overlay(), mask.getParent());
        assertEquals("again", ((TextItemLayout) mask.findViewById(2)).textView.getText().toString());
    }

    private ClipLayout overlay() {
        // The cast fails if anything other than the overlay is the last child.
        return (ClipLayout) content.getChildAt(content.getChildCount() - 1);
    }

    private static void idle() {
        // The Robolectric main looper does not run posted tasks by itself; idle runs every task
        // queued so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void update(String removes, String layouts, String texts) {
        NativeTextHandler.update(removes, layouts, texts);
        idle();
    }

    public static String items(JSONObject... objects) {
        JSONArray array = new JSONArray();
        for (JSONObject object : objects) {
            // Each item is put as the object's JSON string, so the array holds strings rather than
            // nested objects.
            array.put(object.toString());
        }
        return array.toString();
    }

    /**
     * A removal names the same type that the id was laid out with, as in
     * updateBuildsStylesHidesAndRemovesEachType.
     */
    private static JSONObject remove(int id, int type) throws Exception {
        return new JSONObject().put("id", id).put("type", type);
    }

    public static JSONObject layout(int id, int parentId, int type, int x, int y, int w, int h) throws Exception {
        // x and y are overlay coordinates, even for a child of a mask; the handler makes them
        // relative to the parent.
        return new JSONObject().put("id", id).put("parentId", parentId).put("type", type)
                .put("x", x).put("y", y).put("w", w).put("h", h).put("fit", false);
    }

    public static JSONObject text(int id, String text) throws Exception {
        // A complete text entry whose defaults tests replace through put; font_size 20 is the size
        // that the assertions compare against.
        return new JSONObject().put("id", id).put("text", text).put("font_size", 20).put("color", Color.BLACK)
                .put("gravity", Gravity.START).put("single_line", false).put("line_spacing", 0).put("active", true)
                .put("inline_icon_params", new JSONArray());
    }

    public static JSONObject icon(String key, int index) throws Exception {
        return new JSONObject().put("key", key).put("index", index);
    }

    private static String place(View view) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        return "(" + params.leftMargin + "," + params.topMargin + ") " + params.width + "x" + params.height;
    }

    public static byte[] pngOf(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 does not change the pixels.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
        return out.toByteArray();
    }

    private static int height(byte[] image) {
        return BitmapFactory.decodeByteArray(image, 0, image.length).getHeight();
    }

    private static boolean hasPixelOf(Bitmap image, int color) {
        // Scans every pixel and stops at the first one that matches, so a single drawn pixel of
        // text is enough.
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if (image.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }
}
