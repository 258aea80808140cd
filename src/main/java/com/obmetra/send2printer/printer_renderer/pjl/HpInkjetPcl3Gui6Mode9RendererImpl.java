/*
 * Converts an Android bitmap into a PCL3GUI raster page of 2400 by 3000 dots at 300 dpi and writes
 * it through the inherited _pcl stream. Both methods follow the same order: reset and prologue,
 * raster setup, one output row per destination line, then rgEnd. Each row is nearest-neighbour
 * sampled from the bitmap and packed as three bytes per dot. A bitmap wider than it is tall is
 * read sideways so it fills the portrait page. The copier variant can also map opaque pixels to a
 * single gray through a lookup from isTextDocument.
 */
package com.obmetra.send2printer.printer_renderer.pjl;

import android.graphics.Bitmap;

import com.obmetra.send2printer.printer_renderer.PrinterRenderException;
import com.obmetra.send2printer.printer_renderer.PrinterRenderUtils;
import com.obmetra.send2printer.printer_renderer.PrinterRendererInterface;

import java.io.OutputStream;

public class HpInkjetPcl3Gui6Mode9RendererImpl extends HpInkjetPcl3RendererImpl {
	
	public HpInkjetPcl3Gui6Mode9RendererImpl(OutputStream os) throws PrinterRenderException {
		super(os);
	}

	static final int DPI = 300;
	
	public static final byte[] CRD_6132 = {
		6,
		31,
		0,
		1,
		1,
		44,
		1,
		44,
		9,
		1,
		32,
		1};
	
	/**
	 * Sent before the pixel bytes of every row that is not blank; its 30 bytes count toward the
	 * row length given in the *b...W command.
	 */
	public static final byte[] START_ROW = {
		7,
		-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
		-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
		-1,-1,-1,-1,-1,-1,-1,-1,
		52	
	};

	public static final byte[] END_FILL = {-97,-4,-1};

	@Override
	public PrinterRendererInterface addBitmapFullPage(Bitmap image) throws PrinterRenderException {
		GenericColorLaserjetPcl5RendererImpl.initLookups();
		_pcl.uel();
		_pcl.prologue("PCL3GUI");
		_pcl.unitOfMeasurement(DPI);
		boolean bRotate = false;
		// 8 by 10 inches at DPI gives a fixed 2400 by 3000 target, whatever the bitmap size, so
		// the image is stretched to fill it.
		int IMG_WIDTH = DPI * 8;
		int IMG_HEIGHT = DPI * 10;
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		if (imageHeight < imageWidth) {
			bRotate = true;
			imageWidth = image.getHeight();
			imageHeight = image.getWidth();
		}		
		_pcl.rgResolution(DPI);
		_pcl.rgWidth(IMG_WIDTH);
		_pcl.rgHeight(IMG_HEIGHT);
		_pcl.rgConfigureRasterData(CRD_6132);
		_pcl.rgStart(1);
		_pcl.rgCompression(0);
		int[] buf = new int[imageWidth];
		byte[] pixels = new byte[IMG_WIDTH * 3];
		for (int dy = 0; dy < IMG_HEIGHT; dy++) {
			int xDest, dxSrc, xSrc;
			// Maps each destination row to a source row by integer scaling, e.g. imageHeight 1500
			// and dy 1001 gives y 500.
			int y = dy * imageHeight / IMG_HEIGHT;
			if (bRotate) {
				// With a stride of 1, this reads one source column of imageWidth pixels; dy 0
				// takes the rightmost column, which turns the landscape bitmap a quarter turn.
				image.getPixels(buf, 0, 1, imageHeight - 1 - y, 0, 1, imageWidth);
			}
			else {
				image.getPixels(buf, 0, imageWidth, 0, y, imageWidth, 1);
			}
				
			// check for blank line
			int iWhiteCheck = -1;
			if (image.hasAlpha()) {
				xDest = 0;
				for (dxSrc = 0; dxSrc < IMG_WIDTH; dxSrc++) {
					int color;
					xSrc = dxSrc * imageWidth / IMG_WIDTH;
					color = buf[xSrc];
					// The alpha byte selects a row of g_compWithAlpha, which converts each colour
					// channel.
					int alpha = (color >> 24) & 0xFF;
					// Forcing alpha to 0xFF means only RGB is tested, so iWhiteCheck stays -1 only
					// when every sampled pixel is pure white.
					iWhiteCheck &= ((0xFF << 24) | color);
					pixels[xDest++] = g_compWithAlpha[alpha][(color >> 16) & 0xFF];
					pixels[xDest++] = g_compWithAlpha[alpha][(color >> 8) & 0xFF];
					pixels[xDest++] = g_compWithAlpha[alpha][color & 0xFF];
				}
			}
			else {
				xDest = 0;
				for (dxSrc = 0; dxSrc < IMG_WIDTH; dxSrc++) {
					int color;
					xSrc = dxSrc * imageWidth / IMG_WIDTH;
					color = buf[xSrc];
					iWhiteCheck &= ((0xFF << 24) | color);
					pixels[xDest++] = (byte) (color >> 16);
					pixels[xDest++] = (byte) (color >> 8);
					pixels[xDest++] = (byte) color;
				}
			}

			
			if (iWhiteCheck != -1)
			{
				// Byte count is 30 + 7200 + 3 = 7233 for every row, because the row width is
				// fixed.
				_pcl.esc("*b", START_ROW.length + pixels.length + END_FILL.length, "W");
				_pcl.write(START_ROW, 0, START_ROW.length);
				_pcl.write(pixels, 0, pixels.length);
				_pcl.write(END_FILL, 0, END_FILL.length);
			}
			else {
				// Blank rows are not sent; the raster position moves down by one unit instead.
				_pcl.vcprUnit(1);
			}
		}
		// Must come after all IMG_HEIGHT rows are handled, to close the raster started by rgStart.
		_pcl.rgEnd();
		return this;
	}
	
	
	@Override
	public PrinterRendererInterface addCopierBitmapFullPage(Bitmap image) throws PrinterRenderException {
		GenericColorLaserjetPcl5RendererImpl.initLookups();
		_pcl.uel();
		_pcl.prologue("PCL3GUI");
		_pcl.unitOfMeasurement(DPI);
		// Called once per page, before the loop, so one lookup and one decision cover every row.
		PrinterRenderUtils.CheckTextDocumentResult imageStats = PrinterRenderUtils.isTextDocument(image);
		boolean bRotate = false;
		int IMG_WIDTH = DPI * 8;
		int IMG_HEIGHT = DPI * 10;
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		if (imageHeight < imageWidth) {
			bRotate = true;
			imageWidth = image.getHeight();
			imageHeight = image.getWidth();
		}		
		_pcl.rgResolution(DPI);
		_pcl.rgWidth(IMG_WIDTH);
		_pcl.rgHeight(IMG_HEIGHT);
		_pcl.rgConfigureRasterData(CRD_6132);
		_pcl.rgStart(1);
		_pcl.rgCompression(0);
		int[] buf = new int[imageWidth];
		byte[] pixels = new byte[IMG_WIDTH * 3];
		for (int dy = 0; dy < IMG_HEIGHT; dy++) {
			int xDest, dxSrc, xSrc;
			int y = dy * imageHeight / IMG_HEIGHT;
			if (bRotate) {
				image.getPixels(buf, 0, 1, imageHeight - 1 - y, 0, 1, imageWidth);
			}
			else {
				image.getPixels(buf, 0, imageWidth, 0, y, imageWidth, 1);
			}
				
			// check for blank line
			int iWhiteCheck = -1;
			if (image.hasAlpha()) {
				xDest = 0;
				for (dxSrc = 0; dxSrc < IMG_WIDTH; dxSrc++) {
					int color;
					xSrc = dxSrc * imageWidth / IMG_WIDTH;
					color = buf[xSrc];
					int alpha = (color >> 24) & 0xFF;
					iWhiteCheck &= ((0xFF << 24) | color);
					pixels[xDest++] = g_compWithAlpha[alpha][(color >> 16) & 0xFF];
					pixels[xDest++] = g_compWithAlpha[alpha][(color >> 8) & 0xFF];
					pixels[xDest++] = g_compWithAlpha[alpha][color & 0xFF];
				}
			}
			else {
				xDest = 0;
				for (dxSrc = 0; dxSrc < IMG_WIDTH; dxSrc++) {
					int color;
					xSrc = dxSrc * imageWidth / IMG_WIDTH;
					color = buf[xSrc];
					if (imageStats.isTextDocument) {
						// The weights 76, 150 and 29 add up to 255, so dividing by 255 keeps gray
						// in 0 to 255, a valid lookup index.
						int gray = ((0xFF & (color >> 16)) * 76);
						gray += ((0xFF & (color >> 8)) * 150);
						gray += ((0xFF & color) * 29);
						gray /= 255;
						gray = 0xFF & imageStats.lookup[gray];
						// Only the low byte is tested here, so the row counts as blank only if
						// every looked-up gray is 0xFF.
						iWhiteCheck &= (0xFFFF << 16) | 0xFF00 | gray;
						pixels[xDest++] = (byte) gray;
						pixels[xDest++] = (byte) gray;
						pixels[xDest++] = (byte) gray;
					}
					else {
						iWhiteCheck &= ((0xFF << 24) | color);
						pixels[xDest++] = (byte) (color >> 16);
						pixels[xDest++] = (byte) (color >> 8);
						pixels[xDest++] = (byte) color;
					}
				}				
			}

			
			if (iWhiteCheck != -1)
			{
				_pcl.esc("*b", START_ROW.length + pixels.length + END_FILL.length, "W");
				_pcl.write(START_ROW, 0, START_ROW.length);
				_pcl.write(pixels, 0, pixels.length);
				_pcl.write(END_FILL, 0, END_FILL.length);
			}
			else {
				_pcl.vcprUnit(1);
			}
		}
		_pcl.rgEnd();
		return this;
	}
}
