/*
 * Tests PrinterRenderUtils on three tasks. isTextDocument judges whether a bitmap is a page of
 * text and returns a lookup table that stretches its contrast. addTextWithWrapping breaks long
 * lines, and pixels with transparency are blended onto white before they print. page builds a
 * synthetic scan whose ink, and an optional full gray ramp, decide the verdict.
 * PrinterRenderersTest.render returns the printer bytes as searchable text.
 */
package com.obmetra.send2printer.printer_renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obmetra.send2printer.printer_renderer.PrinterRendererFactory.PRINTER_TYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives real pixel storage, which the setPixel and getPixel checks here
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterRenderUtilsTest {

	/** a 2000 x 1000 page of light gray paper with strokes of the given ink through its middle */
	static Bitmap page(int ink, boolean bGradient) {
		Bitmap bm = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
		bm.setHasAlpha(false);
		bm.eraseColor(Color.rgb(224, 224, 224));
		// i % 300 repeats the offsets 0 to 290 in steps of 10, so each stroke has 30 distinct ink
		// dots. The horizontal stroke sits on row 500 from x 850, the vertical one in column 1000
		// from y 350.
		for (int i = 0; i < 1000; i += 10) {
			bm.setPixel(850 + i % 300, 500, ink);
			bm.setPixel(1000, 350 + i % 300, ink);
		}
		if (bGradient)
			for (int i = 0; i < 300; i++) {
				// g runs from 0 at i = 0 to 255 at i = 299, and consecutive values differ by at
				// most 1. The strokes therefore hold every gray level, as a photo would.
				int g = i * 255 / 299;
				bm.setPixel(850 + i, 500, Color.rgb(g, g, g));
				bm.setPixel(1000, 350 + i, Color.rgb(g, g, g));
			}
		return bm;
	}

	@Test
	public void paperWithInkIsATextDocument() {
		PrinterRenderUtils.CheckTextDocumentResult result = PrinterRenderUtils.isTextDocument(page(Color.BLACK, false));
		assertTrue(result.isTextDocument);
		// the contrast is stretched from the ink (0) to the light end of the paper band (239)
		assertEquals(0, result.lookup[0]);
		assertEquals(238, result.lookup[224] & 255);
		assertEquals(255, result.lookup[239] & 255);

		// dark gray ink: what is darker still prints black
		result = PrinterRenderUtils.isTextDocument(page(Color.rgb(64, 64, 64), false));
		assertTrue(result.isTextDocument);
		// With ink at 64, the dark end of the stretch moves up to 64, so 64 and everything below
		// it map to 0.
		assertEquals(0, result.lookup[64]);
		assertEquals(0, result.lookup[0]);
		assertEquals(0, result.lookup[63]);
	}

	@Test
	public void photosAlphaAndSmallImagesAreNot() {
		assertFalse(PrinterRenderUtils.isTextDocument(page(Color.BLACK, true)).isTextDocument);
		// A width of 1999 is expected to be rejected, while the 2000-pixel page passes.
		Bitmap small = Bitmap.createBitmap(1999, 1000, Bitmap.Config.RGB_565);
		assertFalse(PrinterRenderUtils.isTextDocument(small).isTextDocument);
		// A fresh ARGB_8888 bitmap is fully transparent and keeps its alpha channel, unlike page.
		Bitmap alpha = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
		assertFalse(PrinterRenderUtils.isTextDocument(alpha).isTextDocument);
	}

	@Test
	public void linesWrapAt80Characters() throws Exception {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < 170; i++)
			line.append((char)('a' + i % 26));
		// The 170-character line must come out as 80 + 80 + 10. The blank line and the line of
		// exactly 80 must not gain an extra break.
		String text = line + "\n\n" + line.substring(0, 80) + "\n";
		String out = PrinterRenderersTest.render(PRINTER_TYPE.GENERIC_COLOR_LASERJET_PCL5,
				r -> PrinterRenderUtils.addTextWithWrapping(r, text));
		String expected = line.substring(0, 80) + "\r\n" + line.substring(80, 160) + "\r\n" + line.substring(160) + "\r\n"
				+ "\r\n" + line.substring(0, 80) + "\r\n" + PrinterRenderersTest.ESC + "E";
		// ESC &u300D starts the text. The wrapped lines are expected right after it, and the job's
		// closing ESC E right after them.
		assertTrue(out.contains("\u001b&u300D" + expected));
	}

	@Test
	public void transparentPixelsAreCompositedOverWhite() throws Exception {
		Bitmap bm = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		// Black at alpha 128 over white gives 255 - 128 = 127 (0x7f) in each channel, and the
		// transparent pixel gives white 0xff. That is six bytes for the row's two RGB pixels.
		bm.setPixel(0, 0, Color.argb(128, 0, 0, 0));
		bm.setPixel(1, 0, Color.TRANSPARENT);
		String out = PrinterRenderersTest.render(PRINTER_TYPE.GENERIC_COLOR_LASERJET_PCL5, r -> r.addBitmap(bm, 0, 0));
		assertTrue(out.contains("\u001b*b6W\u007f\u007f\u007f\u00ff\u00ff\u00ff"));
	}
}
