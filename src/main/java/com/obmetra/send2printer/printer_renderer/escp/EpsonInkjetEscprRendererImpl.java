/*
 * Renders Android bitmaps to a printer as a raster command stream, one complete job per call. Each
 * public add method sends the same sequence: initEscpr, writeStartJob and a page-start command,
 * then one writeRasterLine per non-white row of 24-bit RGB, then page end, job end and exitEscpr.
 * Pixels with alpha are blended onto white through the shared g_compWithAlpha table, which
 * initLookups must build before any row is converted. The full-page variants turn landscape images
 * and stretch them with nearest-neighbour sampling to the printable size, and the copier variant
 * can also turn opaque text pages into contrast-mapped gray.
 */
package com.obmetra.send2printer.printer_renderer.escp;

import android.graphics.Bitmap;

import com.obmetra.send2printer.printer_renderer.PrinterRenderException;
import com.obmetra.send2printer.printer_renderer.PrinterRenderUtils;
import com.obmetra.send2printer.printer_renderer.PrinterRendererInterface;

import java.io.OutputStream;

public class EpsonInkjetEscprRendererImpl extends EpsonInkjetEscp2RendererImpl
{
	/**
	 * Page size and printable area as written into the job header by writeStartJob; the full-page
	 * methods scale every image to exactly the printable width and height.
	 */
	static final int PAPER_WIDTH = 3060;
	static final int PAPER_HEIGHT = 3960;
	static final int PAPER_PRINTABLE_WIDTH = 2976;
	static final int PAPER_PRINTABLE_HEIGHT = 3876;
	
	// [alpha][color] -> color composited over white
	static byte[][] g_compWithAlpha = null;

	public EpsonInkjetEscprRendererImpl(OutputStream os) throws PrinterRenderException
	{
		super(os);
	}
	
	/**
	 * Builds the table once, on first use; later calls see a non-null table and return. Each entry
	 * is a*c/255 + (255-a), so alpha 255 keeps the colour, alpha 0 gives 255, and alpha 128 over
	 * colour 0 gives 0 + 127 = 127. The sum never exceeds 255, so the mask changes no value.
	 */
	static void initLookups()
	{
		if (g_compWithAlpha == null)
		{
			g_compWithAlpha = new byte[256][256];
			for (int a = 0; a<256; a++)
			{
				for (int c = 0; c < 256; c++)
				{
					int res = ( a*c/255 + (255-a)) & 0xFF;
					g_compWithAlpha[a][c] = (byte)res;
				}
			}
		}
	}
	
	/**
	 * Resets the printer and sends the remote-mode block before switching to RGB raster mode;
	 * exitEscpr closes the same remote session after the page.
	 */
	protected void initEscpr() throws PrinterRenderException
	{
		_escp.printerReset();
		_escp.write(ENTER_REMOTE_MODE);
		_escp.write(REMOTE_JS);
		_escp.write(REMOTE_JH);
		_escp.write(EXIT_REMOTE_MODE);
		_escp.write(ESCPR_MODE_RGB);
	}
	
	/**
	 * Header fields go out in this fixed order: paper width and height as 4 bytes each, two 2-byte
	 * fields of 0x2a, printable width and height, then two zero bytes.
	 */
	protected void writeStartJob() throws PrinterRenderException
	{
		_escp.write(JOBCMD_RGB_PREFIX);
		_escp.writeBigEndian4Bytes(PAPER_WIDTH);
		_escp.writeBigEndian4Bytes(PAPER_HEIGHT);
		_escp.writeBigEndian2Bytes(0x2a);
		_escp.writeBigEndian2Bytes(0x2a);
		_escp.writeBigEndian4Bytes(PAPER_PRINTABLE_WIDTH);
		_escp.writeBigEndian4Bytes(PAPER_PRINTABLE_HEIGHT);
		_escp.write((byte)0x00);
		_escp.write((byte)0x00);
	}
	
	/**
	 * The little-endian length counts the 7 bytes after the tag (X, Y, option byte, pixel count)
	 * plus the pixel bytes, so a 100-pixel row of 300 bytes gives 307.
	 */
	protected void writeRasterLine(int absPosX, int absPosY, byte[]pixels) throws PrinterRenderException
	{
		_escp.esc("d");
		_escp.writeLittleEndian4Bytes(pixels.length + 7);
		_escp.write("dsnd");
		_escp.writeBigEndian2Bytes(absPosX);
		_escp.writeBigEndian2Bytes(absPosY);
		_escp.write((byte)0);		// Option byte
		_escp.writeBigEndian2Bytes(pixels.length);
		_escp.write(pixels);
	}
	
	protected void exitEscpr() throws PrinterRenderException
	{
		// Ejects the page before resetting and ending the job in remote mode.
		_escp.formFeed();
		_escp.printerReset();
		_escp.write(ENTER_REMOTE_MODE);
		_escp.write(REMOTE_JE);
		_escp.write(EXIT_REMOTE_MODE);
	}
	
	@Override public PrinterRendererInterface addBitmap(Bitmap image, int posX, int posY) throws PrinterRenderException
	{
		// When the superclass flag _bHasText is set, the bitmap is dropped and nothing is written.
		if (_bHasText)
		{
			return this;
		}
		
		initLookups();
		int width = image.getWidth();
		int height = image.getHeight();
		// Each call is a complete one-page job, so two bitmaps added in a row print on separate
		// pages.
		initEscpr();
		writeStartJob();
		_escp.write(ESCPR_START_PAGE);

		// The offsets are twips and the page has 360 dots an inch; -1, the current position, is the
		// top left corner.
		int dotsX = Math.max(posX, 0) * DPI / 1440;
		// For example, posY of 720 twips is half an inch, giving DPI/2 dots; negative offsets
		// clamp to 0.
		int dotsY = Math.max(posY, 0) * DPI / 1440;
		int[] buf = new int[width];
		byte[] pixels = new byte[width*3];
		for (int y=0; y<height; y++)
		{
			image.getPixels(buf, 0, width, 0, y, width, 1);
			// Each pixel is ANDed in with its alpha bits forced on, so the value stays 0xFFFFFFFF
			// only if every pixel in the row has red, green and blue of 255.
			int iWhiteCheck = 0xFFFFFFFF;

			if (!image.hasAlpha())
			{
				int dstx = 0;
				for (int x=0; x<width; x++)
				{
					int argb = buf[x];
					iWhiteCheck &= (argb | 0xFF000000);
					// The byte casts keep the low 8 bits of each shifted value, so no mask is
					// needed.
					pixels[dstx++] = (byte)(argb >> 16);				// tranfer red
					pixels[dstx++] = (byte)(argb >> 8);					// green
					pixels[dstx++] = (byte)argb;						// blue
				}
			}
			else
			{
				// Remove alpha channel
				{
					int dstx = 0;
					for (int x=0; x<width; x++)
					{
						int argb = buf[x];
						int a = (argb >> 24) & 0xFF;
						// The white test uses the source colour, not the blended one, so a row of
						// fully transparent non-white pixels is still sent even though it blends
						// to white.
						iWhiteCheck &= (argb | 0xFF000000);
						pixels[dstx++] = g_compWithAlpha[a][(argb >> 16) & 0xFF];	// transfer red
						pixels[dstx++] = g_compWithAlpha[a][(argb >> 8) & 0xFF];	// green
						pixels[dstx++] = g_compWithAlpha[a][argb  & 0xFF];			// blue
					}
				}
			}
			
			if (iWhiteCheck == 0xFFFFFFFF)
				continue;	// optimize - white lines don't need to be transmitted
			
			// Skipped rows leave a gap on paper because each line carries its own absolute Y,
			// dotsY+y.
			writeRasterLine(dotsX, dotsY+y, pixels);
		}

		_escp.write(ESCPR_END_PAGE);
		_escp.write(END_JOB);	
		exitEscpr();
		return this;
	}

	@Override public PrinterRendererInterface addBitmapFullPage(Bitmap image) throws PrinterRenderException
	  	{
	  		initLookups();
	  		
	  		int width = image.getWidth();
	  		int height = image.getHeight();
			// Landscape images are turned so the longer side runs down the page; from here width
			// and height describe the turned image.
			boolean bRotate = (height < width);
	  		if (bRotate)
	  		{
	  			width = image.getHeight();
	  			height = image.getWidth();
	  		}
	  		initEscpr();
	  		writeStartJob();
	  		_escp.write(ESCPR_START_PAGE);
	  		
	  		int[] buf = new int[width];
	  		byte[] pixels = new byte[PAPER_PRINTABLE_WIDTH*3];
	  		for (int dsty=0; dsty<PAPER_PRINTABLE_HEIGHT; dsty++)
	  		{
	  			// Nearest-neighbour row choice: with a source height of 1938, srcy is dsty/2, so
	  			// each source row prints twice. Aspect ratio is not kept.
	  			int srcy = dsty * height / PAPER_PRINTABLE_HEIGHT;
				// When turned, output row srcy is read from source column height-1-srcy, top to
				// bottom, into buf, so the first printed row is the rightmost column with its top
				// pixel at the left.
				if (bRotate)
					image.getPixels(buf, 0, 1,  height-1-srcy, 0,  1,  width);
				else
					image.getPixels(buf, 0, width, 0, srcy, width, 1);
					
				int iWhiteCheck = 0xFFFFFFFF;
					
				if (!image.hasAlpha())
				{
					int dstx = 0;
					for (int dstxx=0; dstxx<PAPER_PRINTABLE_WIDTH; dstxx++)
					{
						// Same proportional mapping across the row; srcx stays below width, the
						// length of buf.
						int srcx = dstxx * width / PAPER_PRINTABLE_WIDTH;
						int argb = buf[srcx];
						iWhiteCheck &= (argb | 0xFF000000);
						pixels[dstx++] = (byte)(argb >> 16);				// tranfer red
						pixels[dstx++] = (byte)(argb >> 8);					// green
						pixels[dstx++] = (byte)argb;						// blue
					}
				}
				else
				{
					// Remove alpha channel
					{
						int dstx = 0;
						for (int dstxx=0; dstxx<PAPER_PRINTABLE_WIDTH; dstxx++)
						{
							int srcx = dstxx * width / PAPER_PRINTABLE_WIDTH;
							int argb = buf[srcx];
							int a = (argb >> 24) & 0xFF;
							iWhiteCheck &= (argb | 0xFF000000);
							pixels[dstx++] = g_compWithAlpha[a][(argb >> 16) & 0xFF];	// transfer red
							pixels[dstx++] = g_compWithAlpha[a][(argb >> 8) & 0xFF];	// green
							pixels[dstx++] = g_compWithAlpha[a][argb  & 0xFF];			// blue
						}
					}
				}
					
				if (iWhiteCheck == 0xFFFFFFFF)
					continue;	// optimize - white lines don't need to be transmitted
					
				// Rows always start at X 0 and Y is the output row, so skipped white rows simply
				// leave blank paper.
				writeRasterLine(0, dsty, pixels);
	  		}
	  		
	  		_escp.write(ESCPR_END_PAGE);
	  		_escp.write(END_JOB);	
	  		exitEscpr();
	  		return this;
	  	}
	
	@Override public PrinterRendererInterface addCopierBitmapFullPage(Bitmap image) throws PrinterRenderException
	  	{
	  		initLookups();
	  		
	  		// Computed from the unturned image before any rows are written; its lookup maps gray
	  		// values when isTextDocument is true.
	  		PrinterRenderUtils.CheckTextDocumentResult imageStats = PrinterRenderUtils.isTextDocument(image);
	  		
	  		int width = image.getWidth();
	  		int height = image.getHeight();
			boolean bRotate = (height < width);
	  		if (bRotate)
	  		{
	  			width = image.getHeight();
	  			height = image.getWidth();
	  		}
	  		initEscpr();
	  		writeStartJob();
	  		_escp.write(ESCPR_START_PAGE);
	  		
	  		int[] buf = new int[width];
	  		byte[] pixels = new byte[PAPER_PRINTABLE_WIDTH*3];
	  		for (int dsty=0; dsty<PAPER_PRINTABLE_HEIGHT; dsty++)
	  		{
	  			int srcy = dsty * height / PAPER_PRINTABLE_HEIGHT;
				if (bRotate)
					image.getPixels(buf, 0, 1,  height-1-srcy, 0,  1,  width);
				else
					image.getPixels(buf, 0, width, 0, srcy, width, 1);
					
				int iWhiteCheck = 0xFFFFFFFF;
					
				if (!image.hasAlpha())
				{
					int dstx = 0;
					for (int dstxx=0; dstxx<PAPER_PRINTABLE_WIDTH; dstxx++)
					{
						int srcx = dstxx * width / PAPER_PRINTABLE_WIDTH;
						int argb = buf[srcx];
						// Gray conversion only applies to opaque images; images with alpha take
						// the blended-colour path below whatever the stats say.
						if (imageStats.isTextDocument)
						{
							// convert to gray and apply the text contrast lookup
							int luma = ((argb >> 16) & 0xFF) * 76;		// red
							luma += ((argb >> 8) & 0xFF) * 150;			// green
							luma += (argb  & 0xFF) * 29;				// blue
							// The weights 76, 150 and 29 add up to 255, so dividing by 255 keeps
							// luma in 0..255 for the lookup; pure white gives 255*255/255 = 255
							// and pure green gives 150.
							luma /= 255;
							luma = imageStats.lookup[luma] & 0xFF;
							// Only the gray byte is tested, with the upper bits forced on, so a
							// row is skipped when every mapped gray value is 255.
							iWhiteCheck &= (luma | 0xFFFFFF00);
							pixels[dstx++] = (byte)luma;
							pixels[dstx++] = (byte)luma;
							pixels[dstx++] = (byte)luma;
						}
						else
						{
							iWhiteCheck &= (argb | 0xFF000000);
							pixels[dstx++] = (byte)(argb >> 16);				// tranfer red
							pixels[dstx++] = (byte)(argb >> 8);					// green
							pixels[dstx++] = (byte)argb;						// blue
						}
					}
				}
				else
				{
					// Remove alpha channel
					{
						int dstx = 0;
						for (int dstxx=0; dstxx<PAPER_PRINTABLE_WIDTH; dstxx++)
						{
							int srcx = dstxx * width / PAPER_PRINTABLE_WIDTH;
							int argb = buf[srcx];
							int a = (argb >> 24) & 0xFF;
							iWhiteCheck &= (argb | 0xFF000000);
							pixels[dstx++] = g_compWithAlpha[a][(argb >> 16) & 0xFF];	// transfer red
							pixels[dstx++] = g_compWithAlpha[a][(argb >> 8) & 0xFF];	// green
							pixels[dstx++] = g_compWithAlpha[a][argb  & 0xFF];			// blue
						}
					}
				}
					
				if (iWhiteCheck == 0xFFFFFFFF)
					continue;	// optimize - white lines don't need to be transmitted
					
				writeRasterLine(0, dsty, pixels);
	  		}
	  		
	  		_escp.write(ESCPR_END_PAGE);
	  		_escp.write(END_JOB);	
	  		exitEscpr();
	  		return this;
	  	}
	
	
	/**
	 * Fixed command bytes written verbatim; the remote-mode ones used here (JS, JH, JE) are sent
	 * only between ENTER_REMOTE_MODE and EXIT_REMOTE_MODE by initEscpr and exitEscpr.
	 */
	static final byte[] ENTER_REMOTE_MODE = new byte[] {0x1b, 0x28, 0x52, 0x08, 0x00, 0x00, 0x52, 0x45, 0x4d, 0x4f, 0x54, 0x45, 0x31};
	static final byte[] REMOTE_JS = new byte[] {0x4a, 0x53, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00};
	static final byte[] REMOTE_HD = new byte[] {0x48, 0x44, 0x03, 0x00, 0x00, 0x03, (byte)0xFF};
	static final byte[] REMOTE_JH = new byte[] {0x4a, 0x48, 0x0e, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x45, 0x53, 0x43, 0x50, 0x52, 0x4c, 0x69, 0x62};
	static final byte[] REMOTE_PP = new byte[] {0x50, 0x50, 0x03, 0x00, 0x00, 0x00, 0x00};
	static final byte[] REMOTE_JE = new byte[] {0x4a, 0x45, 0x01, 0x00, 0x00};
	static final byte[] EXIT_REMOTE_MODE = new byte[] {0x1b, 0x00, 0x00, 0x00};
	static final byte[] ESCPR_MODE_RGB = new byte[] {0x1b, 0x28, 0x52, 0x06, 0x00, 0x00, 0x45, 0x53, 0x43, 0x50, 0x52};
	static final byte[] JOBCMD_RGB_PREFIX = new byte[] {0x1b, 0x6a, 0x16, 0x00, 0x00, 0x00, 0x73, 0x65, 0x74, 0x6a};
	/**
	 * The start and end page pair brackets the raster lines in every add method; END_JOB follows
	 * the page end and precedes exitEscpr.
	 */
	static final byte[] ESCPR_START_PAGE = new byte[] {0x1b, 0x70, 0x00, 0x00, 0x00, 0x00, 0x73, 0x74, 0x74, 0x70};
	static final byte[] ESCPR_END_PAGE = new byte[] {0x1b, 0x70, 0x01, 0x00, 0x00, 0x00, 0x65, 0x6e, 0x64, 0x70, 0x00};
	static final byte[] END_JOB = new byte[] {0x1b, 0x6a, 0x00, 0x00, 0x00, 0x00, 0x65, 0x6e, 0x64, 0x6a};
}
