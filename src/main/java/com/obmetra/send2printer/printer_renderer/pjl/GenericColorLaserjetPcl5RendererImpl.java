/*
 * Turns text and Android bitmaps into PCL raster commands for color printers at 300 units per
 * inch, writing through the inherited _pcl writer. startJob opens the job and sets the unit, each
 * bitmap method then emits one raster block, and endJob closes the job. Bitmaps go out as
 * uncompressed rows of 3 bytes per pixel, and pixels with alpha are blended onto white through a
 * shared static table. The full-page methods turn landscape images upright and scale them into a
 * centered 8 x 10 inch area. The copier method can also print a detected text page in gray.
 */
package com.obmetra.send2printer.printer_renderer.pjl;

import android.graphics.Bitmap;

import com.obmetra.send2printer.printer_renderer.PrinterRenderException;
import com.obmetra.send2printer.printer_renderer.PrinterRenderUtils;
import com.obmetra.send2printer.printer_renderer.PrinterRendererInterface;

import java.io.OutputStream;

public class GenericColorLaserjetPcl5RendererImpl extends AbstractGenericPclRenderer
{
	/**
	 * Passed to rgConfigureImageData by every bitmap method here; the rows that follow hold 3
	 * bytes per pixel in red, green, blue order.
	 */
	public static final byte[]	CID_3RGB = { 0, 3, 0, 8, 8, 8 };

	public GenericColorLaserjetPcl5RendererImpl(OutputStream os) throws PrinterRenderException
	{
		super(os);
	}

	@Override
	public void startJob() throws Exception
	{
		_pcl.prologue("PCL");
		// The bitmap methods also set a raster resolution of 300 and convert decipoints to 300ths
		// when skipping white rows, so they depend on this value.
		_pcl.unitOfMeasurement(300);
	}

	@Override
	public void endJob() throws Exception
	{
		_pcl.epilogue();
	}

	@Override
	public PrinterRendererInterface print(String strText) throws PrinterRenderException
	{
		_pcl.print(strText);
		return this;
	}

	@Override
	public PrinterRendererInterface println(String strText) throws PrinterRenderException
	{
		_pcl.println(strText);
		return this;
	}

	@Override
	public PrinterRendererInterface println() throws PrinterRenderException
	{
		_pcl.println();
		return this;
	}

	/**
	 * Indexed [alpha][component] and shared by all instances, including the inkjet renderer; it
	 * stays null until initLookups runs.
	 */
	static byte[][] g_compWithAlpha;
	// builds the [alpha][component] table for blending onto a white background
	static void initLookups()
	{
		// The table is built only once and later calls return at once, so each bitmap method calls
		// this before it reads the table.
		if (g_compWithAlpha != null)
			return;

		g_compWithAlpha = new byte[256][256];
		for (int a=0; a!=256; ++a)
		{
			for (int c=0; c!=256; ++c)
			{
				// Blends c onto white by weight a: a=255 keeps c, a=0 gives 255, and a=128 with
				// c=0 gives 0+127=127. The sum never exceeds 255 because c*a/255 is at most a.
				int iVal = ((c*a)/255 + (255-a))&255;
				g_compWithAlpha[a][c] = (byte)iVal;
			}
		}
	}

	@Override
	public PrinterRendererInterface addBitmap(Bitmap image, int posX, int posY) throws PrinterRenderException
	{
		initLookups();

		// A negative position leaves the cursor where it is on that axis, so the image starts at
		// the current point.
		if (posX >= 0)
		{
			_pcl.hcpaUnit(posX);
		}

		if (posY >= 0)
		{
			_pcl.vcpaUnit(posY);
		}

		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();
		_pcl.rgResolution(300);
		_pcl.rgWidth(imgWidth);
		_pcl.rgHeight(imgHeight);

		_pcl.rgConfigureImageData(CID_3RGB);

		_pcl.rgStart(1);
		_pcl.rgCompression(0);

		int a;
		int iNonWhite;
		int i;
		int dest;
		// Both buffers are reused for every row, and outRow is fully rewritten on each pass.
		int row[] = new int[imgWidth];
		byte outRow[] = new byte[imgWidth*3];
		for (int y=0; y!=imgHeight; ++y)
		{
			image.getPixels(row, 0, imgWidth, 0, y, imgWidth, 1);
			// Each pixel is ORed with 0xff000000 so that alpha is ignored, then ANDed in. The
			// result stays 0xffffffff only when every pixel's RGB is 0xffffff, and the test uses
			// the raw colors before blending.
			iNonWhite = 0xffffffff;
			dest = 0;
			if (image.hasAlpha())
			{
				for (i=0;  i != imgWidth;  ++i)
				{
					a = row[i];
					int alpha = ((a >> 24) & 255);

					iNonWhite &= 0xff000000 | a;

					outRow[dest++] = g_compWithAlpha[alpha][((a >> 16) & 255)];
					outRow[dest++] = g_compWithAlpha[alpha][((a >> 8) & 255)];
					outRow[dest++] = g_compWithAlpha[alpha][(a) & 255];
				}
			}
			else
			{
				for (i=0;  i != imgWidth;  ++i)
				{
					a = row[i];
					iNonWhite &= (0xff000000 | a);
					outRow[dest++] = (byte)(a>>16);
					outRow[dest++] = (byte)(a>>8);
					outRow[dest++] = (byte)(a);
				}
			}
			
			// all-white rows are skipped by moving the cursor down
			if (iNonWhite != 0xffffffff)
				_pcl.rgDataRow(outRow);
			else
				_pcl.vcprUnit(1);
		}
		_pcl.rgEnd();

		return this;
	}
		
	@Override
	public PrinterRendererInterface addBitmapFullPage(Bitmap image) throws PrinterRenderException
	{
		initLookups();
		
		int a;
		int iNonWhite;
		int i;
		int dest;
		int row[] = null;
		byte outRow[] = null;

		// A landscape image is read column by column so that it prints upright, and its width and
		// height swap to describe the turned image.
		boolean rotated = false;
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();
		if (imgHeight < imgWidth)
		{
			rotated = true;
			imgWidth = image.getHeight();
			imgHeight = image.getWidth();
		}
		_pcl.rgResolution(300);
		_pcl.rgWidth(imgWidth);
		_pcl.rgHeight(imgHeight);

		// fit into an 8 x 10 inch area, centered
		int xSizeDecipoints = (7200*imgWidth)/imgHeight;
		// This is the width at the full 7200-decipoint (10 inch) height, centered in 8 inches. A
		// 2400x3000 image gives 5760 starting at 0, and a 1200x3000 image gives 2880 starting at
		// 1440.
		int xStartDecipoints = (8*720 - xSizeDecipoints) / 2;
		int ySizeDecipoints = 7200;
		int yStartDecipoints = 0;
		// The image is too wide for 8 inches at full height, so the width is fitted and the image
		// is centered vertically: a 3000x3000 image becomes 5760 x 5760 starting 720 down.
		if (xStartDecipoints < 0)
		{
			xSizeDecipoints = 8*720;
			ySizeDecipoints = (8*720 * imgHeight) / imgWidth;
			xStartDecipoints = 0;
			yStartDecipoints = (10*720 - ySizeDecipoints) / 2;
		}
		_pcl.hcpaDecipoint(xStartDecipoints);
		_pcl.vcpaDecipoint(yStartDecipoints);

		_pcl.rgScaledWidth(xSizeDecipoints);
		_pcl.rgScaledHeight(ySizeDecipoints);

		_pcl.rgConfigureImageData(CID_3RGB);

		// Uses mode 3 here where addBitmap uses 1, together with the scaled width and height set
		// just above.
		_pcl.rgStart(3);
		_pcl.rgCompression(0);

		row = new int[imgWidth];
		outRow = new byte[imgWidth*3];
		for (int y=0; y!=imgHeight; ++y)
		{
			// Reads source column imgHeight-1-y from top to bottom as output row y, turning the
			// image a quarter turn counterclockwise; after the swap, imgHeight holds the source
			// width.
			if (rotated)
				image.getPixels(row, 0, 1, imgHeight-1-y, 0, 1, imgWidth);
			else
				image.getPixels(row, 0, imgWidth, 0, y, imgWidth, 1);
			iNonWhite = 0xffffffff;
			dest = 0;
			if (image.hasAlpha())
			{
				for (i=0;  i != imgWidth;  ++i)
				{
					a = row[i];
					int alpha = ((a >> 24) & 255);

					iNonWhite &= 0xff000000 | a;

					outRow[dest++] = g_compWithAlpha[alpha][((a >> 16) & 255)];
					outRow[dest++] = g_compWithAlpha[alpha][((a >> 8) & 255)];
					outRow[dest++] = g_compWithAlpha[alpha][(a) & 255];
				}
			}
			else
			{
				for (i=0;  i != imgWidth;  ++i)
				{
					a = row[i];
					iNonWhite &= (0xff000000 | a);
					outRow[dest++] = (byte)(a>>16);
					outRow[dest++] = (byte)(a>>8);
					outRow[dest++] = (byte)(a);
				}
			}

			// Taking the difference of two running totals keeps rounding errors from adding up.
			// With 7200 decipoints over 6000 rows each row is half a unit, so the moves alternate
			// 0, 1 and total 3000.
			if (iNonWhite != 0xffffffff)
				_pcl.rgDataRow(outRow);
			else
				// a white row moves down as far as a scaled row reaches, at 300 units per 720 decipoints
				_pcl.vcprUnit(((y+1)*ySizeDecipoints*5)/(12*imgHeight) - (y*ySizeDecipoints*5)/(12*imgHeight));
		}
		_pcl.rgEnd();

		return this;
	}

	@Override
	public PrinterRendererInterface addCopierBitmapFullPage(Bitmap image) throws PrinterRenderException
	{
		initLookups();
		
		int a;
		int iNonWhite;
		int i;
		int dest;
		int row[] = null;
		byte outRow[] = null;

		// Checked once on the unrotated bitmap; the result picks the branch for every row of an
		// image without alpha.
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
		_pcl.rgResolution(300);
		_pcl.rgWidth(imgWidth);
		_pcl.rgHeight(imgHeight);

		// fit into an 8 x 10 inch area, centered
		int xSizeDecipoints = (7200*imgWidth)/imgHeight;
		int xStartDecipoints = (8*720 - xSizeDecipoints) / 2;
		int ySizeDecipoints = 7200;
		int yStartDecipoints = 0;
		if (xStartDecipoints < 0)
		{
			xSizeDecipoints = 8*720;
			ySizeDecipoints = (8*720 * imgHeight) / imgWidth;
			xStartDecipoints = 0;
			yStartDecipoints = (10*720 - ySizeDecipoints) / 2;
		}
		_pcl.hcpaDecipoint(xStartDecipoints);
		_pcl.vcpaDecipoint(yStartDecipoints);

		_pcl.rgScaledWidth(xSizeDecipoints);
		_pcl.rgScaledHeight(ySizeDecipoints);

		_pcl.rgConfigureImageData(CID_3RGB);

		_pcl.rgStart(3);
		_pcl.rgCompression(0);

		row = new int[imgWidth];
		outRow = new byte[imgWidth*3];
		for (int y=0; y!=imgHeight; ++y)
		{
			if (rotated)
				image.getPixels(row, 0, 1, imgHeight-1-y, 0, 1, imgWidth);
			else
				image.getPixels(row, 0, imgWidth, 0, y, imgWidth, 1);
			iNonWhite = 0xffffffff;
			dest = 0;
			if (image.hasAlpha())
			{
				for (i=0;  i != imgWidth;  ++i)
				{
					a = row[i];
					int alpha = ((a >> 24) & 255);

					iNonWhite &= 0xff000000 | a;

					outRow[dest++] = g_compWithAlpha[alpha][((a >> 16) & 255)];
					outRow[dest++] = g_compWithAlpha[alpha][((a >> 8) & 255)];
					outRow[dest++] = g_compWithAlpha[alpha][(a) & 255];
				}
			}
			else if (checkTextDocResult.isTextDocument)
			{			
				// text documents are printed as gray through the contrast lookup
				for (i=0;  i != imgWidth;  ++i)
				{
					int c = row[i];
					// The weights sum to 255, so v stays within 0..255 and can index the lookup
					// directly.
					int v = (76*((c>>16)&255) + 150*((c>>8)&255) + 29*(c&255))/255;
					int iWhite = checkTextDocResult.lookup[v] & 255;
					// Only the low byte is tested, so a row counts as white only when the lookup
					// maps every pixel to 255.
					iNonWhite &= 0xffffff00 | iWhite;
					// Java evaluates the array indexes from left to right first, so this writes
					// the same gray to three consecutive bytes and moves dest on by 3.
					outRow[dest++] = outRow[dest++] = outRow[dest++] = (byte)iWhite;
				}
			}
			else
			{
				for (i=0;  i != imgWidth;  ++i)
				{
					a = row[i];
					iNonWhite &= (0xff000000 | a);
					outRow[dest++] = (byte)(a>>16);
					outRow[dest++] = (byte)(a>>8);
					outRow[dest++] = (byte)(a);
				}
			}

			if (iNonWhite != 0xffffffff)
				_pcl.rgDataRow(outRow);
			else
				// a white row moves down as far as a scaled row reaches, at 300 units per 720 decipoints
				_pcl.vcprUnit(((y+1)*ySizeDecipoints*5)/(12*imgHeight) - (y*ySizeDecipoints*5)/(12*imgHeight));
		}
		_pcl.rgEnd();

		return this;
	}
}
