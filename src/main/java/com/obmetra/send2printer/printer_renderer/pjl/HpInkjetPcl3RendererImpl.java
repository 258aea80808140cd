/*
 * Renders Android bitmaps as PCL raster graphics in simple RGB colour, writing through the `_pcl`
 * writer inherited from the parent class. Each bitmap method samples every other source pixel in
 * both directions and expands each sample into a 2x2 dot block per colour plane. How many of the
 * four dots are set comes from two shared 256x256 lookup tables, built once by initLookups. A job
 * runs startJob, then bitmap calls, then endJob; each bitmap call opens a raster, sends two planar
 * rows per sampled row or skips all-white pairs, and closes the raster.
 */
package com.obmetra.send2printer.printer_renderer.pjl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.send2printer.printer_renderer.PrinterRenderException;
import com.obmetra.send2printer.printer_renderer.PrinterRenderUtils;
import com.obmetra.send2printer.printer_renderer.PrinterRendererInterface;

import java.io.OutputStream;

/**
 * Overrides only job framing and bitmap output; the `_pcl` writer and its setup come from the
 * parent constructor.
 */
public class HpInkjetPcl3RendererImpl extends GenericColorLaserjetPcl5RendererImpl {
	public final static String TAG = HpInkjetPcl3RendererImpl.class.getSimpleName();

	public HpInkjetPcl3RendererImpl(OutputStream os) throws PrinterRenderException {
		super(os);
	}

	/* (non-Javadoc)
	 * @see com.obmetra.send2printer.printer_renderer.PrinterRendererInterface#startJob()
	 */
	@Override
	public void startJob() throws Exception {
		// Sets 300 units per inch after the reset, so later cursor moves given in units step by
		// dots of the 300 dpi raster used by every bitmap method.
		_pcl.initialReset();
		_pcl.unitOfMeasurement(300);
	}

	/* (non-Javadoc)
	 * @see com.obmetra.send2printer.printer_renderer.PrinterRendererInterface#endJob()
	 */
	@Override
	public void endJob() throws Exception {
		_pcl.finalReset();
	}
	
	
	
	/**
	 * Indexed [alpha][channel value], each entry is a 2-bit dot pattern for the upper row of a 2x2
	 * block, and g_line1WithAlpha gives the lower row. Together they set 0 to 4 of the four dots,
	 * with more dots for brighter values; both are static, so all instances share them.
	 */
	static byte g_line0WithAlpha[][];
	static byte g_line1WithAlpha[][];
	
	/**
	 * Returns at once when g_line0WithAlpha is non-null, so the tables are built only on the first
	 * call; every bitmap method calls this before indexing them.
	 */
	static void initLookups() {
		if (g_line0WithAlpha != null) {
			return;
		}
		
		g_line0WithAlpha = new byte[256][256];
		g_line1WithAlpha = new byte[256][256];
		
		for (int i = 0; i < 256; i++) {
			for (int ch = 0; ch < 256; ch++) {
				
				// Composites the channel over white: a=255 leaves ch unchanged and a=0 gives 255.
				// Example a=128, ch=0: 0 + 127 = 127. Because ch*i/255 never exceeds i, val stays
				// within 0..255.
				int val = ((ch * i) / 255) + ( 255 - i );
				val = val & 0xff; //bound it
				
				// Five bands of about 52 levels pick the pattern: val 127 falls in 101..152, so
				// the upper row gets 2 (binary 10) and the lower row 1 (01), two diagonal dots of
				// four; 205..255 sets all four.
				if (val <= 48) {
					// zero pixels
					g_line0WithAlpha[i][ch] = 0;
					g_line1WithAlpha[i][ch] = 0;
				} else if (val <= 100) {
					g_line0WithAlpha[i][ch] = 2;
					g_line1WithAlpha[i][ch] = 0;
				} else if (val <= 152) {
					g_line0WithAlpha[i][ch] = 2;
					g_line1WithAlpha[i][ch] = 1;
				} else if (val <= 204) {
					g_line0WithAlpha[i][ch] = 3;
					g_line1WithAlpha[i][ch] = 1;
				} else {
					// all pixels
					g_line0WithAlpha[i][ch] = 3;
					g_line1WithAlpha[i][ch] = 3;
				}
			}
		}
		
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.obmetra.send2printer.printer_renderer.PrinterRendererInterface#addBitmap(android.graphics.Bitmap, int, int)
	 */
	@Override
	public PrinterRendererInterface addBitmap(Bitmap image, int posX, int posY) throws PrinterRenderException
	{
		// The loops below index the tables directly, so they must exist first.
		initLookups();	// lazy
		
		// A negative coordinate leaves the cursor where it is on that axis; otherwise it is an
		// absolute position in the units set by startJob.
		if (posX >= 0) {
			_pcl.hcpaUnit(posX);
		}
		if (posY >= 0) {
			_pcl.vcpaUnit(posY);
		}
		
		int width = image.getWidth();
		int height = image.getHeight();

		_pcl.rgResolution(300);
		// Rounded up to even because each sample fills a 2x2 block: width 101 becomes 102.
		_pcl.rgWidth((width + 1) & ~1);
		_pcl.rgHeight((height + 1) & ~1);
		// Simple colour 3 takes three planes per row, R and G as planes and B closing the row,
		// matching the send order below. rgStart(1) starts the raster at the cursor set above, and
		// compression 0 sends bytes as they are.
		_pcl.rgSimpleColor(3);
		_pcl.rgStart(1);
		_pcl.rgCompression(0);

		
		int buf[] = new int[width];
		// One bit per output column per plane, rounded up: width 101 needs 13 bytes. The 0 and 1
		// arrays of each colour hold the upper and lower rows of the 2x2 blocks.
		byte pixelsR0[] = new byte[(width + 7) / 8];
		byte pixelsR1[] = new byte[pixelsR0.length];
		byte pixelsG0[] = new byte[pixelsR0.length];
		byte pixelsG1[] = new byte[pixelsR0.length];
		byte pixelsB0[] = new byte[pixelsR0.length];
		byte pixelsB1[] = new byte[pixelsR0.length];
		int argb, a;
		
		boolean bHasAlpha = image.hasAlpha();
		
		
		// Only even source rows are read, each yielding two output rows, so odd rows are dropped
		// rather than averaged.
		for (int y = 0; y < height; y += 2) {
			int xx;

			image.getPixels(buf, 0, width, 0, y, width, 1);

			// Starts as all ones and ANDs in each sample's RGB with alpha forced on, so it stays
			// 0xffffffff only if every sampled pixel in the row is pure white; alpha plays no part
			// in this test.
			int iWhiteCheck = 0xffffffff;
			
			xx = 0;
			// every other source pixel gives 2 bits, so one output byte covers 8 source columns
			for (int x = 0; x < width; x += 8) {
				// Columns x, x+2, x+4 and x+6 fill bits 7-6, 5-4, 3-2 and 1-0 of each byte; odd
				// columns are skipped and each sample spans two output columns.
				argb = buf[x];
				
				// Bitmaps without alpha are treated as opaque, using table row 255, where the
				// channel value maps straight through.
				if (bHasAlpha) {
					a = (argb >> 24) & 255;
				} else{
					a = 255;
				}
				
				iWhiteCheck &= argb | 0xff000000;

				byte t0r, t0g, t0b, t1r, t1g, t1b;
				// Lookup values are 0..3, so shifting by 6 fills the top two bits; 192 becomes -64
				// as a byte, and each later OR is cast back to byte, so sign extension does not
				// leak into the result.
				t0r = (byte) (g_line0WithAlpha[a][(argb >> 16) & 255] << 6);
				t1r = (byte) (g_line1WithAlpha[a][(argb >> 16) & 255] << 6);
				t0g = (byte) (g_line0WithAlpha[a][(argb >> 8) & 255] << 6);
				t1g = (byte) (g_line1WithAlpha[a][(argb >> 8) & 255] << 6);
				t0b = (byte) (g_line0WithAlpha[a][(argb >> 0) & 255] << 6);
				t1b = (byte) (g_line1WithAlpha[a][(argb >> 0) & 255] << 6);
				
				// Samples past the right edge leave their bits zero: width 101 samples x=96, 98
				// and 100, leaving bits 1-0 of the last byte zero.
				if (x + 2 < width) {
					argb = buf[x + 2];
					
					if (bHasAlpha) {
						a = (argb >> 24) & 255;
					} else{
						a = 255;
					}
					

					iWhiteCheck &= argb | 0xff000000;
					t0r = (byte) (t0r | (g_line0WithAlpha[a][(argb >> 16) & 255] << 4));
					t1r = (byte) (t1r | (g_line1WithAlpha[a][(argb >> 16) & 255] << 4));
					t0g = (byte) (t0g | (g_line0WithAlpha[a][(argb >> 8) & 255] << 4));
					t1g = (byte) (t1g | (g_line1WithAlpha[a][(argb >> 8) & 255] << 4));
					t0b = (byte) (t0b | (g_line0WithAlpha[a][(argb >> 0) & 255] << 4));
					t1b = (byte) (t1b | (g_line1WithAlpha[a][(argb >> 0) & 255] << 4));
					
				}

				if (x + 4 < width) {
					argb = buf[x + 4];
					
					if (bHasAlpha) {
						a = (argb >> 24) & 255;
					} else{
						a = 255;
					}
					
					iWhiteCheck &= argb | 0xff000000;
					t0r = (byte) (t0r | (g_line0WithAlpha[a][(argb >> 16) & 255] << 2));
					t1r = (byte) (t1r | (g_line1WithAlpha[a][(argb >> 16) & 255] << 2));
					t0g = (byte) (t0g | (g_line0WithAlpha[a][(argb >> 8) & 255] << 2));
					t1g = (byte) (t1g | (g_line1WithAlpha[a][(argb >> 8) & 255] << 2));
					t0b = (byte) (t0b | (g_line0WithAlpha[a][(argb >> 0) & 255] << 2));
					t1b = (byte) (t1b | (g_line1WithAlpha[a][(argb >> 0) & 255] << 2));
				}

				if (x + 6 < width) {
					argb = buf[x + 6];
					
					if (bHasAlpha) {
						a = (argb >> 24) & 255;
					} else{
						a = 255;
					}

					iWhiteCheck &= argb | 0xff000000;
					
					t0r = (byte) (t0r | (g_line0WithAlpha[a][(argb >> 16) & 255] << 0));
					t1r = (byte) (t1r | (g_line1WithAlpha[a][(argb >> 16) & 255] << 0));
					t0g = (byte) (t0g | (g_line0WithAlpha[a][(argb >> 8) & 255] << 0));
					t1g = (byte) (t1g | (g_line1WithAlpha[a][(argb >> 8) & 255] << 0));
					t0b = (byte) (t0b | (g_line0WithAlpha[a][(argb >> 0) & 255] << 0));
					t1b = (byte) (t1b | (g_line1WithAlpha[a][(argb >> 0) & 255] << 0));
				}
				
				// Every slot is rewritten on each row, so the buffers need no clearing between
				// rows.
				pixelsR0[xx] = t0r;
				pixelsR1[xx] = t1r;
				pixelsG0[xx] = t0g;
				pixelsG1[xx] = t1g;
				pixelsB0[xx] = t0b;
				pixelsB1[xx] = t1b;
				
				++xx;
			}
			
			

			// Sends the upper row's R, G and B planes, then the lower row's, with rgDataRow on B
			// closing each row. An all-white pair sends no data and moves the cursor down two
			// units, two dots at the 300 units per inch from startJob.
			if (iWhiteCheck != 0xffffffff) {
				_pcl.rgDataPlanar(pixelsR0);
				_pcl.rgDataPlanar(pixelsG0);
				_pcl.rgDataRow(pixelsB0);
				
				_pcl.rgDataPlanar(pixelsR1);
				_pcl.rgDataPlanar(pixelsG1);
				_pcl.rgDataRow(pixelsB1);
			} else{
				// white rows, just move down
				_pcl.vcprUnit(2);
			}
		}

		// Closes the raster so a later call can open another with its own size and position.
		_pcl.rgEnd();

		return this;
	}	
	
	/*
	 * (non-Javadoc)
	 * @see com.obmetra.send2printer.printer_renderer.PrinterRendererInterface#addBitmapFullPage(android.graphics.Bitmap)
	 */
	@Override
	public PrinterRendererInterface addBitmapFullPage(Bitmap image) throws PrinterRenderException
	{
		initLookups();	// lazy
		
		// Fixed 2400x3000 dot raster, 8 by 10 inches at 300 dpi. Each axis is scaled separately to
		// fill it, so the aspect ratio is kept only for 4:5 input.
		int destWidth = 2400;
		int destHeight = 3000;
		
		
		
		int inWidth = image.getWidth();
		int inHeight = image.getHeight();

		Log.d(TAG, "in width=" + inWidth
				+ ", height=" + inHeight
				);
		
		boolean bRotate = false;
		if (inHeight < inWidth) {
			// rotate 90 degrees is just like swapping the width/height and remapping, 
			// so let's just pretend input is taller than wide and make the code automatically do it
			bRotate = true;
			inWidth = image.getHeight();
			inHeight = image.getWidth();
		}
		
		
		// align corners
		_pcl.hcpaUnit(0);
		_pcl.vcpaUnit(0);
		
		_pcl.rgResolution(300);
		_pcl.rgWidth(destWidth);
		_pcl.rgHeight(destHeight);
		_pcl.rgSimpleColor(3);
		_pcl.rgStart(1);
		_pcl.rgCompression(0);

		
		// Holds one source row, or in rotated mode one source column, which is inWidth pixels
		// after the swap.
		int buf[] = new int[inWidth];
		// 2400 dots need 300 bytes per plane; 2400 is a multiple of 8, so the x+2, x+4 and x+6
		// checks below always pass.
		byte pixelsR0[] = new byte[(destWidth + 7) / 8];
		byte pixelsR1[] = new byte[pixelsR0.length];
		byte pixelsG0[] = new byte[pixelsR0.length];
		byte pixelsG1[] = new byte[pixelsR0.length];
		byte pixelsB0[] = new byte[pixelsR0.length];
		byte pixelsB1[] = new byte[pixelsR0.length];
		int argb, a;
		
		boolean bHasAlpha = image.hasAlpha();
		
		int yin;
		int xx, yy;
		
		// todo: can optimize throwing out pixels before asking for all of them
		for (int y = 0; y < destHeight; y += 2) {
			
			// Nearest-lower mapping: with inHeight 1500, output row 2 reads input row 1, and the
			// last row y=2998 reads 1499, so yin stays below inHeight.
			yin = (y * inHeight) / destHeight;

			// Rotated input reads a source column instead: with stride 1 and region width 1,
			// buf[k] is the pixel at source row k of column inHeight-1-yin. Output row 0 thus
			// comes from the rightmost column, turning the image 90 degrees counterclockwise.
			if (bRotate) {
				image.getPixels(buf, 0, 1, inHeight-1-yin, 0, 1, inWidth);
			} else {
				image.getPixels(buf, 0, inWidth, 0, yin, inWidth, 1);
			}

			int iWhiteCheck = 0xffffffff;

			
			xx = 0;
			// every other dest column gives 2 bits, so one output byte covers 8 dest columns
			for (int x = 0; x < destWidth; x += 8) {
				
				// yy is the source column (source row when rotated) for output column x, mapped
				// the same nearest-lower way as yin.
				yy = (x * inWidth) / destWidth;	
				argb = buf[yy];
				
				if (bHasAlpha) {
					a = (argb >> 24) & 255;
				} else{
					a = 255;
				}
				
				iWhiteCheck &= argb | 0xff000000;

				byte t0r, t0g, t0b, t1r, t1g, t1b;
				t0r = (byte) (g_line0WithAlpha[a][(argb >> 16) & 255] << 6);
				t1r = (byte) (g_line1WithAlpha[a][(argb >> 16) & 255] << 6);
				t0g = (byte) (g_line0WithAlpha[a][(argb >> 8) & 255] << 6);
				t1g = (byte) (g_line1WithAlpha[a][(argb >> 8) & 255] << 6);
				t0b = (byte) (g_line0WithAlpha[a][(argb >> 0) & 255] << 6);
				t1b = (byte) (g_line1WithAlpha[a][(argb >> 0) & 255] << 6);
				
				if (x + 2 < destWidth) {
					yy = ((x + 2) * inWidth) / destWidth;
					argb = buf[yy];
					
					if (bHasAlpha) {
						a = (argb >> 24) & 255;
					} else{
						a = 255;
					}
					

					iWhiteCheck &= argb | 0xff000000;
					// The compound |= on a byte includes an implicit byte cast, giving the same
					// bits as the explicit cast form in addBitmap.
					t0r |= (byte) (g_line0WithAlpha[a][(argb >> 16) & 255] << 4);
					t1r |= (byte) (g_line1WithAlpha[a][(argb >> 16) & 255] << 4);
					t0g |= (byte) (g_line0WithAlpha[a][(argb >> 8) & 255] << 4);
					t1g |= (byte) (g_line1WithAlpha[a][(argb >> 8) & 255] << 4);
					t0b |= (byte) (g_line0WithAlpha[a][(argb >> 0) & 255] << 4);
					t1b |= (byte) (g_line1WithAlpha[a][(argb >> 0) & 255] << 4);
					
				}

				if (x + 4 < destWidth) {
					yy = ((x + 4) * inWidth) / destWidth;
					argb = buf[yy];
					
					if (bHasAlpha) {
						a = (argb >> 24) & 255;
					} else{
						a = 255;
					}
					

					iWhiteCheck &= argb | 0xff000000;
					t0r |= (byte) (g_line0WithAlpha[a][(argb >> 16) & 255] << 2);
					t1r |= (byte) (g_line1WithAlpha[a][(argb >> 16) & 255] << 2);
					t0g |= (byte) (g_line0WithAlpha[a][(argb >> 8) & 255] << 2);
					t1g |= (byte) (g_line1WithAlpha[a][(argb >> 8) & 255] << 2);
					t0b |= (byte) (g_line0WithAlpha[a][(argb >> 0) & 255] << 2);
					t1b |= (byte) (g_line1WithAlpha[a][(argb >> 0) & 255] << 2);
				}

				if (x + 6 < destWidth) {
					yy = ((x + 6) * inWidth) / destWidth;
					argb = buf[yy];
					
					if (bHasAlpha) {
						a = (argb >> 24) & 255;
					} else{
						a = 255;
					}
					
					iWhiteCheck &= argb | 0xff000000;
					
					t0r |= (byte) (g_line0WithAlpha[a][(argb >> 16) & 255] << 0);
					t1r |= (byte) (g_line1WithAlpha[a][(argb >> 16) & 255] << 0);
					t0g |= (byte) (g_line0WithAlpha[a][(argb >> 8) & 255] << 0);
					t1g |= (byte) (g_line1WithAlpha[a][(argb >> 8) & 255] << 0);
					t0b |= (byte) (g_line0WithAlpha[a][(argb >> 0) & 255] << 0);
					t1b |= (byte) (g_line1WithAlpha[a][(argb >> 0) & 255] << 0);
				}
				
				pixelsR0[xx] = t0r;
				pixelsR1[xx] = t1r;
				pixelsG0[xx] = t0g;
				pixelsG1[xx] = t1g;
				pixelsB0[xx] = t0b;
				pixelsB1[xx] = t1b;
				
				++xx;
			}
			
			

			if (iWhiteCheck != 0xffffffff) {
				_pcl.rgDataPlanar(pixelsR0);
				_pcl.rgDataPlanar(pixelsG0);
				_pcl.rgDataRow(pixelsB0);
				
				_pcl.rgDataPlanar(pixelsR1);
				_pcl.rgDataPlanar(pixelsG1);
				_pcl.rgDataRow(pixelsB1);
			} else{
				// white rows, just move down
				_pcl.vcprUnit(2);
			}
		}

		_pcl.rgEnd();

		return this;
	}	
	
	

	/*
	 * (non-Javadoc)
	 * @see com.obmetra.send2printer.printer_renderer.PrinterRendererInterface#addCopierBitmapFullPage(android.graphics.Bitmap)
	 */
	@Override
	public PrinterRendererInterface addCopierBitmapFullPage(Bitmap image) throws PrinterRenderException
	{
		initLookups();	// lazy
		
		int destWidth = 2400;
		int destHeight = 3000;
		
		// The page is classified once, before the loops; when result.isTextDocument is true, every
		// sample below becomes gray remapped through result.lookup.
		PrinterRenderUtils.CheckTextDocumentResult result = PrinterRenderUtils.isTextDocument(image);
		
		
		int inWidth = image.getWidth();
		int inHeight = image.getHeight();

		Log.d(TAG, "in width=" + inWidth
				+ ", height=" + inHeight
				);
		
		boolean bRotate = false;
		if (inHeight < inWidth) {
			// rotate 90 degrees is just like swapping the width/height and remapping, 
			// so let's just pretend input is taller than wide and make the code automatically do it
			bRotate = true;
			inWidth = image.getHeight();
			inHeight = image.getWidth();
		}
		
		
		// align corners
		_pcl.hcpaUnit(0);
		_pcl.vcpaUnit(0);
		
		_pcl.rgResolution(300);
		_pcl.rgWidth(destWidth);
		_pcl.rgHeight(destHeight);
		_pcl.rgSimpleColor(3);
		_pcl.rgStart(1);
		_pcl.rgCompression(0);

		
		int buf[] = new int[inWidth];
		byte pixelsR0[] = new byte[(destWidth + 7) / 8];
		byte pixelsR1[] = new byte[pixelsR0.length];
		byte pixelsG0[] = new byte[pixelsR0.length];
		byte pixelsG1[] = new byte[pixelsR0.length];
		byte pixelsB0[] = new byte[pixelsR0.length];
		byte pixelsB1[] = new byte[pixelsR0.length];
		int argb, a;
		
		boolean bHasAlpha = image.hasAlpha();
		
		int yin;
		
		// todo: can optimize throwing out pixels before asking for all of them
		for (int y = 0; y < destHeight; y += 2) {
			
			yin = (y * inHeight) / destHeight;

			if (bRotate) {
				image.getPixels(buf, 0, 1, inHeight-1-yin, 0, 1, inWidth);
			} else {
				image.getPixels(buf, 0, inWidth, 0, yin, inWidth, 1);
			}

			int iWhiteCheck = 0xffffffff;

			
			int xx;
			// every other dest column gives 2 bits, so one output byte covers 8 dest columns
			for (int x = 0; x < destWidth; x += 8) {
				
				// x64 is the source index for output column x, mapped as in addBitmapFullPage.
				int x64 = (x * inWidth) / destWidth;	
				argb = buf[x64];
				
				if (bHasAlpha) {
					a = (argb >> 24) & 255;
				} else{
					a = 255;
				}

				int r, g, b;	
				r = (argb >> 16) & 255;
				g = (argb >> 8) & 255;
				b = (argb >> 0) & 255;
				
				if (result.isTextDocument) {
					// Weights 76, 150 and 29 sum to 255, so gray stays in 0..255: r=g=b=200 gives
					// 200, white gives 255. The & 0xff reads the table entry as 0..255, and
					// feeding one value to all three channels gives a neutral dot pattern.
					int gray = (76*r + 150*g + 29*b)/255;
					gray = result.lookup[gray] & 0xff;
					
					// same gray level on all channels
					r = g = b = gray;
					
					// Only the low byte carries gray, so the row counts as white only if every
					// remapped sample is 255, whatever the original colour; alpha still comes from
					// the pixel.
					iWhiteCheck &= gray | 0xffffff00;
				} else {
					iWhiteCheck &= argb | 0xff000000;
				}
				
				byte t0r, t0g, t0b, t1r, t1g, t1b;
				t0r = (byte) (g_line0WithAlpha[a][r] << 6);
				t1r = (byte) (g_line1WithAlpha[a][r] << 6);
				t0g = (byte) (g_line0WithAlpha[a][g] << 6);
				t1g = (byte) (g_line1WithAlpha[a][g] << 6);
				t0b = (byte) (g_line0WithAlpha[a][b] << 6);
				t1b = (byte) (g_line1WithAlpha[a][b] << 6);
				
				if (x + 2 < destWidth) {
					x64 = ((x + 2) * inWidth) / destWidth;
					argb = buf[x64];
					
					if (bHasAlpha) {
						a = (argb >> 24) & 255;
					} else{
						a = 255;
					}
					
					r = (argb >> 16) & 255;
					g = (argb >> 8) & 255;
					b = (argb >> 0) & 255;
					
					if (result.isTextDocument) {
						int gray = (76*r + 150*g + 29*b)/255;
						gray = result.lookup[gray] & 0xff;
						
						// same gray level on all channels
						r = g = b = gray;
						iWhiteCheck &= gray | 0xffffff00;
					} else {
						iWhiteCheck &= argb | 0xff000000;
					}
					
					t0r |= (byte) (g_line0WithAlpha[a][r] << 4);
					t1r |= (byte) (g_line1WithAlpha[a][r] << 4);
					t0g |= (byte) (g_line0WithAlpha[a][g] << 4);
					t1g |= (byte) (g_line1WithAlpha[a][g] << 4);
					t0b |= (byte) (g_line0WithAlpha[a][b] << 4);
					t1b |= (byte) (g_line1WithAlpha[a][b] << 4);
					
				}

				if (x + 4 < destWidth) {
					x64 = ((x + 4) * inWidth) / destWidth;
					argb = buf[x64];
					
					if (bHasAlpha) {
						a = (argb >> 24) & 255;
					} else{
						a = 255;
					}
					
					r = (argb >> 16) & 255;
					g = (argb >> 8) & 255;
					b = (argb >> 0) & 255;

					if (result.isTextDocument) {
						int gray = (76*r + 150*g + 29*b)/255;
						gray = result.lookup[gray] & 0xff;
						
						// same gray level on all channels
						r = g = b = gray;
						iWhiteCheck &= gray | 0xffffff00;
					} else {
						iWhiteCheck &= argb | 0xff000000;
					}

					t0r |= (byte) (g_line0WithAlpha[a][r] << 2);
					t1r |= (byte) (g_line1WithAlpha[a][r] << 2);
					t0g |= (byte) (g_line0WithAlpha[a][g] << 2);
					t1g |= (byte) (g_line1WithAlpha[a][g] << 2);
					t0b |= (byte) (g_line0WithAlpha[a][b] << 2);
					t1b |= (byte) (g_line1WithAlpha[a][b] << 2);
				}

				if (x + 6 < destWidth) {
					x64 = ((x + 6) * inWidth) / destWidth;
					argb = buf[x64];
					
					if (bHasAlpha) {
						a = (argb >> 24) & 255;
					} else{
						a = 255;
					}
					
					r = (argb >> 16) & 255;
					g = (argb >> 8) & 255;
					b = (argb >> 0) & 255;
					
					if (result.isTextDocument) {
						int gray = (76*r + 150*g + 29*b)/255;
						gray = result.lookup[gray] & 0xff;
						
						// same gray level on all channels
						r = g = b = gray;
						iWhiteCheck &= gray | 0xffffff00;
					} else {
						iWhiteCheck &= argb | 0xff000000;
					}

					t0r |= (byte) (g_line0WithAlpha[a][r] << 0);
					t1r |= (byte) (g_line1WithAlpha[a][r] << 0);
					t0g |= (byte) (g_line0WithAlpha[a][g] << 0);
					t1g |= (byte) (g_line1WithAlpha[a][g] << 0);
					t0b |= (byte) (g_line0WithAlpha[a][b] << 0);
					t1b |= (byte) (g_line1WithAlpha[a][b] << 0);
				}
				
				// The byte index is derived from x directly, equal to the running counter used in
				// the other two methods.
				xx = x / 8;
				pixelsR0[xx] = t0r;
				pixelsR1[xx] = t1r;
				pixelsG0[xx] = t0g;
				pixelsG1[xx] = t1g;
				pixelsB0[xx] = t0b;
				pixelsB1[xx] = t1b;
			}
			
			
			if (iWhiteCheck != 0xffffffff) {
				_pcl.rgDataPlanar(pixelsR0);
				_pcl.rgDataPlanar(pixelsG0);
				_pcl.rgDataRow(pixelsB0);
				
				_pcl.rgDataPlanar(pixelsR1);
				_pcl.rgDataPlanar(pixelsG1);
				_pcl.rgDataRow(pixelsB1);
			} else{
				// white rows, just move down
				_pcl.vcprUnit(2);
			}
		}

		_pcl.rgEnd();

		return this;
	}	
	
	
}
