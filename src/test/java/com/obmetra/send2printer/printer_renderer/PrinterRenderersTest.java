package com.obmetra.send2printer.printer_renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obmetra.send2printer.printer_renderer.PrinterRendererFactory.PRINTER_TYPE;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** One job per printer type, through the factory as the content renderers use it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterRenderersTest {
	static final String ESC = "\u001b";
	static final String UEL = ESC + "%-12345X";

	interface Job { void run(PrinterRendererInterface r) throws Exception; }

	/** the bytes of one job, as ISO-8859-1 text so they can be searched */
	static String render(PRINTER_TYPE type, Job job) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrinterRendererInterface r = PrinterRendererFactory.getSingleton().createPrinterRenderer(type, os);
		r.startJob();
		job.run(r);
		r.endJob();
		return os.toString("ISO-8859-1");
	}

	/** white, with black rows from firstRow up to endRow */
	static Bitmap blackRows(int width, int height, int firstRow, int endRow) {
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.WHITE);
		for (int y = firstRow; y < endRow; y++)
			for (int x = 0; x < width; x++)
				bm.setPixel(x, y, Color.BLACK);
		return bm;
	}

	/** 20 x 10, white with black rows 2 to 5 */
	static Bitmap band() {
		return blackRows(20, 10, 2, 6);
	}

	/** 8 x 10 portrait, black top half */
	static Bitmap topHalf() {
		return blackRows(8, 10, 0, 5);
	}

	static final Job TEXT_AND_BAND = r -> { r.println("Hello printer"); r.addBitmap(band(), 0, 0); };

	static int count(String s, String part) {
		int n = 0;
		for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + part.length()))
			n++;
		return n;
	}

	@Test
	public void bwLaserjetPcl5() throws Exception {
		String out = render(PRINTER_TYPE.GENERIC_BW_LASERJET_PCL5, TEXT_AND_BAND);
		assertTrue(out.startsWith(UEL + ESC + "E" + ESC + "&u300D"));
		assertTrue(out.endsWith(ESC + "E" + UEL));
		assertTrue(out.contains("Hello printer\r\n"));
		assertTrue(out.contains(ESC + "*r20S" + ESC + "*r10T" + ESC + "*r1U"));
		// rows 2 to 5 in 2x2 cells, black dots set; the white pairs only move down
		assertEquals(4, count(out, ESC + "*b3W\u00ff\u00ff\u00f0"));
		assertEquals(3, count(out, ESC + "*p+2Y"));
		assertTrue(out.contains(ESC + "*rC"));
	}

	@Test
	public void colorLaserjetPcl5() throws Exception {
		String out = render(PRINTER_TYPE.GENERIC_COLOR_LASERJET_PCL5, TEXT_AND_BAND);
		assertTrue(out.startsWith(UEL + "@PJL\r\n@PJL ENTER LANGUAGE=PCL\r\n" + ESC + "E"));
		assertTrue(out.endsWith(ESC + "E" + UEL));
		assertTrue(out.contains("Hello printer\r\n"));
		assertTrue(out.contains(ESC + "*r20S" + ESC + "*r10T" + ESC + "*v6W\0\3\0\10\10\10"));
		assertEquals(4, count(out, ESC + "*b60W"));
		assertEquals(6, count(out, ESC + "*p+1Y"));

		// scaled onto 10 inches, each of the 10 rows is 300 units high, the white ones too
		for (String page : new String[] {
				render(PRINTER_TYPE.GENERIC_COLOR_LASERJET_PCL5, r -> r.addBitmapFullPage(topHalf())),
				render(PRINTER_TYPE.GENERIC_COLOR_LASERJET_PCL5, r -> r.addCopierBitmapFullPage(topHalf())) }) {
			assertTrue(page.contains(ESC + "*t5760H" + ESC + "*t7200V"));
			assertEquals(5, count(page, ESC + "*p+300Y"));
		}
	}

	@Test
	public void inkjetPcl3() throws Exception {
		String out = render(PRINTER_TYPE.GENERIC_INKJET_PCL3, TEXT_AND_BAND);
		assertTrue(out.startsWith(UEL + ESC + "E"));
		assertTrue(out.endsWith(ESC + "E" + UEL));
		assertTrue(out.contains("Hello printer\r\n"));
		assertTrue(out.contains(ESC + "*r20S" + ESC + "*r10T" + ESC + "*r3U"));
		// red and green planes, then blue ends the row; black leaves every RGB dot off
		assertEquals(8, count(out, ESC + "*b3V\0\0\0"));
		assertEquals(4, count(out, ESC + "*b3W\0\0\0"));
	}

	@Test
	public void inkjetPcl3Gui2() throws Exception {
		String out = render(PRINTER_TYPE.GENERIC_INKJET_PCL3GUI2, r -> { r.println("Hello printer"); r.addBitmapFullPage(topHalf()); });
		assertTrue(out.contains("Hello printer\r\n"));
		assertTrue(out.contains("@PJL ENTER LANGUAGE=PCL3GUI\r\n"));
		assertTrue(out.contains(ESC + "*r2400S" + ESC + "*r3000T" + ESC + "*g20W\2\3"));
		// 1500 of the 3000 rows are black: 750 row pairs of 5 planes and a row end each
		assertEquals(1500, count(out, ESC + "*b300W"));
		assertEquals(7500, count(out, ESC + "*b300V"));
		assertEquals(750, count(out, ESC + "*p+2Y"));
		assertTrue(out.endsWith(ESC + "E" + UEL));

		// copier mode sends a photo's rows the same way
		String copy = render(PRINTER_TYPE.GENERIC_INKJET_PCL3GUI2, r -> r.addCopierBitmapFullPage(topHalf()));
		assertEquals(1500, count(copy, ESC + "*b300W"));
	}

	@Test
	public void inkjetPcl3Gui6Mode0() throws Exception {
		String out = render(PRINTER_TYPE.GENERIC_INKJET_PCL3GUI6, r -> { r.println("Hello printer"); r.addBitmapFullPage(topHalf()); });
		assertTrue(out.contains("Hello printer\r\n"));
		assertTrue(out.contains(ESC + "&u150D" + ESC + "*t150R" + ESC + "*r1200S" + ESC + "*r1500T" + ESC + "*g12W"));
		// 1275 pixels of 4 bytes a row, 750 of the 1500 rows black
		assertEquals(750, count(out, ESC + "*b5100W"));
		assertEquals(750, count(out, ESC + "*p+1Y"));
	}

	@Test
	public void inkjetPcl3Gui6Mode9() throws Exception {
		String out = render(PRINTER_TYPE.GENERIC_INKJET_PCL3GUI6M9, r -> { r.println("Hello printer"); r.addBitmapFullPage(topHalf()); });
		assertTrue(out.contains("Hello printer\r\n"));
		assertTrue(out.contains(ESC + "*r2400S" + ESC + "*r3000T" + ESC + "*g12W"));
		// start bytes, 2400 RGB pixels and the end fill
		assertEquals(1500, count(out, ESC + "*b7233W\7"));
		assertEquals(1500, count(out, ESC + "*p+1Y"));
	}

	@Test
	public void epsonEscp2() throws Exception {
		String out = render(PRINTER_TYPE.EPSON_INKJET_ESCP2, TEXT_AND_BAND);
		assertTrue(out.startsWith(ESC + "@Hello printer\r\n"));
		// the picture needs graphics mode, which starts a new page
		assertTrue(out.contains("\f" + ESC + "@" + ESC + "(G\1\0\1" + ESC + "(U\1\0\12"));
		// one raster line per black row, 20 dots in 3 bytes
		assertEquals(4, count(out, ESC + ".\0\12\12\1\24\0\u00ff\u00ff\u00f0\r"));
		assertTrue(out.contains(ESC + "(V\2\0\2\0"));
		assertTrue(out.endsWith("\f" + ESC + "@"));
	}

	@Test
	public void epsonEscpr() throws Exception {
		String out = render(PRINTER_TYPE.EPSON_INKJET_ESCPR, r -> r.addBitmap(band(), 0, 0));
		assertTrue(out.contains(ESC + "(R\6\0\0ESCPR"));
		assertTrue(out.contains("setj") && out.contains("sttp"));
		// one RGB line of 60 bytes per black row, at its own row
		assertEquals(4, count(out, "dsnd\0\0"));
		assertTrue(out.contains("dsnd\0\0\0\2\0\0\74"));
		assertTrue(out.contains("endp") && out.contains("endj"));
		assertTrue(out.endsWith("JE\1\0\0" + ESC + "\0\0\0" + ESC + "@"));

		// offsets are twips, 360 dots an inch: one inch right and half an inch down; -1 is the corner
		out = render(PRINTER_TYPE.EPSON_INKJET_ESCPR, r -> r.addBitmap(band(), 1440, 720));
		assertTrue(out.contains("dsnd\1\u0068\0\u00b6\0\0\74"));
		out = render(PRINTER_TYPE.EPSON_INKJET_ESCPR, r -> r.addBitmap(band(), -1, -1));
		assertTrue(out.contains("dsnd\0\0\0\2\0\0\74"));

		// in text mode, pictures are left out
		String text = render(PRINTER_TYPE.EPSON_INKJET_ESCPR, TEXT_AND_BAND);
		assertEquals(ESC + "@Hello printer\r\n\f" + ESC + "@", text);
	}

	static final String QPDL_BAND = "\u00ef\u00cd\u00ab\t@";

	/** checks that each band ends with the sum of its bytes, and counts the band's bytes with ink */
	static int qpdlInk(String out) {
		int ink = 0;
		for (int h = out.indexOf(QPDL_BAND); h >= 0; h = out.indexOf(QPDL_BAND, h + 1)) {
			int len = intBe(out, h - 4) - 4, sum = 0;
			for (int i = 0; i < len; i++) {
				int b = out.charAt(h + i);
				sum += b;
				// the rows follow the 136 header bytes, 64 at a time after a marker byte
				if (i >= 136 && (i - 136) % 65 != 64 && b != 0)
					ink++;
			}
			assertEquals(intBe(out, h + len), sum);
		}
		return ink;
	}

	static int intBe(String s, int i) {
		return s.charAt(i) << 24 | s.charAt(i + 1) << 16 | s.charAt(i + 2) << 8 | s.charAt(i + 3);
	}

	static void checkQpdl(PRINTER_TYPE type) throws Exception {
		String out = render(type, r -> r.addBitmap(band(), 0, 0));
		assertTrue(out.contains(UEL + "@PJL SET COLORMODE=MONO\r\n@PJL ENTER LANGUAGE=QPDL\r\n"));
		// one page with one band of 128 rows, 20 dots wide
		assertEquals(1, count(out, QPDL_BAND));
		assertTrue(out.contains("\f\0\0\24\0\u0080"));
		assertTrue(out.endsWith("\1\0\1\t" + UEL));
		// the four black rows of 3 bytes; the rows that pad the band are blank
		assertEquals(12, qpdlInk(out));

		// a full page is 47 bands 4800 dots wide; the bottom half is black, the padding blank
		Bitmap bottomHalf = blackRows(8, 10, 5, 10);
		for (String page : new String[] { render(type, r -> r.addBitmapFullPage(bottomHalf)), render(type, r -> r.addCopierBitmapFullPage(bottomHalf)) }) {
			assertEquals(47, count(page, "\u0012\u00c0\0\u0080"));
			assertEquals(3000 * 600, qpdlInk(page));
		}

		// text is drawn as a picture of its own page: bands follow down to the last line
		String text = render(type, r -> { for (int i = 0; i < 3; i++) r.println("Line " + i); });
		assertTrue(count(text, QPDL_BAND) > 1);
		assertEquals(count(text, QPDL_BAND), count(text, "\u0012\u00c0\0\u0080"));
		assertTrue(qpdlInk(text) > 0);
		assertFalse(text.contains("Line 0"));
	}

	@Test
	public void samsungBwQpdl() throws Exception {
		checkQpdl(PRINTER_TYPE.SAMSUNG_BW_QPDL);
	}

	@Test
	public void samsungOldColorQpdl() throws Exception {
		checkQpdl(PRINTER_TYPE.SAMSUNG_OLD_COLOR_QPDL);
	}

	@Test
	public void postscriptBw() throws Exception {
		String out = render(PRINTER_TYPE.POSTSCRIPT_BW, TEXT_AND_BAND);
		assertTrue(out.startsWith("%!PS-Adobe-2.0\n"));
		assertTrue(out.contains("/Courier-Bold findfont 9 scalefont setfont\n"));
		assertTrue(out.contains("(Hello printer) show\n"));
		assertTrue(out.contains("24 10 1\n[24 0 0 -10 0 10]\n{currentfile picstr0 readhexstring pop}\nimage\n"));
		// a set bit prints white: two white rows, four black, four white
		assertTrue(out.contains("image\nFFFFF0\nFFFFF0\n000000\n000000\n000000\n000000\nFFFFF0\nFFFFF0\nFFFFF0\nFFFFF0\ngrestore\n"));
		assertTrue(out.endsWith("showpage\n%%EOF\n\n"));
		// the data buffer holds one row of the picture
		assertTrue(out.contains("/picstr0 3 string def\n"));
		assertTrue(render(PRINTER_TYPE.POSTSCRIPT_BW, r -> r.addBitmapFullPage(topHalf())).contains("/picstr0 300 string def\n"));
		assertTrue(render(PRINTER_TYPE.POSTSCRIPT_BW, r -> r.addCopierBitmapFullPage(topHalf())).contains("/picstr0 300 string def\n"));

		// a contact's photo, then the move below it: the next line starts 2 + 4 points lower
		String contact = render(PRINTER_TYPE.POSTSCRIPT_BW, r -> {
			r.println("Name");
			r.addBitmap(band(), -1, -1);
			r.moveRelativeRow(0, 10 + 10);
			r.println("Phone");
		});
		assertTrue(contact.contains("36 747 moveto\n(Name) show\n"));
		assertTrue(contact.contains("36 732 moveto\n(Phone) show\n"));
		assertFalse(contact.contains("rmoveto"));
	}
}
