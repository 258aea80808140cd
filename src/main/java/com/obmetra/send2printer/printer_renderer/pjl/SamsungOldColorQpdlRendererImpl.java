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

public class SamsungOldColorQpdlRendererImpl extends AbstractGenericPclRenderer {
	public static final String TAG = SamsungOldColorQpdlRendererImpl.class.getSimpleName();
	static final int BAND_DPI = 150;
	
	StringBuilder _textBuf = new StringBuilder();
	
	public SamsungOldColorQpdlRendererImpl(OutputStream os) throws PrinterRenderException {
		super(os);
	}

	@Override
	public void startJob() throws Exception {
		_pcl.write(Pcl5Generic.blank);
		_pcl.write(Pcl5Generic.blank);
		_pcl.write(Pcl5Generic.blank);
		_pcl.write(Pcl5Generic.blank);
		_pcl.printerReset();
		_pcl.uel();
		_pcl.pjl("SET COLORMODE=MONO");
		_pcl.pjlLanguage("QPDL");
		_pcl.flush();
	}

	@Override
	public void endJob() throws Exception {
		// flush any buffered text as a page
		if (_textBuf.length() > 0) {
			printTextFullPath(_textBuf.toString());
			_textBuf.setLength(0);
		}
		_pcl.write(0x9);
		_pcl.uel();
		_pcl.flush();
	}

	@Override
	public PrinterRendererInterface print(String strText) throws PrinterRenderException {
		_textBuf.append(strText);
		return this;
	}

	@Override
	public PrinterRendererInterface println(String strText) throws PrinterRenderException {
		_textBuf.append(strText).append("\r\n");
		return this;
	}
	
	@Override
	public PrinterRendererInterface println() throws PrinterRenderException {
		_textBuf.append("\r\n");
		return this;
	}
		
	static byte g_line0WithAlpha[][];
	static byte g_line1WithAlpha[][];
	
	// lookup of 2-bit patterns for two output lines, indexed by [alpha][gray]
	static void initLookups() {
		if (g_line0WithAlpha == null) {
			g_line0WithAlpha = new byte[256][256];
			g_line1WithAlpha = new byte[256][256];
			for (int ialpha=0; ialpha<256; ++ialpha) {
				for (int ivalue=0; ivalue<256; ++ivalue) {
					int value = (ivalue*ialpha/255) + (255-ialpha);
					value &= 0xff;

					if (value <= 48)	{
						g_line0WithAlpha[ialpha][ivalue] = 3;
						g_line1WithAlpha[ialpha][ivalue] = 3;
					} else if (value <= 100) {
						g_line0WithAlpha[ialpha][ivalue] = 3;
						g_line1WithAlpha[ialpha][ivalue] = 1;
					} else if (value <= 152) {
						g_line0WithAlpha[ialpha][ivalue] = 2;
						g_line1WithAlpha[ialpha][ivalue] = 1;
					} else if (value <= 204) {
						g_line0WithAlpha[ialpha][ivalue] = 2;
						g_line1WithAlpha[ialpha][ivalue] = 0;
					} else {
						g_line0WithAlpha[ialpha][ivalue] = 0;
						g_line1WithAlpha[ialpha][ivalue] = 0;
					}
				}
			}
		}
	}
	
	// page header
	void qpdlStartPage() throws PrinterRenderException {
		_pcl.write(0x0);
		_pcl.write(0x6);
		_pcl.write("\u0000\u0001");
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
	
	void qpdlEndPage() throws PrinterRenderException {
		_pcl.write(1);
		_pcl.write("\0\1");
	}
	
	int rotateBand(byte[] bandBuf, byte[] bandBufRotated, int iLineBytes) {
		// copy column by column, summing the bytes for the band checksum
		int bandChecksum = 0;
		for (int x=0, srcIndex=x, destIndex=0; x<iLineBytes; ++x, srcIndex=x) {
			for (int y=0; y<128; ++y, srcIndex+=iLineBytes) {
				int val = bandBuf[srcIndex];
				bandBufRotated[destIndex++] = (byte)val;
				bandChecksum += val & 0xff;
			}
		}
		return bandChecksum;
	}
	
	void sendBand(int iBandIndex, int iBandWidth, int iBandHeight, byte[] bandBuf, int iBandChecksum, byte[] tempBuf) throws PrinterRenderException {
		// band header, built in tempBuf
		int iTempBufPos = 0;
		tempBuf[iTempBufPos++] = (byte)0xef;
		tempBuf[iTempBufPos++] = (byte)0xcd;
		tempBuf[iTempBufPos++] = (byte)0xab;
		tempBuf[iTempBufPos++] = 9;
		tempBuf[iTempBufPos++] = 64;
		tempBuf[iTempBufPos++] = 0;
		tempBuf[iTempBufPos++] = 0;
		tempBuf[iTempBufPos++] = 0;
		int iChecksum = iBandChecksum + 0xef + 0xcd + 0xab + 9 + 64;
		
		// 64 entries of (index, 0)
		for (int j=1; j<=64; ++j) {
			tempBuf[iTempBufPos++] = (byte)j;
			tempBuf[iTempBufPos++] = 0;
			iChecksum += j;
		}
		
		// band data is sent in 64-byte chunks separated by a marker byte
		int iUncompressLengthBytes = (bandBuf.length/128)*2 - 1;
		int iDataLen = bandBuf.length + iTempBufPos + iUncompressLengthBytes + 4;
		iChecksum += iUncompressLengthBytes*63;
		
		_pcl.write(0xc);
		_pcl.write(iBandIndex);
		_pcl.writeShortBe(iBandWidth);
		_pcl.writeShortBe(iBandHeight);
		_pcl.write(4);
		_pcl.write(17);
		_pcl.writeIntBe(iDataLen);
		_pcl.write(tempBuf, 0, iTempBufPos);
		_pcl.write(bandBuf, 0, 64);
		// remaining chunks of 64
		for (int i=64; i<bandBuf.length; i+=64) {
			_pcl.write(63);
			_pcl.write(bandBuf, i, 64);
		}
		_pcl.writeIntBe(iChecksum);
	}
	
	@Override
	public PrinterRendererInterface addBitmap(Bitmap image, int posX, int posY)
			throws PrinterRenderException {
		if (_textBuf.length() > 0) {
			return this; // text pending, bitmap is skipped
		}
		initLookups();
		qpdlStartPage();
		
		int inWidth = image.getWidth();
		int inHeight = image.getHeight();
	
		// two output lines per input row
		final int LINES_PER_BAND = 128;
		final int iLineBytes = (inWidth+7)/8; // 8 dots per byte
		byte[] bandBuf = new byte[LINES_PER_BAND*iLineBytes];
		byte[] bandBufRotated = new byte[LINES_PER_BAND*iLineBytes]; // rotate
		int bandCurrIndex = 0;
		int bandCurrRowIndex = 0;
		
		int[] img = new int[inWidth]; // one row of pixels
	
		final boolean bHasAlpha = image.hasAlpha();
		int alpha;
		
		// two lines out per one line in
		for (int in_y=0; in_y<inHeight; in_y+=2) {
			image.getPixels(img, 0, inWidth, 0, in_y, inWidth, 1);

			// two destination rows in the band buffer
			int iBuffOut0 = bandCurrRowIndex*iLineBytes;
			int iBuffOut1 = (bandCurrRowIndex+1)*iLineBytes;
			for (int in_x=0; in_x<inWidth; ) { // 4 samples per byte, every other pixel

				byte val0,val1;
				int pixel = img[in_x];
				int r = (pixel >> 16) & 0xff;
				int g = (pixel >> 8) & 0xff;
				int b = (pixel) & 0xff;
				if (bHasAlpha)
					 alpha = (pixel >> 24) & 0xff;
				else
					alpha = 0xff;
				
				int lookupVal = ((r*76) + (g*150) + (b*29))/255;
				val0 = (byte)(g_line0WithAlpha[alpha][lookupVal]<<(8-2));
				val1 = (byte)(g_line1WithAlpha[alpha][lookupVal]<<(8-2));
				
				in_x += 2;
				if (in_x < inWidth) {
					pixel = img[in_x];
					lookupVal = ((((pixel>>16)&0xff)*76) + (((pixel>>8)&0xff)*150) + ((pixel&0xff)*29))/255;
					alpha = bHasAlpha?((pixel >> 24)&0xff):0xff;
					val0 |= (byte)(g_line0WithAlpha[alpha][lookupVal] << (8-4));
					val1 |= (byte)(g_line1WithAlpha[alpha][lookupVal] << (8-4));
				}
				
				in_x += 2;
				if (in_x < inWidth) {
					pixel = img[in_x];
					lookupVal = ((((pixel>>16)&0xff)*76) + (((pixel>>8)&0xff)*150) + ((pixel&0xff)*29))/255;
					alpha = bHasAlpha?((pixel >> 24)&0xff):0xff;
					val0 |= (byte)(g_line0WithAlpha[alpha][lookupVal] << (8-6));
					val1 |= (byte)(g_line1WithAlpha[alpha][lookupVal] << (8-6));
				}
				
				in_x += 2;
				if (in_x < inWidth) {
					pixel = img[in_x];
					lookupVal = ((((pixel>>16)&0xff)*76) + (((pixel>>8)&0xff)*150) + ((pixel&0xff)*29))/255;
					alpha = bHasAlpha?((pixel >> 24)&0xff):0xff;
					val0 |= (byte)(g_line0WithAlpha[alpha][lookupVal] << (8-8));
					val1 |= (byte)(g_line1WithAlpha[alpha][lookupVal] << (8-8));
				}
				in_x += 2;

				bandBuf[iBuffOut0++] = val0;
				bandBuf[iBuffOut1++] = val1;
			}
			
			// detect band full
			bandCurrRowIndex += 2;
			if (bandCurrRowIndex == LINES_PER_BAND) {
				int bandChecksum = rotateBand(bandBuf, bandBufRotated, iLineBytes);
				// send and reset
				sendBand(bandCurrIndex, inWidth, LINES_PER_BAND, bandBufRotated, bandChecksum, bandBuf);
				++bandCurrIndex;
				bandCurrRowIndex = 0;
			}
		} // loop

		// send last partial band
		if (bandCurrRowIndex > 0) {
			// pad the rest of the band
			for (int i=bandCurrRowIndex; i<LINES_PER_BAND; ++i) {
				int iBuffOut0 = i*iLineBytes;
				for (int j=0; j<iLineBytes; ++j) {
					bandBuf[iBuffOut0++] = 0;
				}
			}
			int bandChecksum = rotateBand(bandBuf, bandBufRotated, iLineBytes);
			sendBand(bandCurrIndex, inWidth, LINES_PER_BAND, bandBufRotated, bandChecksum, bandBuf);
		}

		qpdlEndPage();
		
		// return in order to allow chaining
		return this;
	} // addBitmap

	
	@Override
	public PrinterRendererInterface addBitmapFullPage(Bitmap image)
			throws PrinterRenderException {
		initLookups();
		
		int inWidth = image.getWidth();
		int inHeight = image.getHeight();
		Log.d(TAG, "in width="+inWidth+", height="+inHeight);
		boolean bRotate = false;
		if (inHeight < inWidth) {
			bRotate = true;
			int tmp = inWidth;
			inWidth = inHeight;
			inHeight = tmp;
		}
	
		// two output lines per input row, scaled to 4800x6000 dots
		final int LINES_PER_BAND = 128;
		final int iLineOut = 600;
		byte[] bandBuf = new byte[LINES_PER_BAND*iLineOut];
		byte[] bandBufRotated = new byte[LINES_PER_BAND*iLineOut]; // rotate
		int bandCurrIndex = 0;
		int bandCurrRowIndex = 0;
		
		qpdlStartPage();
		
		int[] img = new int[inWidth]; // one row of pixels
	
		final boolean bHasAlpha = image.hasAlpha();
		int alpha;
		
		for (int out_y=0; out_y<6000; out_y+=2) { // two lines out per one line in
			int in_y = out_y*inHeight/6000;
			
			if (bRotate)
				image.getPixels(img, 0, 1, inHeight-1-in_y, 0, 1, inWidth);
			else
				image.getPixels(img, 0, inWidth, 0, in_y, inWidth, 1);

			// two destination rows in the band buffer
			int iBuffOut0 = bandCurrRowIndex*iLineOut;
			int iBuffOut1 = (bandCurrRowIndex+1)*iLineOut;
			for (int out_x=0; out_x<4800; ) { // 4 samples per byte, every other dot

				byte val0,val1;
				
				int in_x = out_x*inWidth/4800;
				int pixel = img[in_x];
				int r = (pixel >> 16) & 0xff;
				int g = (pixel >> 8) & 0xff;
				int b = (pixel) & 0xff;
				if (bHasAlpha)
					 alpha = (pixel >> 24) & 0xff;
				else
					alpha = 0xff;
				
				int lookupVal = ((r*76) + (g*150) + (b*29))/255;
				val0 = (byte)(g_line0WithAlpha[alpha][lookupVal]<<(8-2));
				val1 = (byte)(g_line1WithAlpha[alpha][lookupVal]<<(8-2));
				
				out_x += 2;
				if (out_x < 4800) {
					in_x = out_x*inWidth/4800;
					pixel = img[in_x];
					lookupVal = ((((pixel>>16)&0xff)*76) + (((pixel>>8)&0xff)*150) + ((pixel&0xff)*29))/255;
					alpha = bHasAlpha?((pixel >> 24)&0xff):0xff;
					val0 |= (byte)(g_line0WithAlpha[alpha][lookupVal] << (8-4));
					val1 |= (byte)(g_line1WithAlpha[alpha][lookupVal] << (8-4));
				}
				
				out_x += 2;
				if (out_x < 4800) {
					in_x = out_x*inWidth/4800;
					pixel = img[in_x];
					lookupVal = ((((pixel>>16)&0xff)*76) + (((pixel>>8)&0xff)*150) + ((pixel&0xff)*29))/255;
					alpha = bHasAlpha?((pixel >> 24)&0xff):0xff;
					val0 |= (byte)(g_line0WithAlpha[alpha][lookupVal] << (8-6));
					val1 |= (byte)(g_line1WithAlpha[alpha][lookupVal] << (8-6));
				}
				
				out_x += 2;
				if (out_x < 4800) {
					in_x = out_x*inWidth/4800;
					pixel = img[in_x];
					lookupVal = ((((pixel>>16)&0xff)*76) + (((pixel>>8)&0xff)*150) + ((pixel&0xff)*29))/255;
					alpha = bHasAlpha?((pixel >> 24)&0xff):0xff;
					val0 |= (byte)(g_line0WithAlpha[alpha][lookupVal] << (8-8));
					val1 |= (byte)(g_line1WithAlpha[alpha][lookupVal] << (8-8));
				}
				out_x += 2;

				bandBuf[iBuffOut0++] = val0;
				bandBuf[iBuffOut1++] = val1;
			}
			
			// detect band full
			bandCurrRowIndex += 2;
			if (bandCurrRowIndex == LINES_PER_BAND) {
				int bandChecksum = rotateBand(bandBuf, bandBufRotated, iLineOut);
				// send and reset
				sendBand(bandCurrIndex, iLineOut*8, LINES_PER_BAND, bandBufRotated, bandChecksum, bandBuf);
				++bandCurrIndex;
				bandCurrRowIndex = 0;
			}
		} // loop

		// send last partial band
		if (bandCurrRowIndex > 0) {
			// pad the rest of the band
			for (int i=bandCurrRowIndex; i<LINES_PER_BAND; ++i) {
				int iBuffOut0 = i*iLineOut;
				for (int j=0; j<iLineOut; ++j)
					bandBuf[iBuffOut0++] = 0;
			}
			int bandChecksum = rotateBand(bandBuf, bandBufRotated, iLineOut);
			sendBand(bandCurrIndex, iLineOut*8, LINES_PER_BAND, bandBufRotated, bandChecksum, bandBuf);
		}

		qpdlEndPage();

		
		return this;
	} // addBitmapFullPage
	

	@Override
	public PrinterRendererInterface addCopierBitmapFullPage(Bitmap image)
			throws PrinterRenderException {
		initLookups();
		
		PrinterRenderUtils.CheckTextDocumentResult clt = PrinterRenderUtils.isTextDocument(image);
		
		int inWidth = image.getWidth();
		int inHeight = image.getHeight();
		boolean bRotate = false;
		Log.d(TAG, "in width="+inWidth+", height="+inHeight);
		if (inHeight < inWidth) {
			bRotate = true;
			int tmp = inWidth;
			inWidth = inHeight;
			inHeight = tmp;
		}
		
	
		// two output lines per input row, scaled to 4800x6000 dots
		final int LINES_PER_BAND = 128;
		final int iLineOut = 600;
		byte[] bandBuf = new byte[LINES_PER_BAND*iLineOut];
		byte[] bandBufRotated = new byte[LINES_PER_BAND*iLineOut]; // rotate
		int bandCurrIndex = 0;
		int bandCurrRowIndex = 0;
		
		qpdlStartPage();
		
		int[] img = new int[inWidth]; // one row of pixels
	
		final boolean bHasAlpha = image.hasAlpha();
		int alpha;
		
		for (int out_y=0; out_y<6000; out_y+=2) { // two lines out per one line in
			int in_y = out_y*inHeight/6000;
			
			if (bRotate)
				image.getPixels(img, 0, 1, inHeight-1-in_y, 0, 1, inWidth);
			else
				image.getPixels(img, 0, inWidth, 0, in_y, inWidth, 1);

			// two destination rows in the band buffer
			int iBuffOut0 = bandCurrRowIndex*iLineOut;
			int iBuffOut1 = (bandCurrRowIndex+1)*iLineOut;
			for (int out_x=0; out_x<4800; ) { // 4 samples per byte, every other dot

				byte val0,val1;
				
				int in_x = out_x*inWidth/4800;
				int pixel = img[in_x];
				int r = (pixel >> 16) & 0xff;
				int g = (pixel >> 8) & 0xff;
				int b = (pixel) & 0xff;
				
				if (bHasAlpha)
					 alpha = (pixel >> 24) & 0xff;
				else
					alpha = 0xff;
				
				int lookupVal = ((r*76) + (g*150) + (b*29))/255;
				//lookupVal has value of gray value
				if (clt.isTextDocument)
					lookupVal = (int)clt.lookup[lookupVal] & 0xff;
				
				val0 = (byte)(g_line0WithAlpha[alpha][lookupVal]<<(8-2));
				val1 = (byte)(g_line1WithAlpha[alpha][lookupVal]<<(8-2));
				
				out_x += 2;
				if (out_x < 4800) {
					in_x = out_x*inWidth/4800;
					pixel = img[in_x];
					lookupVal = ((((pixel>>16)&0xff)*76) + (((pixel>>8)&0xff)*150) + ((pixel&0xff)*29))/255;
					if (clt.isTextDocument)
						lookupVal = (int)clt.lookup[lookupVal] & 0xff;
					alpha = bHasAlpha?((pixel >> 24)&0xff):0xff;
					val0 |= (byte)(g_line0WithAlpha[alpha][lookupVal] << (8-4));
					val1 |= (byte)(g_line1WithAlpha[alpha][lookupVal] << (8-4));
				}
				
				out_x += 2;
				if (out_x < 4800) {
					in_x = out_x*inWidth/4800;
					pixel = img[in_x];
					lookupVal = ((((pixel>>16)&0xff)*76) + (((pixel>>8)&0xff)*150) + ((pixel&0xff)*29))/255;
					if (clt.isTextDocument)
						lookupVal = (int)clt.lookup[lookupVal] & 0xff;
					alpha = bHasAlpha?((pixel >> 24)&0xff):0xff;
					val0 |= (byte)(g_line0WithAlpha[alpha][lookupVal] << (8-6));
					val1 |= (byte)(g_line1WithAlpha[alpha][lookupVal] << (8-6));
				}
				
				out_x += 2;
				if (out_x < 4800) {
					in_x = out_x*inWidth/4800;
					pixel = img[in_x];
					lookupVal = ((((pixel>>16)&0xff)*76) + (((pixel>>8)&0xff)*150) + ((pixel&0xff)*29))/255;
					if (clt.isTextDocument)
						lookupVal = (int)clt.lookup[lookupVal] & 0xff;
					alpha = bHasAlpha?((pixel >> 24)&0xff):0xff;
					val0 |= (byte)(g_line0WithAlpha[alpha][lookupVal] << (8-8));
					val1 |= (byte)(g_line1WithAlpha[alpha][lookupVal] << (8-8));
				}
				out_x += 2;

				bandBuf[iBuffOut0++] = val0;
				bandBuf[iBuffOut1++] = val1;
			}
			
			// detect band full
			bandCurrRowIndex += 2;
			if (bandCurrRowIndex == LINES_PER_BAND) {
				int bandChecksum = rotateBand(bandBuf, bandBufRotated, iLineOut);
				// send and reset
				sendBand(bandCurrIndex, iLineOut*8, LINES_PER_BAND, bandBufRotated, bandChecksum, bandBuf);
				++bandCurrIndex;
				bandCurrRowIndex = 0;
			}
		} // loop

		// send last partial band
		if (bandCurrRowIndex > 0) {
			// pad the rest of the band
			for (int i=bandCurrRowIndex; i<LINES_PER_BAND; ++i) {
				int iBuffOut0 = i*iLineOut;
				for (int j=0; j<iLineOut; ++j)
					bandBuf[iBuffOut0++] = 0;
			}
			int bandChecksum = rotateBand(bandBuf, bandBufRotated, iLineOut);
			sendBand(bandCurrIndex, iLineOut*8, LINES_PER_BAND, bandBufRotated, bandChecksum, bandBuf);
		}

		qpdlEndPage();

		
		return this;
	} // addCopierBitmapFullPage

	public PrinterRendererInterface printTextFullPath(String strText) throws PrinterRenderException {
		final int LINES_PER_BAND = 128;
		
		// text is drawn into a small bitmap one band at a time
		Bitmap image = Bitmap.createBitmap(1200, 32, Bitmap.Config.RGB_565);
		Paint paint = new Paint();
		Typeface tf = Typeface
				.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		paint.setTextSize(22);
		paint.setTypeface(tf);
		paint.setAntiAlias(true);

		String[] arrText = strText.split("[\r\n]");
		
		{
			initLookups();
			
			int inWidth = image.getWidth();
			
			qpdlStartPage();	    

			final int iLineOut = 600;
			byte[] bandBuf = new byte[LINES_PER_BAND*iLineOut];
			byte[] bandBufRotated = new byte[LINES_PER_BAND*iLineOut]; // rotate
			int bandCurrIndex = 0;
			int bandCurrRowIndex = 0;

			int[] img = new int[inWidth]; // one row of pixels

			final boolean bHasAlpha = image.hasAlpha();
			int alpha;
			
			// output the page band by band until the text is done
			int out_y = 0;
			while (out_y < 6000) {
				if ((out_y%LINES_PER_BAND) == 0) {
					if (out_y > (arrText.length+1)*60)
						break;
					image.eraseColor(0xffffffff);
					Canvas canvasOut = new Canvas(image);
					canvasOut.translate(0, -(image.getHeight()*bandCurrIndex));
					for (int iText=(out_y/60); iText<arrText.length; iText++) {
						String str = arrText[iText];
						canvasOut.drawText(str, 0, (iText+1)*15, paint);
					}
					Canvas.freeCaches();
				}
				
				// map output row to a row of the band bitmap
				int in_y = (out_y*10*BAND_DPI)/6000;
				in_y -= (image.getHeight()*bandCurrIndex);
				image.getPixels(img, 0, inWidth, 0, in_y, inWidth, 1);

				// two destination rows in the band buffer
				int iBuffOut0 = bandCurrRowIndex*iLineOut;
				int iBuffOut1 = (bandCurrRowIndex+1)*iLineOut;
				for (int out_x=0; out_x<4800; ) { // 4 samples per byte, every other dot

					byte val0,val1;

					int in_x = out_x*inWidth/4800;
					int pixel = img[in_x];
					int r = (pixel >> 16) & 0xff;
					int g = (pixel >> 8) & 0xff;
					int b = (pixel) & 0xff;
					if (bHasAlpha)
						alpha = (pixel >> 24) & 0xff;
					else
						alpha = 0xff;

					int lookupVal = ((r*76) + (g*150) + (b*29))/255;
					val0 = (byte)(g_line0WithAlpha[alpha][lookupVal]<<(8-2));
					val1 = (byte)(g_line1WithAlpha[alpha][lookupVal]<<(8-2));

					out_x += 2;
					if (out_x < 4800) {
						in_x = out_x*inWidth/4800;
						pixel = img[in_x];
						lookupVal = ((((pixel>>16)&0xff)*76) + (((pixel>>8)&0xff)*150) + ((pixel&0xff)*29))/255;
						alpha = bHasAlpha?((pixel >> 24)&0xff):0xff;
						val0 |= (byte)(g_line0WithAlpha[alpha][lookupVal] << (8-4));
						val1 |= (byte)(g_line1WithAlpha[alpha][lookupVal] << (8-4));
					}

					out_x += 2;
					if (out_x < 4800) {
						in_x = out_x*inWidth/4800;
						pixel = img[in_x];
						lookupVal = ((((pixel>>16)&0xff)*76) + (((pixel>>8)&0xff)*150) + ((pixel&0xff)*29))/255;
						alpha = bHasAlpha?((pixel >> 24)&0xff):0xff;
						val0 |= (byte)(g_line0WithAlpha[alpha][lookupVal] << (8-6));
						val1 |= (byte)(g_line1WithAlpha[alpha][lookupVal] << (8-6));
					}

					out_x += 2;
					if (out_x < 4800) {
						in_x = out_x*inWidth/4800;
						pixel = img[in_x];
						lookupVal = ((((pixel>>16)&0xff)*76) + (((pixel>>8)&0xff)*150) + ((pixel&0xff)*29))/255;
						alpha = bHasAlpha?((pixel >> 24)&0xff):0xff;
						val0 |= (byte)(g_line0WithAlpha[alpha][lookupVal] << (8-8));
						val1 |= (byte)(g_line1WithAlpha[alpha][lookupVal] << (8-8));
					}
					out_x += 2;

					bandBuf[iBuffOut0++] = val0;
					bandBuf[iBuffOut1++] = val1;
				}

				// detect band full
				bandCurrRowIndex += 2;
				if (bandCurrRowIndex == LINES_PER_BAND) {
					int bandChecksum = rotateBand(bandBuf, bandBufRotated, iLineOut);
					// send and reset
					sendBand(bandCurrIndex, iLineOut*8, LINES_PER_BAND, bandBufRotated, bandChecksum, bandBuf);
					++bandCurrIndex;
					bandCurrRowIndex = 0;
				}
				
				out_y+=2; // two lines out per one line in
			} // loop

			// send last partial band
			if (bandCurrRowIndex > 0) {
				// pad the rest of the band
				for (int i=bandCurrRowIndex; i<LINES_PER_BAND; ++i) {
					int iBuffOut0 = i*iLineOut;
					for (int j=0; j<iLineOut; ++j)
						bandBuf[iBuffOut0++] = 0;
				}
				int bandChecksum = rotateBand(bandBuf, bandBufRotated, iLineOut);
				sendBand(bandCurrIndex, iLineOut*8, LINES_PER_BAND, bandBufRotated, bandChecksum, bandBuf);
			}

			qpdlEndPage();
		}
		
		
		// return in order to allow chaining
		return this;
	}


}
