/*
 * Renders an Android Bitmap as one PCL3GUI raster page of 2400 by 3000 dots at 300 units, turning
 * landscape images by reading source columns as rows. Both render methods write the job header and
 * raster setup through the inherited _pcl, then sample one source line per output row pair by
 * nearest neighbour and turn each channel into 2-bit values through four static tables that
 * initLookups fills once for all instances. Each pair becomes twelve 300-byte planes, or a
 * vertical move when all its samples are white. The copier variant can first map pixels to grey
 * when PrinterRenderUtils judges the page to be text.
 */
package com.obmetra.send2printer.printer_renderer.pjl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.send2printer.printer_renderer.PrinterRenderException;
import com.obmetra.send2printer.printer_renderer.PrinterRenderUtils;
import com.obmetra.send2printer.printer_renderer.PrinterRendererInterface;

import java.io.OutputStream;

/**
 * implementation/interpretation of PCL3 GUI printing.  this class wraps the
 * application domain to the printer domain.
 */
public class HpInkjetPcl3Gui2RendererImpl extends HpInkjetPcl3RendererImpl 
{
	public static final String	TAG = HpInkjetPcl3Gui2RendererImpl.class.getSimpleName();
	
	public HpInkjetPcl3Gui2RendererImpl(OutputStream os) throws PrinterRenderException 
	{
		super(os);
	}
 
	/**
	 * Four [alpha][channel] tables, 256 by 256 each, null until initLookups runs; an entry is the
	 * 2-bit value (0 to 3) that a channel sample gets in plane a or b of the first (line0) or
	 * second (line1) of the two output rows made from one source line.
	 */
	static byte[][] g_line0aWithAlpha;
	static byte[][] g_line0bWithAlpha;
	static byte[][] g_line1aWithAlpha;
	static byte[][] g_line1bWithAlpha;
	
	/**
	 * Passed unchanged to rgConfigureRasterData by both render methods before rgStart; the data
	 * sent afterwards is six planes per output row (a and b for each of R, G, B), each packing
	 * four 2-bit samples per byte.
	 */
	public static final byte[] CRD_2444 =
		{
			2,3,
			1,0x2C, 1,0x2C, 0,
			4, 
			1,0x2C, 1,0x2C, 0,
			4, 
			1,0x2C, 1,0x2C, 0,
			4
	};
	
	/**
	 * Fills the four tables on first use, 256 KB in all; later calls return at once because
	 * g_line0aWithAlpha is no longer null. Each entry first composites the channel over white with
	 * its alpha, then picks a band of the result, so fully transparent samples come out the same
	 * as white.
	 */
	static void initLookups()
	{
		if (g_line0aWithAlpha != null)
			return;
		
		//init these lookup tables with default values for treating white as white
		
		g_line0aWithAlpha = new byte[256][256];
		g_line1aWithAlpha = new byte[256][256];
		g_line0bWithAlpha = new byte[256][256];
		g_line1bWithAlpha = new byte[256][256];
		
		for (int a = 0; a < 256; a++)
		{
			for (int c = 0; c < 256; c++)
			{
				// Composites over white: a=255 keeps c, a=0 gives 255, and a=128 with c=0 gives 0
				// + 127 = 127. The sum never exceeds 255 because c*a/255 is at most a, so the mask
				// leaves it unchanged.
				int c2 = (((c * a / 255) + (255 - a)) & 0xFF);
				
				//get these values for the "per-plane" color value
				int color0a = 0;
				int color1a = 0;
				int color0b = 0;
				int color1b = 0;
				
				// Nine bands of about 28 steps each; darker composited values set more, and
				// higher, of the four 2-bit values. Example: c2=127 falls in the band up to 141,
				// giving 3 for both a values and 0 for both b values; c2=100 gives 3 and 3 for a,
				// and 0 on line0 and 2 on line1 for b.
				if (c2 <= 28)		
				{
					color0a = 3;
					color1a = 3;
					color0b = 3;
					color1b = 3;
				}
				else if (c2 <= 56)		
				{
					color0a = 3;
					color1a = 3;
					color0b = 1;
					color1b = 3;
				}
				else if (c2 <= 85)		
				{
					color0a = 3;
					color1a = 3;
					color0b = 1;
					color1b = 2;
				}
				else if (c2 <= 113)		
				{
					color0a = 3;
					color1a = 3;
					color0b = 0;
					color1b = 2;
				}
				else if (c2 <= 141)		
				{
					color0a = 3;
					color1a = 3;
					color0b = 0;
					color1b = 0;
				}
				else if (c2 <= 170)		
				{
					color0a = 1;
					color1a = 3;
					color0b = 0;
					color1b = 0;
				}
				else if (c2 <= 198)		
				{
					color0a = 1;
					color1a = 2;
					color0b = 0;
					color1b = 0;
				}
				else if (c2 <= 226)		
				{
					color0a = 0;
					color1a = 2;
					color0b = 0;
					color1b = 0;
				}
				else	
				{
					// Above 226 every value is 0, so a white sample contributes no set bits, which
					// matches skipping all-white row pairs in the render methods.
					color0a = 0;
					color1a = 0;
					color0b = 0;
					color1b = 0;
				}
				
				// Values are 0 to 3, so the render loops can shift them into any 2-bit slot of a
				// packed byte without masking.
				g_line0aWithAlpha[a][c] = (byte)(color0a);
				g_line1aWithAlpha[a][c] = (byte)(color1a);
				
				g_line0bWithAlpha[a][c] = (byte)(color0b);
				g_line1bWithAlpha[a][c] = (byte)(color1b);
			}
		}
	}
	
	/**
	 * Prints image on one page: portrait images are scaled to 2400 by 3000 dots, landscape ones
	 * are turned first so their long side runs down the page. Width and height are scaled
	 * separately, so the aspect ratio is not kept. Returns this so calls can be chained.
	 */
	@Override
	public PrinterRendererInterface addBitmapFullPage(Bitmap image) throws PrinterRenderException            
	{
		// The tables must be filled before the pixel loop indexes them.
		initLookups();
		
		_pcl.uel();
		_pcl.prologue("PCL3GUI");
		
		_pcl.unitOfMeasurement(300);
		
		boolean bRotate = false;

		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		
		Log.d(TAG, "in width="+imageWidth+", height="+imageHeight);
		
		// Swaps the working sizes for landscape input, so from here imageWidth counts the source
		// pixels along an output row (the bitmap's height) and imageHeight the source lines spread
		// down the page (the bitmap's width).
		if (imageHeight < imageWidth)
		{
			bRotate = true;
			
			imageWidth = image.getHeight();
			imageHeight = image.getWidth();
		}
		
		// Puts the cursor at the page origin so the raster starts at the top left; the setup below
		// declares a 2400 by 3000 raster at 300 and configures the planes before rgStart.
		_pcl.hcpaUnit(0);
		_pcl.vcpaUnit(0);
		
		_pcl.rgResolution(300);
		_pcl.rgWidth(2400);
		_pcl.rgHeight(3000);
		_pcl.rgConfigureRasterData(CRD_2444);
		_pcl.rgStart(1);
		_pcl.rgCompression(0);
	
		// Must match rgWidth and rgHeight above; the plane buffers and both loops are sized from
		// these.
		final int TARGET_WIDTH = 2400;
		final int TARGET_HEIGHT = 3000;
		
		// Holds one source line along the output row direction, read afresh for each row pair.
		int[] buf = new int[imageWidth];
		
		// Each plane row is 2400/8 = 300 bytes: four 2-bit samples per byte, each sample spanning
		// two output columns. Names give the colour, the output row of the pair (0 or 1) and the
		// plane (a or b).
		byte[] pixelR0a = new byte[TARGET_WIDTH/8];
		byte[] pixelR0b = new byte[pixelR0a.length];
		byte[] pixelR1a = new byte[pixelR0a.length];
		byte[] pixelR1b = new byte[pixelR0a.length];
		byte[] pixelG0a = new byte[pixelR0a.length];
		byte[] pixelG0b = new byte[pixelR0a.length];
		byte[] pixelG1a = new byte[pixelR0a.length];
		byte[] pixelG1b = new byte[pixelR0a.length];
		byte[] pixelB0a = new byte[pixelR0a.length];
		byte[] pixelB0b = new byte[pixelR0a.length];
		byte[] pixelB1a = new byte[pixelR0a.length];
		byte[] pixelB1b = new byte[pixelR0a.length];
		
		// Without alpha every sample is treated as opaque (a = 255), so the tables see the raw
		// channel.
		final boolean bHasAlpha = image.hasAlpha();
	
		// Steps by two because each pass writes two output rows (line0 and line1) from the same
		// source line, giving 1500 passes.
		for (int yDest = 0; yDest < TARGET_HEIGHT; yDest+=2)
		{
			int xSrc;
			
			int ySrc = yDest * imageHeight / TARGET_HEIGHT;
			
			// The rotated case reads the bitmap column at x = width-1-ySrc, top to bottom, into
			// buf with stride 1, so successive row pairs step leftward across the source;
			// otherwise source row ySrc is read.
			if (bRotate)
				image.getPixels(buf, 0, 1, imageHeight-1-ySrc, 0, 1, imageWidth);
			else
				image.getPixels(buf, 0, imageWidth, 0, ySrc, imageWidth, 1);
			
			// Starts with all bits set and is ANDed with each sample's RGB (alpha forced on), so
			// it stays 0xFFFFFFFF only when every sampled pixel of this line is RGB white.
			int iWhiteCheck = 0xFFffFFff;
			
			// each destination byte packs four 2-bit pixels; xSrcD advances by 2 per pixel inside the loop
			for (int xDest = 0, xSrcD = 0; xDest < TARGET_WIDTH/8; xDest++)
			{
				int a;
				int c;
				byte pr0a, pr0b, pr1a, pr1b;
				byte pg0a, pg0b, pg1a, pg1b;
				byte pb0a, pb0b, pb1a, pb1b;
				
				// Nearest-neighbour column: with imageWidth 1200, xSrcD 1000 maps to source pixel
				// 500. xSrcD stays below 2400, so xSrc stays below imageWidth.
				xSrc = xSrcD * imageWidth / TARGET_WIDTH;
				int pixel = buf[xSrc];
				
				//step 1 (normal places)
				{
					a = bHasAlpha ? (0xFF&(pixel >> 24)) : 0xFF;
					
					iWhiteCheck &= (0xff000000|pixel);
					
					c = 0xFF&(pixel >> 16);
					
					// Step 1 sets the top two bits (shift 6) of each of the twelve bytes; steps 2
					// to 4 OR the next samples into shifts 4, 2 and 0, so the leftmost sample sits
					// in the high bits.
					pr0a = (byte)(g_line0aWithAlpha[a][c] << 6);
					pr0b = (byte)(g_line0bWithAlpha[a][c] << 6);
					pr1a = (byte)(g_line1aWithAlpha[a][c] << 6);
					pr1b = (byte)(g_line1bWithAlpha[a][c] << 6);
					
					c = 0xFF&(pixel >> 8);
					
					pg0a = (byte)(g_line0aWithAlpha[a][c] << 6);
					pg0b = (byte)(g_line0bWithAlpha[a][c] << 6);
					pg1a = (byte)(g_line1aWithAlpha[a][c] << 6);
					pg1b = (byte)(g_line1bWithAlpha[a][c] << 6);
					
					c = 0xFF&(pixel >> 0);
					
					pb0a = (byte)(g_line0aWithAlpha[a][c] << 6);
					pb0b = (byte)(g_line0bWithAlpha[a][c] << 6);
					pb1a = (byte)(g_line1aWithAlpha[a][c] << 6);
					pb1b = (byte)(g_line1bWithAlpha[a][c] << 6);
				}

				//step 2 (normal places)
				xSrcD += 2;
				xSrc = xSrcD * imageWidth / TARGET_WIDTH;
				// xSrcD here is at most 2398, since the last byte starts at 299*8 = 2392, so every
				// byte receives all four samples.
				if (xSrcD < TARGET_WIDTH)
				{
					pixel = buf[xSrc];
					
					a = bHasAlpha ? (0xFF&(pixel >> 24)) : 0xFF;
					
					iWhiteCheck &= (0xff000000|pixel);
					
					c = 0xFF&(pixel >> 16);
					
					pr0a |= (byte)(g_line0aWithAlpha[a][c] << 4);
					pr0b |= (byte)(g_line0bWithAlpha[a][c] << 4);
					pr1a |= (byte)(g_line1aWithAlpha[a][c] << 4);
					pr1b |= (byte)(g_line1bWithAlpha[a][c] << 4);
					
					c = 0xFF&(pixel >> 8);
					
					pg0a |= (byte)(g_line0aWithAlpha[a][c] << 4);
					pg0b |= (byte)(g_line0bWithAlpha[a][c] << 4);
					pg1a |= (byte)(g_line1aWithAlpha[a][c] << 4);
					pg1b |= (byte)(g_line1bWithAlpha[a][c] << 4);
					
					c = 0xFF&(pixel >> 0);
					
					pb0a |= (byte)(g_line0aWithAlpha[a][c] << 4);
					pb0b |= (byte)(g_line0bWithAlpha[a][c] << 4);
					pb1a |= (byte)(g_line1aWithAlpha[a][c] << 4);
					pb1b |= (byte)(g_line1bWithAlpha[a][c] << 4);
				}

				//step 3 (normal places)
				xSrcD += 2;
				xSrc = xSrcD * imageWidth / TARGET_WIDTH;
				if (xSrcD < TARGET_WIDTH)
				{
					pixel = buf[xSrc];
					
					a = bHasAlpha ? (0xFF&(pixel >> 24)) : 0xFF;
					
					iWhiteCheck &= (0xff000000|pixel);
					
					c = 0xFF&(pixel >> 16);
					
					pr0a |= (byte)(g_line0aWithAlpha[a][c] << 2);
					pr0b |= (byte)(g_line0bWithAlpha[a][c] << 2);
					pr1a |= (byte)(g_line1aWithAlpha[a][c] << 2);
					pr1b |= (byte)(g_line1bWithAlpha[a][c] << 2);

					c = 0xFF&(pixel >> 8);
					
					pg0a |= (byte)(g_line0aWithAlpha[a][c] << 2);
					pg0b |= (byte)(g_line0bWithAlpha[a][c] << 2);
					pg1a |= (byte)(g_line1aWithAlpha[a][c] << 2);
					pg1b |= (byte)(g_line1bWithAlpha[a][c] << 2);
					
					c = 0xFF&(pixel >> 0);
					
					pb0a |= (byte)(g_line0aWithAlpha[a][c] << 2);
					pb0b |= (byte)(g_line0bWithAlpha[a][c] << 2);
					pb1a |= (byte)(g_line1aWithAlpha[a][c] << 2);
					pb1b |= (byte)(g_line1bWithAlpha[a][c] << 2);
				}

				//step 4 (normal places)
				xSrcD += 2;
				xSrc = xSrcD * imageWidth / TARGET_WIDTH;
				if (xSrcD < TARGET_WIDTH)
				{
					pixel = buf[xSrc];
					
					a = bHasAlpha ? (0xFF&(pixel >> 24)) : 0xFF;
					
					iWhiteCheck &= (0xff000000|pixel);
					
					c = 0xFF&(pixel >> 16);
					
					pr0a |= (byte)(g_line0aWithAlpha[a][c]);
					pr0b |= (byte)(g_line0bWithAlpha[a][c]);
					pr1a |= (byte)(g_line1aWithAlpha[a][c]);
					pr1b |= (byte)(g_line1bWithAlpha[a][c]);
					
					c = 0xFF&(pixel >> 8);
					
					pg0a |= (byte)(g_line0aWithAlpha[a][c]);
					pg0b |= (byte)(g_line0bWithAlpha[a][c]);
					pg1a |= (byte)(g_line1aWithAlpha[a][c]);
					pg1b |= (byte)(g_line1bWithAlpha[a][c]);
					
					c = 0xFF&(pixel >> 0);
					
					pb0a |= (byte)(g_line0aWithAlpha[a][c]);
					pb0b |= (byte)(g_line0bWithAlpha[a][c]);
					pb1a |= (byte)(g_line1aWithAlpha[a][c]);
					pb1b |= (byte)(g_line1bWithAlpha[a][c]);
				}
				// Leaves xSrcD at 8 times the next byte index, ready for that byte's first sample.
				xSrcD += 2;

				// Every byte is overwritten each pass, so the buffers need no clearing between row
				// pairs.
				pixelR0a[xDest] = pr0a;
				pixelR0b[xDest] = pr0b;
				pixelR1a[xDest] = pr1a;
				pixelR1b[xDest] = pr1b;
				
				pixelG0a[xDest] = pg0a;
				pixelG0b[xDest] = pg0b;
				pixelG1a[xDest] = pg1a;
				pixelG1b[xDest] = pg1b;
				
				pixelB0a[xDest] = pb0a;
				pixelB0b[xDest] = pb0b;
				pixelB1a[xDest] = pb1a;
				pixelB1b[xDest] = pb1b;
			}

			// Sends the pair: the first output row's six planes (R, G, B, a before b), then the
			// second row's. The first five planes of a row go through rgDataPlanar and the sixth
			// through rgDataRow; reordering these calls changes which plane is which.
			if (iWhiteCheck != 0xFFffFFff)
			{
				_pcl.rgDataPlanar(pixelR0a);
				_pcl.rgDataPlanar(pixelR0b);
				_pcl.rgDataPlanar(pixelG0a);
				_pcl.rgDataPlanar(pixelG0b);
				_pcl.rgDataPlanar(pixelB0a);
				_pcl.rgDataRow(pixelB0b);
				
				_pcl.rgDataPlanar(pixelR1a);
				_pcl.rgDataPlanar(pixelR1b);
				_pcl.rgDataPlanar(pixelG1a);
				_pcl.rgDataPlanar(pixelG1b);
				_pcl.rgDataPlanar(pixelB1a);
				_pcl.rgDataRow(pixelB1b);
			}
			else
			{
				// All-white pair: no data is sent; the cursor moves down 2 units, the two rows
				// this pass would have written, so later rows still land in place.
				_pcl.vcprUnit(2);
			}

		}
		
		// Closes the raster started by rgStart once all 1500 pairs are written.
		_pcl.rgEnd();
		
		return this;
	}
	
	/**
	 * Same layout, scaling, rotation and plane output as addBitmapFullPage; the difference is that
	 * a page judged to be text is printed in grey through the lookup from PrinterRenderUtils, and
	 * the white check then tests that grey value.
	 */
	@Override
	public PrinterRendererInterface addCopierBitmapFullPage(Bitmap image) throws PrinterRenderException            
	{
		initLookups();
		
		_pcl.uel();
		_pcl.prologue("PCL3GUI");
		
		_pcl.unitOfMeasurement(300);
		
		// Computed once for the whole bitmap before any line is read; its flag and lookup decide
		// how every sample below is handled.
		PrinterRenderUtils.CheckTextDocumentResult imageStats = PrinterRenderUtils.isTextDocument(image);
		
		boolean bRotate = false;

		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		
		Log.d(TAG, "in width="+imageWidth+", height="+imageHeight);
		
		if (imageHeight < imageWidth)
		{
			bRotate = true;
			
			imageWidth = image.getHeight();
			imageHeight = image.getWidth();
		}
		
		_pcl.hcpaUnit(0);
		_pcl.vcpaUnit(0);
		
		_pcl.rgResolution(300);
		_pcl.rgWidth(2400);
		_pcl.rgHeight(3000);
		_pcl.rgConfigureRasterData(CRD_2444);
		_pcl.rgStart(1);
		_pcl.rgCompression(0);
	
		final int TARGET_WIDTH = 2400;
		final int TARGET_HEIGHT = 3000;
		
		int[] buf = new int[imageWidth];
		
		byte[] pixelR0a = new byte[TARGET_WIDTH/8];
		byte[] pixelR0b = new byte[pixelR0a.length];
		byte[] pixelR1a = new byte[pixelR0a.length];
		byte[] pixelR1b = new byte[pixelR0a.length];
		byte[] pixelG0a = new byte[pixelR0a.length];
		byte[] pixelG0b = new byte[pixelR0a.length];
		byte[] pixelG1a = new byte[pixelR0a.length];
		byte[] pixelG1b = new byte[pixelR0a.length];
		byte[] pixelB0a = new byte[pixelR0a.length];
		byte[] pixelB0b = new byte[pixelR0a.length];
		byte[] pixelB1a = new byte[pixelR0a.length];
		byte[] pixelB1b = new byte[pixelR0a.length];
		
		final boolean bHasAlpha = image.hasAlpha();
	
		for (int yDest = 0; yDest < TARGET_HEIGHT; yDest+=2)
		{
			int pixel;
			int a;
			int r;
			int g;
			int b;
			
			int xSrc;
			
			int ySrc = yDest * imageHeight / TARGET_HEIGHT;
			
			if (bRotate)
				image.getPixels(buf, 0, 1, imageHeight-1-ySrc, 0, 1, imageWidth);
			else
				image.getPixels(buf, 0, imageWidth, 0, ySrc, imageWidth, 1);
			
			int iWhiteCheck = 0xFFffFFff;
			
			// each destination byte packs four 2-bit pixels; xSrcD advances by 2 per pixel inside the loop
			for (int xDest = 0, xSrcD = 0; xDest < TARGET_WIDTH/8; xDest++)
			{
				byte pr0a, pr0b, pr1a, pr1b;
				byte pg0a, pg0b, pg1a, pg1b;
				byte pb0a, pb0b, pb1a, pb1b;
				
				xSrc = xSrcD * imageWidth / TARGET_WIDTH;
				pixel = buf[xSrc];
				
				//step 1 (normal places)
				{
					a = bHasAlpha ? (0xFF&(pixel >> 24)) : 0xFF;
					
					r = 0xFF&(pixel >> 16);
					g = 0xFF&(pixel >> 8);
					b = 0xFF&(pixel >> 0);
					
					// Text pages: luminance with weights 76, 150 and 29, which sum to 255, so the
					// index runs 0 to 255 (r=g=b=200 gives 200) and the lookup needs at least 256
					// entries. The masked result becomes r, g and b alike, so all three colours
					// get the same planes; alpha is still applied by the tables.
					if (imageStats.isTextDocument)
					{
						b = g = r = 
								imageStats.lookup[
								                  (r*76+g*150+b*29)/255
								                 ] & 
								                 0xFF;
	
						// Only the grey value's low byte is tested, so the pair counts as white
						// when every mapped grey is 255, whatever the original colour.
						iWhiteCheck &= (r | 0xffffff00);
					}
					else
						iWhiteCheck &= (0xff000000|pixel);
					
					pr0a = (byte)(g_line0aWithAlpha[a][r] << 6);
					pr0b = (byte)(g_line0bWithAlpha[a][r] << 6);
					pr1a = (byte)(g_line1aWithAlpha[a][r] << 6);
					pr1b = (byte)(g_line1bWithAlpha[a][r] << 6);
					
					pg0a = (byte)(g_line0aWithAlpha[a][g] << 6);
					pg0b = (byte)(g_line0bWithAlpha[a][g] << 6);
					pg1a = (byte)(g_line1aWithAlpha[a][g] << 6);
					pg1b = (byte)(g_line1bWithAlpha[a][g] << 6);
					
					pb0a = (byte)(g_line0aWithAlpha[a][b] << 6);
					pb0b = (byte)(g_line0bWithAlpha[a][b] << 6);
					pb1a = (byte)(g_line1aWithAlpha[a][b] << 6);
					pb1b = (byte)(g_line1bWithAlpha[a][b] << 6);
				}

				//step 2 (normal places)
				xSrcD += 2;
				xSrc = xSrcD * imageWidth / TARGET_WIDTH;
				if (xSrcD < TARGET_WIDTH)
				{
					pixel = buf[xSrc];
					
					a = bHasAlpha ? (0xFF&(pixel >> 24)) : 0xFF;
					
					r = 0xFF&(pixel >> 16);
					g = 0xFF&(pixel >> 8);
					b = 0xFF&(pixel >> 0);
					
					if (imageStats.isTextDocument)
					{
						b = g = r = 
								imageStats.lookup[
								                  (r*76+g*150+b*29)/255
								                 ] & 
								                 0xFF;
	
						iWhiteCheck &= (r | 0xffffff00);
					}
					else
						iWhiteCheck &= (0xff000000|pixel);
					
					pr0a |= (byte)(g_line0aWithAlpha[a][r] << 4);
					pr0b |= (byte)(g_line0bWithAlpha[a][r] << 4);
					pr1a |= (byte)(g_line1aWithAlpha[a][r] << 4);
					pr1b |= (byte)(g_line1bWithAlpha[a][r] << 4);
					
					pg0a |= (byte)(g_line0aWithAlpha[a][g] << 4);
					pg0b |= (byte)(g_line0bWithAlpha[a][g] << 4);
					pg1a |= (byte)(g_line1aWithAlpha[a][g] << 4);
					pg1b |= (byte)(g_line1bWithAlpha[a][g] << 4);
					
					pb0a |= (byte)(g_line0aWithAlpha[a][b] << 4);
					pb0b |= (byte)(g_line0bWithAlpha[a][b] << 4);
					pb1a |= (byte)(g_line1aWithAlpha[a][b] << 4);
					pb1b |= (byte)(g_line1bWithAlpha[a][b] << 4);
				}

				//step 3 (normal places)
				xSrcD += 2;
				xSrc = xSrcD * imageWidth / TARGET_WIDTH;
				if (xSrcD < TARGET_WIDTH)
				{
					pixel = buf[xSrc];
					
					a = bHasAlpha ? (0xFF&(pixel >> 24)) : 0xFF;
					
					r = 0xFF&(pixel >> 16);
					g = 0xFF&(pixel >> 8);
					b = 0xFF&(pixel >> 0);
					
					if (imageStats.isTextDocument)
					{
						b = g = r = 
								imageStats.lookup[
								                  (r*76+g*150+b*29)/255
								                 ] & 
								                 0xFF;
	
						iWhiteCheck &= (r | 0xffffff00);
					}
					else
						iWhiteCheck &= (0xff000000|pixel);
					
					pr0a |= (byte)(g_line0aWithAlpha[a][r] << 2);
					pr0b |= (byte)(g_line0bWithAlpha[a][r] << 2);
					pr1a |= (byte)(g_line1aWithAlpha[a][r] << 2);
					pr1b |= (byte)(g_line1bWithAlpha[a][r] << 2);
					
					pg0a |= (byte)(g_line0aWithAlpha[a][g] << 2);
					pg0b |= (byte)(g_line0bWithAlpha[a][g] << 2);
					pg1a |= (byte)(g_line1aWithAlpha[a][g] << 2);
					pg1b |= (byte)(g_line1bWithAlpha[a][g] << 2);
					
					pb0a |= (byte)(g_line0aWithAlpha[a][b] << 2);
					pb0b |= (byte)(g_line0bWithAlpha[a][b] << 2);
					pb1a |= (byte)(g_line1aWithAlpha[a][b] << 2);
					pb1b |= (byte)(g_line1bWithAlpha[a][b] << 2);
				}

				//step 4 (normal places)
				xSrcD += 2;
				xSrc = xSrcD * imageWidth / TARGET_WIDTH;
				if (xSrcD < TARGET_WIDTH)
				{
					pixel = buf[xSrc];
					
					a = bHasAlpha ? (0xFF&(pixel >> 24)) : 0xFF;
					
					r = 0xFF&(pixel >> 16);
					g = 0xFF&(pixel >> 8);
					b = 0xFF&(pixel >> 0);
					
					if (imageStats.isTextDocument)
					{
						b = g = r = 
								imageStats.lookup[
								                  (r*76+g*150+b*29)/255
								                 ] & 
								                 0xFF;
	
						iWhiteCheck &= (r | 0xffffff00);
					}
					else
						iWhiteCheck &= (0xff000000|pixel);
					
					pr0a |= (byte)(g_line0aWithAlpha[a][r]);
					pr0b |= (byte)(g_line0bWithAlpha[a][r]);
					pr1a |= (byte)(g_line1aWithAlpha[a][r]);
					pr1b |= (byte)(g_line1bWithAlpha[a][r]);
					
					pg0a |= (byte)(g_line0aWithAlpha[a][g]);
					pg0b |= (byte)(g_line0bWithAlpha[a][g]);
					pg1a |= (byte)(g_line1aWithAlpha[a][g]);
					pg1b |= (byte)(g_line1bWithAlpha[a][g]);
					
					pb0a |= (byte)(g_line0aWithAlpha[a][b]);
					pb0b |= (byte)(g_line0bWithAlpha[a][b]);
					pb1a |= (byte)(g_line1aWithAlpha[a][b]);
					pb1b |= (byte)(g_line1bWithAlpha[a][b]);
				}
				
				xSrcD += 2;

				pixelR0a[xDest] = pr0a;
				pixelR0b[xDest] = pr0b;
				pixelR1a[xDest] = pr1a;
				pixelR1b[xDest] = pr1b;
				
				pixelG0a[xDest] = pg0a;
				pixelG0b[xDest] = pg0b;
				pixelG1a[xDest] = pg1a;
				pixelG1b[xDest] = pg1b;
				
				pixelB0a[xDest] = pb0a;
				pixelB0b[xDest] = pb0b;
				pixelB1a[xDest] = pb1a;
				pixelB1b[xDest] = pb1b;
			}

			// Same output order and white-pair skip as addBitmapFullPage.
			if (iWhiteCheck != 0xFFffFFff)
			{
				_pcl.rgDataPlanar(pixelR0a);
				_pcl.rgDataPlanar(pixelR0b);
				_pcl.rgDataPlanar(pixelG0a);
				_pcl.rgDataPlanar(pixelG0b);
				_pcl.rgDataPlanar(pixelB0a);
				_pcl.rgDataRow(pixelB0b);
				
				_pcl.rgDataPlanar(pixelR1a);
				_pcl.rgDataPlanar(pixelR1b);
				_pcl.rgDataPlanar(pixelG1a);
				_pcl.rgDataPlanar(pixelG1b);
				_pcl.rgDataPlanar(pixelB1a);
				_pcl.rgDataRow(pixelB1b);
			}
			else
			{
				_pcl.vcprUnit(2);
			}

		}
		
		_pcl.rgEnd();
		
		return this;
	}

}
