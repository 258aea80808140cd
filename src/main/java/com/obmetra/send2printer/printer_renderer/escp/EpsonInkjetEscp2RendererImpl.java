package com.obmetra.send2printer.printer_renderer.escp;

import android.graphics.Bitmap;

import com.obmetra.send2printer.printer_renderer.PrinterRenderException;
import com.obmetra.send2printer.printer_renderer.PrinterRenderUtils;
import com.obmetra.send2printer.printer_renderer.PrinterRendererInterface;
import com.obmetra.send2printer.printer_renderer.escp.codes.EscpGeneric;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * Renders text in ESC/P 2 text mode and bitmaps as black 360 dpi raster graphics in graphics
 * mode. Graphics mode prints no characters, so switching between text and pictures starts a new
 * page. Positions arrive in 300 dpi units, like the PCL renderers take them.
 */
public class EpsonInkjetEscp2RendererImpl implements PrinterRendererInterface
{
	static final int DPI = 360;
	/** ESC/P 2 densities are 3600 / dpi */
	static final int DENSITY = 3600 / DPI;
	/** the full page area, 8 by 10 inches */
	static final int PAGE_WIDTH = 8 * DPI;
	static final int PAGE_HEIGHT = 10 * DPI;
	/** 2x2 ordered dither: a dot is printed where the gray is below the cell's threshold */
	static final int[] DITHER = { 32, 160, 224, 96 };

	EscpGeneric _escp;
	/** text was printed on the current page, which is in text mode */
	boolean _bHasText;
	boolean _bGraphicsMode;
	/** the next picture's top row, in dots */
	int _iPosY;

	public EpsonInkjetEscp2RendererImpl(OutputStream os) throws PrinterRenderException
	{
		_escp = new EscpGeneric(os);
	}

	@Override
	public void startJob() throws Exception
	{
		_escp.printerReset();
	}

	@Override
	public void endJob() throws Exception
	{
		if (_bHasText || _bGraphicsMode)
			_escp.formFeed();
		_escp.printerReset();
		_escp.flush();
	}

	void newPage() throws PrinterRenderException
	{
		_escp.formFeed();
		_escp.printerReset();
		_bHasText = false;
		_bGraphicsMode = false;
		_iPosY = 0;
	}

	@Override
	public PrinterRendererInterface print(String str) throws PrinterRenderException
	{
		if (_bGraphicsMode)
			newPage();
		_escp.write(str);
		_bHasText = true;
		return this;
	}

	@Override
	public PrinterRendererInterface println(String str) throws PrinterRenderException
	{
		return print(str + "\r\n");
	}

	@Override
	public PrinterRendererInterface println() throws PrinterRenderException
	{
		return print("\r\n");
	}

	@Override
	public void moveRelativeRow(int posX, int posY) throws PrinterRenderException
	{
		int dy = posY * DPI / 300;
		if (_bHasText)
		{
			// ESC ( v: relative vertical move in the 1/360 inch unit
			_escp.esc("(v");
			_escp.writeLittleEndian2Bytes(2);
			_escp.writeLittleEndian2Bytes(dy);
		}
		else
		{
			_iPosY += dy;
		}
	}

	void enterGraphicsMode() throws PrinterRenderException
	{
		if (_bHasText)
			newPage();
		if (!_bGraphicsMode)
		{
			// ESC ( G: graphics mode, ESC ( U: unit of 1/360 inch
			_escp.esc("(G");
			_escp.write(new byte[] { 1, 0, 1 });
			_escp.esc("(U");
			_escp.write(new byte[] { 1, 0, DENSITY });
			_bGraphicsMode = true;
		}
	}

	@Override
	public PrinterRendererInterface addBitmap(Bitmap image, int posX, int posY) throws PrinterRenderException
	{
		enterGraphicsMode();
		int x = posX >= 0 ? posX * DPI / 300 : 0;
		int y = posY >= 0 ? posY * DPI / 300 : _iPosY;
		raster(image, false, x, y, image.getWidth(), image.getHeight(), null);
		_iPosY = y + image.getHeight();
		return this;
	}

	@Override
	public PrinterRendererInterface addBitmapFullPage(Bitmap image) throws PrinterRenderException
	{
		enterGraphicsMode();
		raster(image, image.getHeight() < image.getWidth(), 0, 0, PAGE_WIDTH, PAGE_HEIGHT, null);
		return this;
	}

	@Override
	public PrinterRendererInterface addCopierBitmapFullPage(Bitmap image) throws PrinterRenderException
	{
		PrinterRenderUtils.CheckTextDocumentResult imageStats = PrinterRenderUtils.isTextDocument(image);
		enterGraphicsMode();
		raster(image, image.getHeight() < image.getWidth(), 0, 0, PAGE_WIDTH, PAGE_HEIGHT,
				imageStats.isTextDocument ? imageStats.lookup : null);
		return this;
	}

	/**
	 * Scales the image to destWidth x destHeight dots at (x0, y0), turned a quarter when bRotate,
	 * and sends each row that has a dot as one raster line at its absolute position. The gray of
	 * each pixel is composited over white and, with a lookup, remapped through it first.
	 */
	void raster(Bitmap image, boolean bRotate, int x0, int y0, int destWidth, int destHeight, byte[] lookup)
	throws PrinterRenderException
	{
		int srcWidth = bRotate ? image.getHeight() : image.getWidth();
		int srcHeight = bRotate ? image.getWidth() : image.getHeight();
		boolean bHasAlpha = image.hasAlpha();
		int[] buf = new int[srcWidth];
		byte[] row = new byte[(destWidth + 7) / 8];
		for (int dy = 0; dy < destHeight; dy++)
		{
			int sy = dy * srcHeight / destHeight;
			if (bRotate)
				image.getPixels(buf, 0, 1, srcHeight - 1 - sy, 0, 1, srcWidth);
			else
				image.getPixels(buf, 0, srcWidth, 0, sy, srcWidth, 1);

			boolean bDots = false;
			Arrays.fill(row, (byte)0);
			for (int dx = 0; dx < destWidth; dx++)
			{
				int argb = buf[dx * srcWidth / destWidth];
				int a = bHasAlpha ? (argb >>> 24) : 255;
				int gray = (76 * ((argb >> 16) & 255) + 150 * ((argb >> 8) & 255) + 29 * (argb & 255)) / 255;
				gray = (gray * a + 255 * (255 - a)) / 255;
				if (lookup != null)
					gray = lookup[gray] & 255;
				if (gray < DITHER[(dx & 1) + 2 * (dy & 1)])
				{
					row[dx >> 3] |= (byte)(0x80 >> (dx & 7));
					bDots = true;
				}
			}
			if (bDots)
				rasterLine(x0, y0 + dy, destWidth, row);
		}
	}

	/** ESC ( V and ESC ( $ position the line, ESC r 0 selects black, ESC . 0 sends it unencoded */
	void rasterLine(int x, int y, int iDots, byte[] row) throws PrinterRenderException
	{
		_escp.esc("(V");
		_escp.writeLittleEndian2Bytes(2);
		_escp.writeLittleEndian2Bytes(y);
		_escp.esc("($");
		_escp.writeLittleEndian2Bytes(4);
		_escp.writeLittleEndian4Bytes(x);
		_escp.esc("r");
		_escp.write((byte)0);
		_escp.esc(".");
		_escp.write(new byte[] { 0, DENSITY, DENSITY, 1 });
		_escp.writeLittleEndian2Bytes(iDots);
		_escp.write(row);
		_escp.write("\r");
	}
}
