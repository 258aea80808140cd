/*
 * Renders full-page and copier bitmaps for an inkjet as PCL3GUI raster at 150 units per inch. Each
 * method writes its own header, then stretches the image, turned upright if it is landscape, onto
 * a fixed 1200 x 1500 pixel grid (8 x 10 inches) by nearest-pixel sampling, so the aspect ratio is
 * not kept. Each row holds 4 bytes per pixel, a zero byte followed by red, green and blue. Alpha
 * is blended through the table built by GenericColorLaserjetPcl5RendererImpl.initLookups, so that
 * call comes first.
 */
package com.obmetra.send2printer.printer_renderer.pjl;

import android.graphics.Bitmap;

import com.obmetra.send2printer.printer_renderer.PrinterRenderException;
import com.obmetra.send2printer.printer_renderer.PrinterRenderUtils;
import com.obmetra.send2printer.printer_renderer.PrinterRendererInterface;

import java.io.OutputStream;

public class HpInkjetPcl3Gui6Mode0RendererImpl extends HpInkjetPcl3RendererImpl
{
	/**
	 * Passed unchanged to rgConfigureRasterData by both methods.
	 */
	public static final byte[] CRD_6132 = { 6, 31, 0, 1, 0, -106, 0, -106, 0, 1, 32, 1 };
	static final int DPI = 150;
	/**
	 * Divides 17*DPI in the buffer size, which gives a buffer of 1275 pixels.
	 */
	static final int EXTRA_DIV = 2;

	public HpInkjetPcl3Gui6Mode0RendererImpl(OutputStream os) throws PrinterRenderException
	{
		super(os);
	}

	@Override
	public PrinterRendererInterface addBitmapFullPage(Bitmap image) throws PrinterRenderException
	{
		GenericColorLaserjetPcl5RendererImpl.initLookups();
		
		int a;
		int iNonWhite;
		int i;
		int y;
		int dest;
		int row[] = null;
		byte outRow[] = null;

		// Each call writes its own header and sets a unit of 150 before drawing, so two calls
		// write it twice.
		_pcl.uel();
		_pcl.prologue("PCL3GUI");
		_pcl.unitOfMeasurement(DPI);

		boolean rotated = false;
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();
		if (imgHeight < imgWidth)
		{
			rotated = true;
			imgWidth = image.getHeight();
			imgHeight = image.getWidth();
		}
		final int OUT_WIDTH = (8*DPI);
		final int OUT_HEIGHT = (10*DPI);
		_pcl.rgResolution(DPI);
		_pcl.rgWidth(OUT_WIDTH);
		_pcl.rgHeight(OUT_HEIGHT);
		
		_pcl.rgConfigureRasterData(CRD_6132);

		_pcl.rgStart(1);
		_pcl.rgCompression(0);

		int iBufferLength;
		row = new int[imgWidth];
		// 8.5 inch row, 4 bytes per pixel
		outRow = new byte[(17*DPI/EXTRA_DIV)*4];
		int dy;
		int dx;
		int xSrc;
		for (dy=0; dy!=OUT_HEIGHT; ++dy)
		{
			// Picks the nearest source row: with 3000 source rows, dy 1 maps to y 2 and dy 1499
			// maps to 2998.
			y = (dy * imgHeight / OUT_HEIGHT);
			if (rotated)
				image.getPixels(row, 0, 1, imgHeight-1-y, 0, 1, imgWidth);
			else
				image.getPixels(row, 0, imgWidth, 0, y, imgWidth, 1);

			iNonWhite = 0xffffffff;
			// Every row is OUT_WIDTH pixels however wide the source is, and xSrc =
			// dx*imgWidth/1200 stays below imgWidth.
			iBufferLength = OUT_WIDTH;
			dest = 0;
			if (image.hasAlpha())
			{
				for (dx=0;  dx != iBufferLength;  ++dx)
				{
					xSrc = dx*imgWidth/iBufferLength;
					a = row[xSrc];
					int alpha = ((a >> 24) & 255);
					iNonWhite &= 0xff000000 | a;

					// A leading zero byte goes before each RGB triple, matching the 4-byte layout
					// the buffer is sized for.
					outRow[dest++] = 0;
					outRow[dest++] = g_compWithAlpha[alpha][((a >> 16) & 255)];
					outRow[dest++] = g_compWithAlpha[alpha][((a >> 8) & 255)];
					outRow[dest++] = g_compWithAlpha[alpha][(a) & 255];
				}
				// the first row pads the remaining width with white
				if (dy == 0)
				{
					// 1200 plus 75 pixels fill the 1275-pixel buffer. Later rows rewrite only the
					// first 4800 bytes, so this white tail stays in the reused buffer for every
					// row.
					for (i=0; i!=75; ++i)
					{
						outRow[dest++] = 0;
						outRow[dest++] = (byte)255;
						outRow[dest++] = (byte)255;
						outRow[dest++] = (byte)255;
					}
				}
			}
			else
			{
				for (dx=0;  dx != iBufferLength;  ++dx)
				{
					xSrc = dx*imgWidth/iBufferLength;
					a = row[xSrc];
					iNonWhite &= (0xff000000 | a);
					outRow[dest++] = 0;
					outRow[dest++] = (byte)(a>>16);
					outRow[dest++] = (byte)(a>>8);
					outRow[dest++] = (byte)(a);
				}
				if (dy == 0)
				{
					for (i=0; i!=75; ++i)
					{
						outRow[dest++] = 0;
						outRow[dest++] = (byte)255;
						outRow[dest++] = (byte)255;
						outRow[dest++] = (byte)255;
					}
				}
			}

			// A skipped row moves down one unit, which is one 150-per-inch output row.
			if (iNonWhite != 0xffffffff)
				_pcl.rgDataRow(outRow);
			else 
				_pcl.vcprUnit(1);
		}
		_pcl.rgEnd();

		return this;
	}

	@Override
	public PrinterRendererInterface addCopierBitmapFullPage(Bitmap image) throws PrinterRenderException
	{
		GenericColorLaserjetPcl5RendererImpl.initLookups();
		
		int a;
		int iNonWhite;
		int i;
		int y;
		int dest;
		int row[] = null;
		byte outRow[] = null;

		_pcl.uel();
		_pcl.prologue("PCL3GUI");
		_pcl.unitOfMeasurement(DPI);

		// Run once on the unrotated bitmap; its flag is read for each pixel, but only in the
		// no-alpha branch.
		PrinterRenderUtils.CheckTextDocumentResult checkTextDocResult = PrinterRenderUtils.isTextDocument(image);

		boolean rotated = false;
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();
		if (imgHeight < imgWidth)
		{
			rotated = true;
			imgWidth = image.getHeight();
			imgHeight = image.getWidth();
		}
		final int OUT_WIDTH = (8*DPI);
		final int OUT_HEIGHT = (10*DPI);
		_pcl.rgResolution(DPI);
		_pcl.rgWidth(OUT_WIDTH);
		_pcl.rgHeight(OUT_HEIGHT);
		
		_pcl.rgConfigureRasterData(CRD_6132);

		_pcl.rgStart(1);
		_pcl.rgCompression(0);

		int iBufferLength;
		row = new int[imgWidth];
		// 8.5 inch row, 4 bytes per pixel
		outRow = new byte[(17*DPI/EXTRA_DIV)*4];
		int dy;
		int dx;
		int xSrc;
		for (dy=0; dy!=OUT_HEIGHT; ++dy)
		{
			y = (dy * imgHeight / OUT_HEIGHT);
			if (rotated)
				image.getPixels(row, 0, 1, imgHeight-1-y, 0, 1, imgWidth);
			else
				image.getPixels(row, 0, imgWidth, 0, y, imgWidth, 1);

			iNonWhite = 0xffffffff;
			iBufferLength = OUT_WIDTH;
			dest = 0;
			if (image.hasAlpha())
			{
				for (dx=0;  dx != iBufferLength;  ++dx)
				{
					xSrc = dx*imgWidth/iBufferLength;
					a = row[xSrc];
					int alpha = ((a >> 24) & 255);
					iNonWhite &= 0xff000000 | a;

					outRow[dest++] = 0;
					outRow[dest++] = g_compWithAlpha[alpha][((a >> 16) & 255)];
					outRow[dest++] = g_compWithAlpha[alpha][((a >> 8) & 255)];
					outRow[dest++] = g_compWithAlpha[alpha][(a) & 255];
				}
				// the first row pads the remaining width with white
				if (dy == 0)
				{
					for (i=0; i!=75; ++i)
					{
						outRow[dest++] = 0;
						outRow[dest++] = (byte)255;
						outRow[dest++] = (byte)255;
						outRow[dest++] = (byte)255;
					}
				}
			}
			else
			{
				for (dx=0;  dx != iBufferLength;  ++dx)
				{
					xSrc = dx*imgWidth/iBufferLength;
					a = row[xSrc];
					if (checkTextDocResult.isTextDocument)
					{
						// text documents are printed as gray through the contrast lookup
						int v = (76*((a>>16)&255) + 150*((a>>8)&255) + 29*(a&255))/255;
						int iWhite = checkTextDocResult.lookup[v] & 255;
						// Only the low byte is tested, so a row counts as white only when the
						// lookup maps each pixel to 255.
						iNonWhite &= 0xffffff00 | iWhite;

						outRow[dest++] = 0;
						outRow[dest++] = (byte)iWhite;
						outRow[dest++] = (byte)iWhite;
						outRow[dest++] = (byte)iWhite;
					}
					else
					{
						iNonWhite &= (0xff000000 | a);
						outRow[dest++] = 0;
						outRow[dest++] = (byte)(a>>16);
						outRow[dest++] = (byte)(a>>8);
						outRow[dest++] = (byte)(a);
					}
				}
				// The no-alpha branch pads too, so the first row fills all 1275 pixels whichever
				// branch ran.
				if (dy == 0)
				{
					for (i=0; i!=75; ++i)
					{
						outRow[dest++] = 0;
						outRow[dest++] = (byte)255;
						outRow[dest++] = (byte)255;
						outRow[dest++] = (byte)255;
					}
				}
			}

			if (iNonWhite != 0xffffffff)
				_pcl.rgDataRow(outRow);
			else 
				_pcl.vcprUnit(1);
		}
		_pcl.rgEnd();

		return this;
	}
}
