/*
 * Robolectric tests check StripView's panel stepping and dragging on a built strip: three 200x200
 * cells side by side in a 600x200 bitmap, measured at 320x470. The preferences full_at_start and
 * full_at_end decide whether a view of the whole strip comes before the first panel or after the
 * last. nextCellAction and previousCellAction return false when there is no further step.
 * drawnPart draws the view onto a canvas and keeps its shadow description from the first "Rect("
 * on.
 */
package com.galnodor.schlock.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;

import com.galnodor.schlock.android.model.StripCell;
import com.galnodor.schlock.android.model.StripFull;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StripViewTest {

    /** A 600x200 strip of three 200x200 panels, shown in a 320x470 view. */
    private static StripView view(boolean fullAtStart, boolean fullAtEnd) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("full_at_start", fullAtStart).putBoolean("full_at_end", fullAtEnd).commit();
        StripFull strip = new StripFull();
        // The cells start at left 0, 200 and 400, covering the 600-pixel image with no gaps.
        for (int left = 0; left < 600; left += 200) {
            StripCell cell = new StripCell();
            cell.setLeft(left);
            cell.setWidth(200);
            cell.setHeight(200);
            strip.addCell(cell);
        }
        BitmapDrawable image = new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888));
        StripView view = new StripView(context, strip, Collections.singletonList(image));
        // EXACTLY specs fix the view at 320x470 without a parent layout, so the zoom and offsets
        // the tests expect follow from that size.
        view.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(470, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void withoutFullAtStartAndWithFullAtEnd() {
        StripView view = view(false, true);
        // Without full_at_start the view opens on panel 0, so previous fails at once. Two nexts
        // reach frame 2, a third shows the whole strip, and a fourth fails.
        assertFalse(view.previousCellAction());
        assertTrue(view.nextCellAction());
        assertTrue(view.nextCellAction());
        assertEquals(2, view.getCurrentFrame());
        assertTrue(view.nextCellAction()); // the full strip
        assertFalse(view.nextCellAction());
        assertTrue(view.previousCellAction()); // back on the last panel
        assertTrue(view.previousCellAction());
        assertEquals(1, view.getCurrentFrame());
    }

    @Test
    public void withFullAtStartAndWithoutFullAtEnd() {
        // With full_at_start the view opens on the whole strip, and the first next lands on frame
        // 0. From the whole strip, three nexts reach frame 2, and with no whole-strip view at the
        // end the next one fails.
        StripView view = view(true, false);
        assertTrue(view.nextCellAction()); // from the full strip onto the first panel
        assertEquals(0, view.getCurrentFrame());
        assertTrue(view.previousCellAction()); // the full strip again
        assertFalse(view.previousCellAction());
        assertTrue(view.nextCellAction());
        assertTrue(view.nextCellAction());
        assertTrue(view.nextCellAction());
        assertEquals(2, view.getCurrentFrame());
        assertFalse(view.nextCellAction());
    }

    @Test
    public void dragMovesTheStripOnceAndRedrawsKeepIt() {
        StripView view = view(false, true);
        // Down at x 200, then a move to x 150, makes a 50-pixel drag to the left on screen.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
        String drawn = drawnPart(view);
        // 50 pixels at zoom 1.5 move 33 image pixels on from the first panel, centred at -7.
        assertTrue(drawn, drawn.startsWith("Rect(26, 0"));
        // A second draw shows the same rect, so the drag offset is applied once and is not added
        // again on each draw.
        assertEquals(drawn, drawnPart(view));
    }

    /** The part of the strip image that a draw shows. */
    private static String drawnPart(StripView view) {
        // The canvas matches the view's measured 320x470, so the drawn part is the one a screen of
        // that size would show.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        String description = shadowOf(canvas).getDescription();
        // If the description contains no "Rect(", indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        return description.substring(description.indexOf("Rect("));
    }
}
