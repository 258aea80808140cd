/*
 * Turns buffered text and Android bitmaps into a monochrome QPDL print stream written through the
 * inherited _pcl writer. startJob sends the PJL preamble and endJob sends the end marker and UEL,
 * so page output belongs between those two calls. Each page method writes a page header and reads
 * pixels row by row. It converts each pixel to gray and maps it through the static lookup tables
 * into two 2-bit-per-sample rows. It collects 128 rows into a band, transposes the band into
 * columns and sends it with a header and checksum, then writes the page trailer. Text from print
 * and println is held in _textBuf and is drawn only by endJob, band by band, onto a small strip
 * bitmap.
 */
package com.obmetra.send2printer.printer_renderer.pjl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import com.obmetra.send2printer.printer_renderer.PrinterRenderException;
import com.obmetra.send2printer.printer_renderer.PrinterRenderUtils;
import com.obmetra.send2printer.printer_renderer.PrinterRendererInterface;
import com.obmetra.send2printer.printer_renderer.pjl.codes.Pcl5Generic;

import java.io.OutputStream;

public class SamsungBwQpdlRendererImpl extends AbstractGenericPclRenderer {

	/**
	 * Log tag used by the full-page methods to report the incoming bitmap size.
	 */
	public static final String TAG = SamsungBwQpdlRendererImpl.class.getSimpleName();
	/**
	 * Holds all text from print and println until endJob renders it; while it is non-empty,
	 * addBitmap writes nothing.
	 */
	StringBuilder _textBuf = new StringBuilder();
    
    public SamsungBwQpdlRendererImpl(OutputStream os) throws PrinterRenderException {
    	super (os);
	}

	@Override
	public void startJob() throws Exception {
    	_pcl.write(Pcl5Generic.blank);
    	_pcl.write(Pcl5Generic.blank);
    	_pcl.write(Pcl5Generic.blank);
    	_pcl.write(Pcl5Generic.blank);
		// The PJL settings come after reset and UEL, and the flush pushes the whole preamble out
		// before any page bytes.
		_pcl.printerReset();
		_pcl.uel();
		_pcl.pjl("SET COLORMODE=MONO");
		_pcl.pjlLanguage("QPDL");
		_pcl.flush();
	}

	@Override
	public void endJob() throws Exception {
		// Buffered text becomes its own page before the end-of-job bytes; clearing the buffer
		// keeps a second endJob from printing it again.
		if (_textBuf.length() > 0) {
			printTextFullPath(_textBuf.toString());
			_textBuf.setLength(0);
		}
		_pcl.write(9); // end of job
    	_pcl.uel();
    	_pcl.flush();
	}

	@Override
	public PrinterRendererInterface print(String strText) throws PrinterRenderException {
		// Only appends; nothing reaches the stream until endJob.
		_textBuf.append(strText);
		return this;
	}

	
	@Override
	public PrinterRendererInterface println(String strText) throws PrinterRenderException {
		// printTextFullPath splits on CR and LF separately, so each CRLF yields an extra empty
		// entry, and consecutive println lines land two 15-pixel slots apart.
		_textBuf.append(strText).append("\r\n");
		return this;
	}

	@Override
	public PrinterRendererInterface println() throws PrinterRenderException {
		_textBuf.append("\r\n");
		return this;
	}
	
	/**
	 * Indexed [alpha][gray]; each holds a 2-bit code for the first or second of the two band rows
	 * produced per sampled image row, and 0 is the white code.
	 */
	static byte g_line0WithAlpha[][];
	static byte g_line1WithAlpha[][];

	static void initLookups() {
		if (g_line0WithAlpha != null)
			return;
		
		// The check and the allocation are not guarded by a lock, and later calls reuse the tables
		// built here.
		g_line0WithAlpha = new byte [256][256];
		g_line1WithAlpha = new byte [256][256];
		
		for (int alpha = 0; alpha < 256; alpha ++) {
			for (int g = 0; g < 256; g ++) {
				// Composites the gray over white by alpha; for example g 100 and alpha 128 give 50
				// + 127 = 177, which falls in the 153..204 range and yields codes 2 and 0, while
				// alpha 0 always gives 255 and white.
				int v = ((g * alpha / 255) + (255 - alpha)) & 0xFF;
				// Darker values set more bits across the pair: 3 and 3 up to 48, down to 0 and 0
				// above 204.
				if (v <= 48) {
					g_line0WithAlpha[alpha][g] = 3;
					g_line1WithAlpha[alpha][g] = 3;
				}
				else if (v <= 100) {
					g_line0WithAlpha[alpha][g] = 3;
					g_line1WithAlpha[alpha][g] = 1;
				}
				else if (v <= 152) {
					g_line0WithAlpha[alpha][g] = 2;
					g_line1WithAlpha[alpha][g] = 1;
				}
				else if (v <= 204) {
					g_line0WithAlpha[alpha][g] = 2;
					g_line1WithAlpha[alpha][g] = 0;
				}
				else {
					g_line0WithAlpha[alpha][g] = 0;
					g_line1WithAlpha[alpha][g] = 0;
				}
			}
		}
	}

	/**
	 * The fixed header must precede the first sendBand of a page; the shorts go out big-endian
	 * through writeShortBe.
	 */
	void qpdlStartPage() throws PrinterRenderException {
	
		// just hard code the page header bytes
		_pcl.write(0);
		_pcl.write(6);
		_pcl.write("\0" + (char)1);
		_pcl.write(0);
		_pcl.writeShortBe(2550);
		_pcl.writeShortBe(3300);
		_pcl.write(1);
		_pcl.write(0);
		_pcl.write("\0\0");
		_pcl.write(0);
		_pcl.write(2);
		_pcl.write(1);
		_pcl.write(6);
	}
	
	/**
	 * Closes a page opened by qpdlStartPage, after its last band.
	 */
	void qpdlEndPage() throws PrinterRenderException {
		_pcl.write(1);	
		_pcl.write("\0"+(char)1);
	}

	/**
	 * Transposes the band so that each byte column's 128 rows go out together. The checksum adds
	 * the bytes as unsigned values.
	 */
	int rotateBand(byte[] bandBuf, byte[] bandBufRotated, int iLineBytes) {
		int iBandChecksum = 0;
		int xDest = 0;
		// With iLineBytes 600, the byte at row y and column x (index y*600+x) lands at x*128+y, so
		// each column's 128 bytes go out together.
		for (int x = 0; x < iLineBytes; x++) { // first byte is even rows
			int xSrc = x;
			// Always reads 128 rows, so callers must fill or zero every row of the band first.
			for (int y = 0; y < 128; y ++) {
				int b = bandBuf[xSrc];
				bandBufRotated[xDest++] = (byte)b;
				iBandChecksum += b & 0xFF;
				xSrc += iLineBytes;
			}
		}
		return iBandChecksum;
	}

	void sendBand(int iBandIndex, int iBandWidth, int iBandHeight, byte[] bandBuf, int iBandChecksum, byte[] tempBuf) throws PrinterRenderException {
		
		int xDest = 0;
		// tempBuf must hold at least 136 bytes; callers pass the unrotated band, whose contents
		// already live in the rotated copy.
		tempBuf[xDest++] = (byte)0xef; 
		tempBuf[xDest++] = (byte)0xcd; 
		tempBuf[xDest++] = (byte)0xab; 

		tempBuf[xDest++] = (byte)0x09; 
		tempBuf[xDest++] = (byte)0x40; 
		tempBuf[xDest++] = (byte)0; 
		tempBuf[xDest++] = (byte)0; 
		tempBuf[xDest++] = (byte)0; 
		
		// The checksum covers header, table, data and marker bytes, but not the frame fields
		// written directly before the header.
		iBandChecksum += 0xef + 0xcd + 0xab + 0x09 + 0x40 + 0+ 0+ 0;
		
		// hard coded weird table in header
	
		for (int b = 1; b <= 64; b++) {
			tempBuf[xDest++] = (byte) b;
			tempBuf[xDest++] = (byte) 0;
			iBandChecksum += b;
		}

		// The band length is iLineBytes*128, always a multiple of 64; at 76800 bytes there are
		// 1200 chunks and so 1199 marker bytes.
		int iUncompressLengthBytes = bandBuf.length / 128 *2  -1;
		
		// For a 76800-byte band this is 136 + 76800 + 1199 + 4 = 78139.
		int iDataLen =
				xDest // header buf
				+ bandBuf.length // the rotated band buf
				+ iUncompressLengthBytes // one 63 marker byte before each 64-byte chunk after the first
				+ 4; // trailing checksum len
		
		// Each 63 marker byte also counts toward the checksum.
		int iEndChecksum = iBandChecksum + 63 * iUncompressLengthBytes;
		
		_pcl.write(0x0c);
		_pcl.write(iBandIndex);
		_pcl.writeShortBe(iBandWidth);
		_pcl.writeShortBe(iBandHeight);
		_pcl.write(0x11 );
		_pcl.writeIntBe(iDataLen);
		_pcl.write(tempBuf, 0, xDest);
		// The first chunk goes out without a marker; each later chunk gets one.
		_pcl.write(bandBuf, 0, 64);
		 
		for (int x = 64; x < bandBuf.length; x+= 64) {
			_pcl.write(63);
			_pcl.write(bandBuf, x, 64);
		}
		_pcl.writeIntBe(iEndChecksum);
	}

	
	
	// //////////////////////////////////////////////////////////////////////////////
	@Override
	public PrinterRendererInterface addBitmap(Bitmap image, int posX, int posY) throws PrinterRenderException {

		// When text is buffered, the bitmap is dropped without writing anything, not even a page
		// header.
		if (_textBuf.length() > 0)
			return this;
		
		initLookups();

		qpdlStartPage();

		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		// Each byte packs four samples taken at every second pixel, so it spans 8 image pixels; a
		// width of 1000 gives 125 bytes.
		int iLineBytes = (imageWidth+7)/8;
		byte[] band = new byte[iLineBytes * 128];

		// band is rotated into columns before sending
		byte[] tmp = new byte[iLineBytes * 128];
		  
		int iBandCurIndex = 0;
		int iBandCurBandIndex = 0;

		int[] buf = new int[imageWidth];
		  
		boolean bHasAlpha = image.hasAlpha();
		
		// Only even image rows are read; each adds two band rows, a line0 row and a line1 row, so
		// band rows track the image height.
		for (int y = 0; y < imageHeight; y += 2) {
			image.getPixels(buf, 0, imageWidth, 0, y, imageWidth, 1);

			// The line0 byte goes in the current band row and the line1 byte in the row just after
			// it.
			int iBandiXLow = iBandCurBandIndex * iLineBytes;
			int iBandiXHigh = iBandiXLow + iLineBytes;
			
			for (int x = 0; x < imageWidth;) {
				byte low = 0, high = 0;
				
				int c = buf[x];
				// c >> 24 sign-extends alpha of 128 and above, which is why each lookup masks it
				// with 0xFF; without alpha the pixel counts as opaque.
				int alpha = bHasAlpha ? c >> 24 : 255;
				c >>= 16;
				// The weights 76+150+29 sum to 255, so the division keeps gray in 0..255, with
				// white giving 255.
				c = (c & 0xFF) * 76;
				c += ((buf[x] >> 8) & 0xFF) * 150;
				c += (buf[x] & 0xFF) * 29;
				c /= 255;
				
				// The first sample takes the top two bits and later ones shift by 4, 2 and 0;
				// samples past the image edge leave 0 bits, the white code.
				low = (byte) (g_line0WithAlpha[alpha & 0xFF][c] << 6);
				high = (byte) (g_line1WithAlpha[alpha & 0xFF][c] << 6);
				x +=2;
				
				if (x < imageWidth) {
					c = buf[x];
					alpha = bHasAlpha ? c >> 24 : 255;
					c >>= 16;
					c = (c & 0xFF) * 76;
					c += ((buf[x] >> 8) & 0xFF) * 150;
					c += (buf[x] & 0xFF) * 29;
					c /= 255;
					low |= (byte) (g_line0WithAlpha[alpha & 0xFF][c] << 4);
					high |= (byte) (g_line1WithAlpha[alpha & 0xFF][c] << 4);
				}
				x +=2;
				
				if (x < imageWidth) {
					c = buf[x];
					alpha = bHasAlpha ? c >> 24 : 255;
					c >>= 16;
					c = (c & 0xFF) * 76;
					c += ((buf[x] >> 8) & 0xFF) * 150;
					c += (buf[x] & 0xFF) * 29;
					c /= 255;

					low |= (byte) (g_line0WithAlpha[alpha & 0xFF][c] << 2);
					high |= (byte) (g_line1WithAlpha[alpha & 0xFF][c] << 2);
				}
				x +=2;

				if (x < imageWidth) {
					c = buf[x];
					alpha = bHasAlpha ? c >> 24 : 255;
					c >>= 16;
					c = (c & 0xFF) * 76;
					c += ((buf[x] >> 8) & 0xFF) * 150;
					c += (buf[x] & 0xFF) * 29;
					c /= 255;

					low |= g_line0WithAlpha[alpha & 0xFF][c];
					high |= g_line1WithAlpha[alpha & 0xFF][c];
				}
				x +=2;
				
				band[iBandiXLow++] = low;
				band[iBandiXHigh++] = high;
			}
			iBandCurBandIndex += 2;
			
			// A band fills after 64 sampled rows; it must be rotated before sendBand, which
			// overwrites the first 136 bytes of band with its header.
			if (iBandCurBandIndex == 128) {
				int iBandChecksum = rotateBand(band, tmp, iLineBytes);
				// This path passes the image width in pixels; the full-page paths pass 4800.
				sendBand(iBandCurIndex, imageWidth, 128, tmp, iBandChecksum, band);
				iBandCurIndex++;
				iBandCurBandIndex = 0;
			}
		}
		
		// Zeroing the unused rows makes them white; a 300-row image gives 300 band rows, so two
		// full bands and a third with rows 44..127 zeroed.
		if (iBandCurBandIndex > 0) {
			// must send remaining band
			
			for (int y = iBandCurBandIndex; y < 128 ; y++) {
				int xDest = y * iLineBytes;
				for (int x = 0; x < iLineBytes; x++)
					band[xDest++] = 0;
			}
			
			int iBandChecksum = rotateBand(band, tmp, iLineBytes);
			sendBand(iBandCurIndex, imageWidth, 128, tmp, iBandChecksum, band);
			
		}

		qpdlEndPage();

		return this;
	}



	// //////////////////////////////////////////////////////////////////////////////
	
	@Override
	public PrinterRendererInterface addBitmapFullPage(Bitmap image) throws PrinterRenderException {

		initLookups();
		
		boolean bRotate = false;

		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		Log.d (TAG, "in width="+imageWidth+", height="+imageHeight);
		
		// A landscape bitmap is swapped so imageWidth and imageHeight describe the page after
		// rotation.
		if (imageHeight < imageWidth) {
			bRotate = true;
			
			int t = imageWidth;
			imageWidth = imageHeight;
			imageHeight = t;
		}
		
		qpdlStartPage();

		// 600 bytes of 8 dots each make 4800 output dots per row, with 6000 band rows per page.
		int iLineBytes = (6 * 100);
		byte[] band = new byte[iLineBytes * 128];

		// band is rotated into columns before sending
		byte[] tmp = new byte[iLineBytes * 128];
		  
		int iBandCurIndex = 0;
		int iBandCurBandIndex = 0;

		int[] buf = new int[imageWidth];
		  
		boolean bHasAlpha = image.hasAlpha();
		
		// 3000 sampled rows make 6000 band rows: 46 full bands, then a final band of 112 rows
		// padded with zeros.
		for (int out_y = 0; out_y < 6000; out_y += 2) {
			// With imageHeight 3000, out_y = 5998 gives y = 2999, so the index stays inside the
			// image.
			int y = out_y * imageHeight / 6000;

			// Reads the source column at x = original width - 1 - y with stride 1, filling buf
			// with every source row top to bottom.
			if (bRotate)
				image.getPixels(buf, 0, 1, imageHeight-1-y, 0, 1, imageWidth);	
			else
				image.getPixels(buf, 0, imageWidth, 0, y, imageWidth, 1);

			int iBandiXLow = iBandCurBandIndex * iLineBytes;
			int iBandiXHigh = iBandiXLow + iLineBytes;
			
			for (int out_x = 0; out_x < 4800;) {
				byte low = 0, high = 0;
				
				// Nearest-neighbour scaling: with imageWidth 2400, out_x 4798 maps to 2399, the
				// last pixel.
				int x = out_x * imageWidth / 4800;
				int c = buf[x];
				int alpha = bHasAlpha ? c >> 24 : 255;
				c >>= 16;
				c = (c & 0xFF) * 76;
				c += ((buf[x] >> 8) & 0xFF) * 150;
				c += (buf[x] & 0xFF) * 29;
				c /= 255;
				
				low = (byte) (g_line0WithAlpha[alpha & 0xFF][c] << 6);
				high = (byte) (g_line1WithAlpha[alpha & 0xFF][c] << 6);

				
				out_x +=2;
				
				if (out_x < 4800) {
					x = out_x * imageWidth / 4800;
					c = buf[x];
					alpha = bHasAlpha ? c >> 24 : 255;
					c >>= 16;
					c = (c & 0xFF) * 76;
					c += ((buf[x] >> 8) & 0xFF) * 150;
					c += (buf[x] & 0xFF) * 29;
					c /= 255;
					low |= (byte) (g_line0WithAlpha[alpha & 0xFF][c] << 4);
					high |= (byte) (g_line1WithAlpha[alpha & 0xFF][c] << 4);
				}
				out_x +=2;
				
				if (out_x < 4800) {
					x = out_x * imageWidth / 4800;
					c = buf[x];
					alpha = bHasAlpha ? c >> 24 : 255;
					c >>= 16;
					c = (c & 0xFF) * 76;
					c += ((buf[x] >> 8) & 0xFF) * 150;
					c += (buf[x] & 0xFF) * 29;
					c /= 255;

					low |= (byte) (g_line0WithAlpha[alpha & 0xFF][c] << 2);
					high |= (byte) (g_line1WithAlpha[alpha & 0xFF][c] << 2);
				}
				out_x +=2;

				if (out_x < 4800) {
					x = out_x * imageWidth / 4800;
					
					c = buf[x];
					alpha = bHasAlpha ? c >> 24 : 255;
					c >>= 16;
					c = (c & 0xFF) * 76;
					c += ((buf[x] >> 8) & 0xFF) * 150;
					c += (buf[x] & 0xFF) * 29;
					c /= 255;

					low |= g_line0WithAlpha[alpha & 0xFF][c];
					high |= g_line1WithAlpha[alpha & 0xFF][c];
				}
				out_x +=2;
				
				band[iBandiXLow++] = low;
				band[iBandiXHigh++] = high;
			}
			iBandCurBandIndex += 2;
			
			if (iBandCurBandIndex == 128) {
				int iBandChecksum = rotateBand(band, tmp, iLineBytes);
				sendBand(iBandCurIndex, iLineBytes * 8, 128, tmp, iBandChecksum, band);
				iBandCurIndex++;
				iBandCurBandIndex = 0;
			}
		}
		
		if (iBandCurBandIndex > 0) {
			// must send remaining band
			
			for (int y = iBandCurBandIndex; y < 128 ; y++) {
				int xDest = y * iLineBytes;
				for (int x = 0; x < iLineBytes; x++)
					band[xDest++] = 0;
			}
			
			int iBandChecksum = rotateBand(band, tmp, iLineBytes);
			sendBand(iBandCurIndex, iLineBytes * 8, 128, tmp, iBandChecksum, band);
			
		}

		qpdlEndPage();

		return this;
	}

	
	// //////////////////////////////////////////////////////////////////////////////
	@Override
	public PrinterRendererInterface addCopierBitmapFullPage(Bitmap image) throws PrinterRenderException {

		initLookups();
		
		// The text-document check runs once on the whole image, before any page bytes are written.
		PrinterRenderUtils.CheckTextDocumentResult stats = PrinterRenderUtils.isTextDocument(image);
		
		boolean bRotate = false;

		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		Log.d (TAG, "in width="+imageWidth+", height="+imageHeight);
		
		if (imageHeight < imageWidth) {
			bRotate = true;
			
			int t = imageWidth;
			imageWidth = imageHeight;
			imageHeight = t;
		}
		
		qpdlStartPage();

		int iLineBytes = (6 * 100);
		byte[] band = new byte[iLineBytes * 128];

		// band is rotated into columns before sending
		byte[] tmp = new byte[iLineBytes * 128];
		  
		int iBandCurIndex = 0;
		int iBandCurBandIndex = 0;

		int[] buf = new int[imageWidth];
		  
		boolean bHasAlpha = image.hasAlpha();
		
		for (int out_y = 0; out_y < 6000; out_y += 2) {
			int y = out_y * imageHeight / 6000;

			if (bRotate)
				image.getPixels(buf, 0, 1, imageHeight-1-y, 0, 1, imageWidth);	
			else
				image.getPixels(buf, 0, imageWidth, 0, y, imageWidth, 1);

			int iBandiXLow = iBandCurBandIndex * iLineBytes;
			int iBandiXHigh = iBandiXLow + iLineBytes;
			
			for (int out_x = 0; out_x < 4800;) {
				byte low = 0, high = 0;
				
				int x = out_x * imageWidth / 4800;
				int c = buf[x];
				int alpha = bHasAlpha ? c >> 24 : 255;
				c >>= 16;
				c = (c & 0xFF) * 76;
				c += ((buf[x] >> 8) & 0xFF) * 150;
				c += (buf[x] & 0xFF) * 29;
				c /= 255;
				// For text documents, gray is remapped through the lookup before thresholding;
				// masking makes the byte unsigned for the table index.
				if (stats.isTextDocument)
					c = (int) stats.lookup[c] & 0xFF;
				
				low = (byte) (g_line0WithAlpha[alpha & 0xFF][c] << 6);
				high = (byte) (g_line1WithAlpha[alpha & 0xFF][c] << 6);

				
				out_x +=2;
				
				if (out_x < 4800) {
					x = out_x * imageWidth / 4800;
					c = buf[x];
					alpha = bHasAlpha ? c >> 24 : 255;
					c >>= 16;
					c = (c & 0xFF) * 76;
					c += ((buf[x] >> 8) & 0xFF) * 150;
					c += (buf[x] & 0xFF) * 29;
					c /= 255;
					if (stats.isTextDocument)
						c = (int) stats.lookup[c] & 0xFF;
					low |= (byte) (g_line0WithAlpha[alpha & 0xFF][c] << 4);
					high |= (byte) (g_line1WithAlpha[alpha & 0xFF][c] << 4);
				}
				out_x +=2;
				
				if (out_x < 4800) {
					x = out_x * imageWidth / 4800;
					c = buf[x];
					alpha = bHasAlpha ? c >> 24 : 255;
					c >>= 16;
					c = (c & 0xFF) * 76;
					c += ((buf[x] >> 8) & 0xFF) * 150;
					c += (buf[x] & 0xFF) * 29;
					c /= 255;
					if (stats.isTextDocument)
						c = (int) stats.lookup[c] & 0xFF;
					low |= (byte) (g_line0WithAlpha[alpha & 0xFF][c] << 2);
					high |= (byte) (g_line1WithAlpha[alpha & 0xFF][c] << 2);
				}
				out_x +=2;

				if (out_x < 4800) {
					x = out_x * imageWidth / 4800;
					
					c = buf[x];
					alpha = bHasAlpha ? c >> 24 : 255;
					c >>= 16;
					c = (c & 0xFF) * 76;
					c += ((buf[x] >> 8) & 0xFF) * 150;
					c += (buf[x] & 0xFF) * 29;
					c /= 255;
					if (stats.isTextDocument)
						c = (int) stats.lookup[c] & 0xFF;
					low |= g_line0WithAlpha[alpha & 0xFF][c];
					high |= g_line1WithAlpha[alpha & 0xFF][c];
				}
				out_x +=2;
				
				band[iBandiXLow++] = low;
				band[iBandiXHigh++] = high;
			}
			iBandCurBandIndex += 2;
			
			if (iBandCurBandIndex == 128) {
				int iBandChecksum = rotateBand(band, tmp, iLineBytes);
				// Like the other full-page paths, this passes 4800 dots as the band width.
				sendBand(iBandCurIndex, iLineBytes * 8, 128, tmp, iBandChecksum, band);
				iBandCurIndex++;
				iBandCurBandIndex = 0;
			}
		}
		
		if (iBandCurBandIndex > 0) {
			// must send remaining band
			
			for (int y = iBandCurBandIndex; y < 128 ; y++) {
				int xDest = y * iLineBytes;
				for (int x = 0; x < iLineBytes; x++)
					band[xDest++] = 0;
			}
			
			int iBandChecksum = rotateBand(band, tmp, iLineBytes);
			sendBand(iBandCurIndex, iLineBytes * 8, 128, tmp, iBandChecksum, band);
			
		}

		qpdlEndPage();

		return this;
	}

	
	/**
	 * Used only in printTextFullPath, where out_y*10*150/6000 reduces to out_y/4.
	 */
	static final int BAND_DPI = 150;
	
	// //////////////////////////////////////////////////////////////////////////////
	public PrinterRendererInterface printTextFullPath(String strText) throws PrinterRenderException {

		// 32 strip pixels equal one 128-row band at out_y/4, so the strip holds exactly one band
		// of text at a time.
		Bitmap image = Bitmap.createBitmap(6 * 200, 32, Bitmap.Config.RGB_565);
		Paint paint = new Paint();
		final Typeface face = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		paint.setTextSize(22);
		paint.setTypeface(face);
		paint.setAntiAlias(true);

		// Entries that are empty at the end of the split are dropped, but inner empty ones remain
		// as blank lines.
		String []arrText = strText.split("[\r\n]");
		
		// //////////////////////////////////////////////////////////////////////////////
		
		initLookups();
		
		int imageWidth = image.getWidth();
		
		qpdlStartPage();

		int iLineBytes = (6 * 100);
		byte[] band = new byte[iLineBytes * 128];

		// band is rotated into columns before sending
		byte[] tmp = new byte[iLineBytes * 128];
		  
		int iBandCurIndex = 0;
		int iBandCurBandIndex = 0;

		int[] buf = new int[imageWidth];
		  
		boolean bHasAlpha = image.hasAlpha();
		
		for (int out_y = 0; out_y < 6000; out_y += 2) {
			// redraw the text strip at the start of each band
			if ((out_y % 128) == 0) {
				// Lines are 60 units of out_y apart (15 strip pixels times 4), so printing stops one
				// line past the last text.
				if (out_y > (arrText.length + 1) * 60)
					break;
				// The strip is erased to white and redrawn shifted up 32 pixels per band, so it
				// shows page pixel rows 32k..32k+31. Because the break above only fires at band
				// starts, no partial band is left; three lines stop at out_y 256 after two bands.
				image.eraseColor(0xFFffffff);
				Canvas canvas = new Canvas(image);
				canvas.translate(0.0f, -(image.getHeight() * iBandCurIndex));
				for (int iText = out_y / 60; iText < arrText.length; iText++) {
					String text = arrText[iText];
					// Baselines are 15 pixels apart, the first at 15, so line i sits at out_y
					// 60*(i+1).
					int yText = (iText + 1) * 15;
					canvas.drawText(text, 0, yText, paint);			
				}
				Canvas.freeCaches();
			}

			// 10 * 150 / 6000 is a quarter, so y runs 0..1499. Subtracting the band offset keeps
			// it in 0..31; for example out_y = 200 in band 1 gives 50 - 32 = 18.
			int y = out_y * 10 * BAND_DPI / 6000;
			y -= (image.getHeight() * iBandCurIndex);
			
			// y stays within 0..31 because the strip is redrawn at each band start, just before
			// the band index is used here.
			image.getPixels(buf, 0, imageWidth, 0, y, imageWidth, 1);

			int iBandiXLow = iBandCurBandIndex * iLineBytes;
			int iBandiXHigh = iBandiXLow + iLineBytes;
			
			for (int out_x = 0; out_x < 4800;) {
				byte low = 0, high = 0;
				
				// With a 1200-pixel strip x is out_x/4, so each strip pixel is sampled twice
				// across a row.
				int x = out_x * imageWidth / 4800;
				int c = buf[x];
				int alpha = bHasAlpha ? c >> 24 : 255;
				c >>= 16;
				c = (c & 0xFF) * 76;
				c += ((buf[x] >> 8) & 0xFF) * 150;
				c += (buf[x] & 0xFF) * 29;
				c /= 255;
				
				low = (byte) (g_line0WithAlpha[alpha & 0xFF][c] << 6);
				high = (byte) (g_line1WithAlpha[alpha & 0xFF][c] << 6);

				
				out_x +=2;
				
				if (out_x < 4800) {
					x = out_x * imageWidth / 4800;
					c = buf[x];
					alpha = bHasAlpha ? c >> 24 : 255;
					c >>= 16;
					c = (c & 0xFF) * 76;
					c += ((buf[x] >> 8) & 0xFF) * 150;
					c += (buf[x] & 0xFF) * 29;
					c /= 255;
					low |= (byte) (g_line0WithAlpha[alpha & 0xFF][c] << 4);
					high |= (byte) (g_line1WithAlpha[alpha & 0xFF][c] << 4);
				}
				out_x +=2;
				
				if (out_x < 4800) {
					x = out_x * imageWidth / 4800;
					c = buf[x];
					alpha = bHasAlpha ? c >> 24 : 255;
					c >>= 16;
					c = (c & 0xFF) * 76;
					c += ((buf[x] >> 8) & 0xFF) * 150;
					c += (buf[x] & 0xFF) * 29;
					c /= 255;
					low |= (byte) (g_line0WithAlpha[alpha & 0xFF][c] << 2);
					high |= (byte) (g_line1WithAlpha[alpha & 0xFF][c] << 2);
				}
				out_x +=2;

				if (out_x < 4800) {
					x = out_x * imageWidth / 4800;
					
					c = buf[x];
					alpha = bHasAlpha ? c >> 24 : 255;
					c >>= 16;
					c = (c & 0xFF) * 76;
					c += ((buf[x] >> 8) & 0xFF) * 150;
					c += (buf[x] & 0xFF) * 29;
					c /= 255;
					
					low |= g_line0WithAlpha[alpha & 0xFF][c];
					high |= g_line1WithAlpha[alpha & 0xFF][c];
				}
				out_x +=2;
				
				band[iBandiXLow++] = low;
				band[iBandiXHigh++] = high;
			}
			iBandCurBandIndex += 2;
			
			if (iBandCurBandIndex == 128) {
				int iBandChecksum = rotateBand(band, tmp, iLineBytes);
				// Band width is 4800 dots, the same as the full-page bitmap paths.
				sendBand(iBandCurIndex, iLineBytes * 8, 128, tmp, iBandChecksum, band);
				iBandCurIndex++;
				iBandCurBandIndex = 0;
			}
		}
		
		// Reached only when the loop runs to out_y 6000, which leaves the same 112-row partial
		// band as the full-page paths.
		if (iBandCurBandIndex > 0) {
			// must send remaining band
			
			for (int y = iBandCurBandIndex; y < 128 ; y++) {
				int xDest = y * iLineBytes;
				for (int x = 0; x < iLineBytes; x++)
					band[xDest++] = 0;
			}
			
			int iBandChecksum = rotateBand(band, tmp, iLineBytes);
			sendBand(iBandCurIndex, iLineBytes * 8, 128, tmp, iBandChecksum, band);
			
		}

		// The trailer follows whichever band was sent last, whether the loop broke early or ran to
		// the page end.
		qpdlEndPage();

		return this;

	}

}
