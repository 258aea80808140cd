/*
 * Turns Android bitmaps into black-and-white raster data through the inherited _pcl object;
 * startJob and endJob wrap a job in resets. Each sampled pixel is reduced to a gray level, looked
 * up with its alpha in two shared static tables, and written as a 2x2 dot cell, so each handled
 * source row yields two raster rows. addBitmap places the image at about one dot per source pixel.
 * The two full-page methods scale onto a fixed 2400 by 3000 dot raster and give wider-than-tall
 * images a quarter turn. The copier variant can remap gray levels first, and every render method
 * calls initLookups before reading the tables.
 */
package com.obmetra.send2printer.printer_renderer.pjl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.send2printer.printer_renderer.PrinterRenderException;
import com.obmetra.send2printer.printer_renderer.PrinterRenderUtils;
import com.obmetra.send2printer.printer_renderer.PrinterRendererInterface;

import java.io.OutputStream;

public class GenericBwLaserjetPcl5RendererImpl extends GenericColorLaserjetPcl5RendererImpl {
	public final static String TAG = GenericBwLaserjetPcl5RendererImpl.class.getSimpleName();
	public GenericBwLaserjetPcl5RendererImpl(OutputStream os) throws PrinterRenderException {
		super(os);
	}

	/**
	 * The job opens with the reset and then passes 300 to unitOfMeasurement, the same value each
	 * add method gives rgResolution.
	 */
	@Override
	public void startJob() throws Exception {
		_pcl.initialReset();
        _pcl.unitOfMeasurement(300);
	}

	/**
	 * Only a reset is sent here; each add method has already closed its own raster block with
	 * rgEnd.
	 */
	@Override
	public void endJob() throws Exception {
		_pcl.finalReset();
	}

    /*
     * lookup tables for dithering, indexed by [alpha][gray]
     *
     * each source pixel becomes a 2x2 dot cell:
     *   line0 lookup - the 2 dots of the first raster row
     *   line1 lookup - the 2 dots of the second raster row
     * a set bit marks a dot; transparent pixels are blended toward white.
     */

    static byte g_line0WithAlpha[][] = null;
    /**
     * Both tables are null until the first initLookups call, then hold 256 by 256 entries each,
     * shared by every instance.
     */
    static byte g_line1WithAlpha[][] = null;

    /**
     * Builds both tables on the first call only; later calls find g_line0WithAlpha set and return
     * at once. Each entry is a 2-bit pattern, and the pair gives 0 to 4 dots per cell as the
     * blended value darkens.
     */
    static void initLookups() {
	    if (g_line0WithAlpha == null) {
	      g_line0WithAlpha = new byte[256][256];
	      g_line1WithAlpha = new byte[256][256];
	      for (int gIdx=0;gIdx<256;gIdx++) {
	          for (int aIdx=0;aIdx<256;aIdx++) {
	              // Blends gray g over white by alpha a: a*g/255 plus the uncovered share 255 - a.
	              // Because a*g/255 is at most a, the sum never exceeds 255 and the mask leaves it
	              // unchanged. Example: a=255, g=100 gives 100; a=128, g=0 gives 127; a=0 gives
	              // 255 for any gray.
	              int w = ((aIdx * gIdx) / 255) + (255 - aIdx) & 0xff;
	              // Cut points at 48, 100, 152 and 204 give five levels; a value exactly on a cut
	              // point takes the darker level, so w=100 still gets three dots.
	              if (w<=48) {
	                  // black
	                  g_line0WithAlpha[aIdx][gIdx] = 0b11;
	                  g_line1WithAlpha[aIdx][gIdx] = 0b11;
	              }
	              else if (w<=100) {
	                  // dark gray
	                  g_line0WithAlpha[aIdx][gIdx] = 0b11;
	                  g_line1WithAlpha[aIdx][gIdx] = 0b01;
	              }
	              else if (w<=152) {
	                  // light gray
	                  g_line0WithAlpha[aIdx][gIdx] = 0b10;
	                  g_line1WithAlpha[aIdx][gIdx] = 0b01;
	              }
	              else if (w<=204) {
	                  // very light gray
	                  g_line0WithAlpha[aIdx][gIdx] = 0b10;
	                  g_line1WithAlpha[aIdx][gIdx] = 0b00;
	              }
	              else {
	                  // white
	                  g_line0WithAlpha[aIdx][gIdx] = 0b00;
	                  g_line1WithAlpha[aIdx][gIdx] = 0b00;
	              }
	          }
	      }
    }
  }

    @Override
    public PrinterRendererInterface addBitmap(Bitmap image, int posX, int posY) throws PrinterRenderException {

        // Must run before the table reads below, since the tables stay null until it builds them.
        initLookups();  // initialize the lookup tables

        // position if given
 	    if (posX >= 0) {
	        // A negative posX or posY skips the absolute move on that axis, leaving the cursor
	        // where it is along it.
	        _pcl.hcpaUnit(posX);
	    }
	    if (posY >= 0) {
	        _pcl.vcpaUnit(posY);
	    }

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        _pcl.rgResolution(300);
        // Width and height are rounded up to even, since rows come in pairs and cells are two dots
        // wide. Example: a 5-row image reads rows 0, 2 and 4 and emits 6 raster rows, matching
        // (5+1) & ~1 = 6; width 11 fills 12 dots and is declared as 12.
        _pcl.rgWidth((imageWidth+1) & (~1));
        _pcl.rgHeight((imageHeight+1) & (~1));
        _pcl.rgSimpleColor(0x1);
        _pcl.rgStart(0x1);
        _pcl.rgCompression(0x0);

        // buf holds one source row; col0 and col1 hold the two raster rows made from it at one bit
        // per dot, so width 10 needs (10+7)/8 = 2 bytes.
        int buf[] = new int[imageWidth];
        byte col0[], col1[];

        col0 = new byte[(imageWidth + 7) / 8];
        col1 = new byte[col0.length];
        int c0, c1, c2, c3, idx;
        // Without an alpha channel every pixel is looked up at alpha 255, where the blended value
        // equals the gray level.
        boolean bHasAlpha = image.hasAlpha();
        int iWhiteCheck;

        // Only even source rows are read, each becoming two raster rows, so odd rows never
        // contribute.
        for (int iPixelRowIdx=0;iPixelRowIdx<imageHeight;iPixelRowIdx+=2) {
            image.getPixels(buf, 0, imageWidth, 0, iPixelRowIdx, imageWidth, 1);

            int pixel, iAIdx;
            byte r0,r1;

            idx = 0;
            iWhiteCheck = -1;   // starts out white

            // every other source pixel becomes a 2x2 dot cell, four cells per byte
            for (int p=0;p<imageWidth;p+=8) {
                pixel = buf[p];
                iAIdx = bHasAlpha ? ((pixel>>24) &0xff) : 0xff;
                // iWhiteCheck stays 0xffffffff only while every sampled pixel has red, green and
                // blue all 255; the alpha byte is forced on, so transparency alone neither clears
                // nor keeps it.
                iWhiteCheck &= 0xff000000 | pixel;

                // Gray is (76 r + 150 g + 29 b) / 255; the weights sum to 255, so the result runs
                // 0 to 255 and indexes the tables directly, e.g. r=g=b=128 gives 128.
                c0 = ((pixel >> 16) & 0xff) * 76;
                c0 += ((pixel>>8) & 0xff) * 150;
                c0 = ((c0 + (pixel&0xff)*29)) / 255;

                // 256x256 lookup by alpha and gray
                r0 = (byte) (g_line0WithAlpha[iAIdx][c0] << 6);
                r1 = (byte) (g_line1WithAlpha[iAIdx][c0] << 6);

                // The first cell went into bits 7-6; pixels p+2, p+4 and p+6 fill bits 5-4, 3-2
                // and 1-0, so one byte covers eight source pixels. A cell past the row end is
                // skipped and its bits stay 0.
                if ((p+2) < imageWidth) {
                    pixel = buf[p+2];
                    iAIdx = bHasAlpha ? ((pixel>>24) &0xff) : 0xff;
                    iWhiteCheck &= 0xff000000 | pixel;

                    c1 = ((pixel >> 16) & 0xff) * 76;
                    c1 += ((pixel>>8) & 0xff) * 150;
                    c1 = ((c1 + (pixel&0xff)*29)) / 255;

                    r0 |= g_line0WithAlpha[iAIdx][c1] << 4;
                    r1 |= g_line1WithAlpha[iAIdx][c1] << 4;
                }
                if ((p+4) < imageWidth) {
                    pixel = buf[p+4];
                    iAIdx = bHasAlpha ? ((pixel>>24) &0xff) : 0xff;
                    iWhiteCheck &= 0xff000000 | pixel;

                    c2 = ((pixel >> 16) & 0xff) * 76;
                    c2 += ((pixel>>8) & 0xff) * 150;
                    c2 = ((c2 + (pixel&0xff)*29)) / 255;

                    r0 = (byte)(r0 | g_line0WithAlpha[iAIdx][c2] << 2);
                    r1 = (byte)(r1 | g_line1WithAlpha[iAIdx][c2] << 2);
                }
                if ((p+6) < imageWidth) {
                    pixel = buf[p+6];
                    iAIdx = bHasAlpha ? ((pixel>>24) &0xff) : 0xff;
                    iWhiteCheck &= 0xff000000 | pixel;

                    c3 = ((pixel >> 16) & 0xff) * 76;
                    c3 += ((pixel>>8) & 0xff) * 150;
                    c3 = ((c3 + (pixel&0xff)*29)) / 255;

                    r0 = (byte)(r0 | g_line0WithAlpha[iAIdx][c3]);
                    r1 = (byte)(r1 | g_line1WithAlpha[iAIdx][c3]);
                }
                // Every index of col0 and col1 is rewritten on each row, so nothing carries over
                // from the previous row.
                col0[idx] = r0;
                col1[idx] = r1;
                idx += 1;
            }

            // Both raster rows of a pair are sent or skipped together, because the white check
            // covers the single source row they both come from.
            if (iWhiteCheck != 0xffffffff) {
                _pcl.rgDataRow(col0);
                _pcl.rgDataRow(col1);
            }
            else {
                // blank rows: just move down two rows
                _pcl.vcprUnit(2);
            }
        }

        //  end the raster data block
        _pcl.rgEnd();

        // return self for chaining
        return this;
    }

    /**
     * Add the bitmap image full page.
     */
    @Override
    public PrinterRendererInterface addBitmapFullPage(Bitmap image) throws PrinterRenderException {

        initLookups();  // initialize the lookup tables

        boolean bRotate = false;

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        Log.d(TAG, "in width="+imageWidth+", height="+imageHeight);

        // bRotate is set for a wider-than-tall bitmap, and width and height are swapped so the
        // rest of the method works in the turned frame.
        if (imageHeight < imageWidth) {
            bRotate = true;
            imageWidth = image.getHeight();
            imageHeight = image.getWidth();
        }

        // full page
 	    _pcl.hcpaUnit(0);
	    _pcl.vcpaUnit(0);

        _pcl.rgResolution(300);
        // The raster is always 2400 dots by 3000 rows whatever the bitmap size, so each axis is
        // stretched or squeezed on its own to fill it.
        _pcl.rgWidth(2400);
        _pcl.rgHeight(3000);
        _pcl.rgSimpleColor(0x1);
        _pcl.rgStart(0x1);
        _pcl.rgCompression(0x0);

        int buf[] = new int[imageWidth];
        byte col0[], col1[];

        // 300 bytes is 2400 dots at one bit each; the column loop steps 8 dots per byte and fills
        // exactly 300 entries.
        col0 = new byte[300];
        col1 = new byte[col0.length];
        int c0, c1, c2, c3, idx;
        boolean bHasAlpha = image.hasAlpha();
        int iWhiteCheck;

        int iPixelRowIdx;
        for (int outRow=0;outRow<3000;outRow+=2) {
            // Maps output row to source row by proportion, rounding down. Example: imageHeight
            // 1500 gives source row 1 for outRow 2 and 1499 for outRow 2998, so the index stays
            // below imageHeight.
            iPixelRowIdx = (outRow * imageHeight) / 3000;

            // For a turned image, each output row reads one source column: x counts in from the
            // right edge, and stride 1 with width 1 fills buf with that column from top to bottom.
            // The source top-right corner thus lands at the output top-left, a counterclockwise
            // quarter turn.
            if (bRotate) {
                // iPixelRowIdx needs inversion for rotation
                image.getPixels(buf, 0, 1, imageHeight - 1 - iPixelRowIdx, 0, 1, imageWidth);
            }
            else {
                image.getPixels(buf, 0, imageWidth, 0, iPixelRowIdx, imageWidth, 1);
            }

            int pixel, iAIdx;
            byte r0,r1;

            idx = 0;
            iWhiteCheck = -1;   // starts out white

            // each sample becomes a 2x2 dot cell, four cells per byte
            for (int outCol=0;outCol<2400;outCol+=8) {
                // Output column maps to a source pixel by the same rounding down; the largest
                // column used is 2398, so iPxIdx stays below imageWidth.
                int iPxIdx = (outCol * imageWidth) / 2400;

                pixel = buf[iPxIdx];
                iAIdx = bHasAlpha ? ((pixel>>24) &0xff) : 0xff;
                iWhiteCheck &= 0xff000000 | pixel;

                c0 = ((pixel >> 16) & 0xff) * 76;
                c0 += ((pixel>>8) & 0xff) * 150;
                c0 = ((c0 + (pixel&0xff)*29)) / 255;

                // 256x256 lookup by alpha and gray
                r0 = (byte) (g_line0WithAlpha[iAIdx][c0] << 6);
                r1 = (byte) (g_line1WithAlpha[iAIdx][c0] << 6);

                if ((outCol+2) < 2400) {
                    iPxIdx = ((outCol+2) * imageWidth) / 2400;
                    pixel = buf[iPxIdx];
                    iAIdx = bHasAlpha ? ((pixel>>24) &0xff) : 0xff;
                    iWhiteCheck &= 0xff000000 | pixel;

                    c1 = ((pixel >> 16) & 0xff) * 76;
                    c1 += ((pixel>>8) & 0xff) * 150;
                    c1 = ((c1 + (pixel&0xff)*29)) / 255;

                    r0 |= g_line0WithAlpha[iAIdx][c1] << 4;
                    r1 |= g_line1WithAlpha[iAIdx][c1] << 4;
                }
                if ((outCol+4) < 2400) {
                    iPxIdx = ((outCol+4) * imageWidth) / 2400;
                    pixel = buf[iPxIdx];
                    iAIdx = bHasAlpha ? ((pixel>>24) &0xff) : 0xff;
                    iWhiteCheck &= 0xff000000 | pixel;

                    c2 = ((pixel >> 16) & 0xff) * 76;
                    c2 += ((pixel>>8) & 0xff) * 150;
                    c2 = ((c2 + (pixel&0xff)*29)) / 255;

                    r0 = (byte)(r0 | g_line0WithAlpha[iAIdx][c2] << 2);
                    r1 = (byte)(r1 | g_line1WithAlpha[iAIdx][c2] << 2);
                }
                if ((outCol+6) < 2400) {
                    iPxIdx = ((outCol+6) * imageWidth) / 2400;
                    pixel = buf[iPxIdx];
                    iAIdx = bHasAlpha ? ((pixel>>24) &0xff) : 0xff;
                    iWhiteCheck &= 0xff000000 | pixel;

                    c3 = ((pixel >> 16) & 0xff) * 76;
                    c3 += ((pixel>>8) & 0xff) * 150;
                    c3 = ((c3 + (pixel&0xff)*29)) / 255;

                    r0 = (byte)(r0 | g_line0WithAlpha[iAIdx][c3]);
                    r1 = (byte)(r1 | g_line1WithAlpha[iAIdx][c3]);
                }
                col0[idx] = r0;
                col1[idx] = r1;
                idx += 1;
            }

            if (iWhiteCheck != 0xffffffff) {
                _pcl.rgDataRow(col0);
                _pcl.rgDataRow(col1);
            }
            else {
                // blank rows: just move down two rows
                _pcl.vcprUnit(2);
            }
        }

        //  end the raster data block
        _pcl.rgEnd();

        // return self for chaining
        return this;
    }

    /**
     * Add the bitmap image full page.
     */
    @Override
    public PrinterRendererInterface addCopierBitmapFullPage(Bitmap image) throws PrinterRenderException {

        initLookups();  // initialize the lookup tables

        // imageStats is worked out once per call; when isTextDocument is set, each gray level is
        // replaced through imageStats.lookup before the dot tables are read.
        PrinterRenderUtils.CheckTextDocumentResult imageStats = PrinterRenderUtils.isTextDocument(image);
        boolean bRotate = false;

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        Log.d(TAG, "in width="+imageWidth+", height="+imageHeight);

        if (imageHeight < imageWidth) {
            bRotate = true;
            imageWidth = image.getHeight();
            imageHeight = image.getWidth();
        }

        // full page
 	    _pcl.hcpaUnit(0);
	    _pcl.vcpaUnit(0);

        _pcl.rgResolution(300);
        _pcl.rgWidth(2400);
        _pcl.rgHeight(3000);
        _pcl.rgSimpleColor(0x1);
        _pcl.rgStart(0x1);
        _pcl.rgCompression(0x0);

        int buf[] = new int[imageWidth];
        byte col0[], col1[];

        col0 = new byte[300];
        col1 = new byte[col0.length];
        int c0, c1, c2, c3, idx;
        boolean bHasAlpha = image.hasAlpha();
        int iWhiteCheck;

        int iPixelRowIdx;
        for (int outRow=0;outRow<3000;outRow+=2) {
            iPixelRowIdx = (outRow * imageHeight) / 3000;

            if (bRotate) {
                // iPixelRowIdx needs inversion for rotation
                image.getPixels(buf, 0, 1, imageHeight - 1 - iPixelRowIdx, 0, 1, imageWidth);
            }
            else {
                image.getPixels(buf, 0, imageWidth, 0, iPixelRowIdx, imageWidth, 1);
            }

            int pixel, iAIdx;
            byte r0,r1,gray;

            idx = 0;
            iWhiteCheck = -1;   // starts out white

            // each sample becomes a 2x2 dot cell, four cells per byte
            for (int outCol=0;outCol<2400;outCol+=8) {
                int iPxIdx = (outCol * imageWidth) / 2400;

                pixel = buf[iPxIdx];
                iAIdx = bHasAlpha ? ((pixel>>24) &0xff) : 0xff;

                c0 = ((pixel >> 16) & 0xff) * 76;
                c0 += ((pixel>>8) & 0xff) * 150;
                c0 = ((c0 + (pixel&0xff)*29)) / 255;

                // text documents get their gray levels remapped
                if (imageStats.isTextDocument) {
                    // The remapped level is a signed byte; OR-ing it into 0xffffff00 sign-extends
                    // it, yet the low byte still equals the level, so iWhiteCheck stays all ones
                    // only if every mapped level is 255. Masking with 0xff turns it back into an
                    // index, e.g. byte -1 becomes 255.
                    gray = imageStats.lookup[c0];
                    iWhiteCheck &= 0xffffff00 | gray;
                    c0 = gray & 0xff;
                } else {
                    // Images not judged text keep the plain color check used by the other methods.
                    iWhiteCheck &= 0xff000000 | pixel;
                }
                
                // 256x256 lookup by alpha and gray
                r0 = (byte) (g_line0WithAlpha[iAIdx][c0] << 6);
                r1 = (byte) (g_line1WithAlpha[iAIdx][c0] << 6);

                if ((outCol+2) < 2400) {
                    iPxIdx = ((outCol+2) * imageWidth) / 2400;
                    pixel = buf[iPxIdx];
                    iAIdx = bHasAlpha ? ((pixel>>24) &0xff) : 0xff;

                    c1 = ((pixel >> 16) & 0xff) * 76;
                    c1 += ((pixel>>8) & 0xff) * 150;
                    c1 = ((c1 + (pixel&0xff)*29)) / 255;
    
                    if (imageStats.isTextDocument) {
                        gray = imageStats.lookup[c1];
                        iWhiteCheck &= 0xffffff00 | gray;
                        c1 = gray & 0xff;
                    } else {
                        iWhiteCheck &= 0xff000000 | pixel;
                    }
                    
                    r0 |= g_line0WithAlpha[iAIdx][c1] << 4;
                    r1 |= g_line1WithAlpha[iAIdx][c1] << 4;
                }
                if ((outCol+4) < 2400) {
                    iPxIdx = ((outCol+4) * imageWidth) / 2400;
                    pixel = buf[iPxIdx];
                    iAIdx = bHasAlpha ? ((pixel>>24) &0xff) : 0xff;

                    c2 = ((pixel >> 16) & 0xff) * 76;
                    c2 += ((pixel>>8) & 0xff) * 150;
                    c2 = ((c2 + (pixel&0xff)*29)) / 255;

                    if (imageStats.isTextDocument) {
                        gray = imageStats.lookup[c2];
                        iWhiteCheck &= 0xffffff00 | gray;
                        c2 = gray & 0xff;
                    } else {
                        iWhiteCheck &= 0xff000000 | pixel;
                    }

                    r0 = (byte)(r0 | g_line0WithAlpha[iAIdx][c2] << 2);
                    r1 = (byte)(r1 | g_line1WithAlpha[iAIdx][c2] << 2);
                }
                if ((outCol+6) < 2400) {
                    iPxIdx = ((outCol+6) * imageWidth) / 2400;
                    pixel = buf[iPxIdx];
                    iAIdx = bHasAlpha ? ((pixel>>24) &0xff) : 0xff;

                    c3 = ((pixel >> 16) & 0xff) * 76;
                    c3 += ((pixel>>8) & 0xff) * 150;
                    c3 = ((c3 + (pixel&0xff)*29)) / 255;

                    if (imageStats.isTextDocument) {
                        gray = imageStats.lookup[c3];
                        iWhiteCheck &= 0xffffff00 | gray;
                        c3 = gray & 0xff;
                    } else {
                        iWhiteCheck &= 0xff000000 | pixel;
                    }

                    r0 = (byte)(r0 | g_line0WithAlpha[iAIdx][c3]);
                    r1 = (byte)(r1 | g_line1WithAlpha[iAIdx][c3]);
                }
                col0[idx] = r0;
                col1[idx] = r1;
                idx += 1;
            }

            // For text documents this test sees the remapped levels, so pixels mapped to 255 count
            // as white even when their color was not.
            if (iWhiteCheck != 0xffffffff) {
                _pcl.rgDataRow(col0);
                _pcl.rgDataRow(col1);
            }
            else {
                // blank rows: just move down two rows
                _pcl.vcprUnit(2);
            }
        }

        //  end the raster data block
        _pcl.rgEnd();

        // return self for chaining
        return this;
    }
}
