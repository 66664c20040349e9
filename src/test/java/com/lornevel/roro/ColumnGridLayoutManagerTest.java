/*
 * Tests how ColumnGridLayoutManager picks its span count: on a large landscape screen it takes the
 * count whose tile width is nearest a reference tile width, and on a normal screen it keeps the
 * suggested count of 4. Detaching and attaching the list again must give the same result, since it
 * starts again from the suggested count.
 */
package com.lornevel.roro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * Shows a RecyclerView with a suggested span count of 4 as an activity's whole content, then
     * idles the main looper so layout has run and the width is known.
     */
    private static RecyclerView showGrid() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 4));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    @Config(qualifiers = "large-land")
    public void aLargeScreenGetsTheColumnsNearestTheReferenceTileWidth() {
        RecyclerView view = showGrid();
        // The reference tile is the reference width divided by the suggested 4 columns.
        int tileWidth = DisplayUtils.getReferenceWidth(view.getContext()) / 4;
        int best = 4;
        // Tries spans 5 through 12 against the suggested 4 and keeps the one whose tile width,
        // view width divided by span, is closest to the reference tile; the strict comparison
        // keeps the smaller span on a tie. For instance, a width of 1280 and a reference width of
        // 1024 give a tile of 256, and span 5 gives exactly 256.
        for (int span = 5; span < 13; span++) {
            if (Math.abs(view.getWidth() / span - tileWidth) < Math.abs(view.getWidth() / best - tileWidth)) {
                best = span;
            }
        }
        // Under the large-land qualifier this search lands on 5.
        assertEquals(5, best);
        assertEquals(best, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());

        // Attached again, the list starts from the suggested count, not from the last result.
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        // The looper is idled again so the re-attached list is laid out before its span count is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(best, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());
    }

    @Test
    public void aNormalScreenKeepsTheSuggestedCount() {
        // Default qualifiers give a normal screen, where the suggested count is kept.
        assertEquals(4, ((ColumnGridLayoutManager) showGrid().getLayoutManager()).getSpanCount());
    }
}
