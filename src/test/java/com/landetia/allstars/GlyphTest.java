/*
 * Renders glyphs through SmasActivity.renderGlyphs with real native text drawing and checks the
 * layout array it fills: two leading ints, then five per codepoint, whose first is the advance and
 * whose fourth and fifth multiply to that glyph's byte count in the returned image.
 */
package com.landetia.allstars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.Typeface;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** renderGlyphs, as the native game calls it on the running activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlyphTest {
    @Before
    public void start() {
        // Each test runs with a live, resumed activity, the state the game calls renderGlyphs in.
        Robolectric.buildActivity(SmasActivity.class).setup();
    }

    @Test
    public void rendersPackedCoverageRows() {
        int[] layout = new int[2 + 5 * 3];
        byte[] img = SmasActivity.renderGlyphs(new int[] {'A', ' ', 'g'}, 24f, false, false, layout);
        assertTrue(layout[0] > 0 && layout[1] >= layout[0]);
        int rows = 0, ink = 0;
        // Glyph c starts at 2 + c*5, so for c = 1 the byte count is layout[10] * layout[11].
        for (int c = 0; c < 3; c++) rows += layout[2 + c * 5 + 3] * layout[2 + c * 5 + 4];
        for (byte b : img) if (b != 0) ink++;
        assertEquals(rows, img.length);
        assertTrue(ink > 0);
        assertTrue(layout[2 + 5] > 0);   // the space advances
        assertEquals(0, layout[2 + 5 + 3] * layout[2 + 5 + 4]);   // and draws no rows
    }

    @Test
    public void codepointWithoutGlyphHasNoAdvance() {
        int[] layout = new int[2 + 5];
        byte[] img = SmasActivity.renderGlyphs(new int[] {0x10FFFD}, 24f, true, false, layout);
        assertEquals(-1, layout[2]);
        assertEquals(0, img.length);
    }

    @Test
    public void compactUsesTheTitleFont() {
        int[] title = new int[2 + 5];
        SmasActivity.renderGlyphs(new int[] {'W'}, 40f, false, true, title);
        Paint fallback = new Paint();
        fallback.setTypeface(Typeface.DEFAULT_BOLD);
        fallback.setTextSize(40f);
        // Advance of the default bold face in 1/64 pixel units; a different value shows that
        // another font, the title font, was used.
        assertNotEquals(Math.round(fallback.measureText("W") * 64f), title[2]);
    }
}
