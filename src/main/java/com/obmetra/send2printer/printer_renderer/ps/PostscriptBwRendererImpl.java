/*
 * Writes text and Android bitmaps into a PostScript job as one-bit black-and-white output, with
 * PostscriptBase emitting the actual PostScript commands. Text given to print is buffered and
 * drawn at the left margin by println, which advances a shared vertical position that addBitmap
 * and moveRelativeRow also move. Bitmaps are converted to gray, blended over white by alpha, and
 * expanded into 2x2 one-bit cells taken from the static tables built by initLookups. The cells are
 * then streamed as hex rows right after an inline image command. startJob selects the font that
 * println's text uses, and endJob emits the page and closes the job.
 */
package com.obmetra.send2printer.printer_renderer.ps;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.send2printer.printer_renderer.PrinterRenderException;
import com.obmetra.send2printer.printer_renderer.PrinterRenderUtils;
import com.obmetra.send2printer.printer_renderer.PrinterRendererInterface;
import com.obmetra.send2printer.printer_renderer.ps.codes.PostscriptBase;

import java.io.OutputStream;

public class PostscriptBwRendererImpl implements PrinterRendererInterface {
    static final int DPI = 72;
	final static int PAPER_WIDTH = DPI * 17 / 2; // 612
	final static int PAPER_HEIGHT = DPI * 11; // 792
	/**
	 * Multiplying before dividing gives 72 * 36 / 72 = 36 points, half an inch; dividing 36/72
	 * first would truncate to 0.
	 */
	final static int PAPER_LEFT_MARGIN = DPI * 36/72;
	final static int PAPER_BOTTOM_MARGIN = DPI * 36/72;
	/**
	 * Font size in points passed to setfont, and also the amount println adds to the row position
	 * per line.
	 */
	final static int TEXT_HEIGHT = 9;

    public static final String TAG = PostscriptBwRendererImpl.class.getSimpleName();

    PostscriptBase _ps;
    /**
     * Holds text from print until println writes it as a single line.
     */
    StringBuilder _textBuf;
    /**
     * Vertical position of the current row in points. It starts at 36, grows by TEXT_HEIGHT per
     * println, by an image's height when addBitmap gets posY -1, and by moveRelativeRow.
     */
    int _currYPos;
    /**
     * Suffix for the PostScript string names picstr0, picstr1 and so on; each image call takes the
     * next number, so names never repeat within one renderer.
     */
    int _imageSymbolCounter;
    /**
     * Hex digits for sendRowAsHex, which writes each byte as two of them, high nibble first.
     */
    static final char[] _hex = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public PostscriptBwRendererImpl(OutputStream os) throws PrinterRenderException {
        _ps = new PostscriptBase(os, PAPER_WIDTH, PAPER_HEIGHT);
        _textBuf = new StringBuilder();
        _currYPos = PAPER_LEFT_MARGIN;
        _imageSymbolCounter = 0;
    }


    @Override
    public void startJob() throws Exception {
        _ps.startJob();
        // Courier-Bold at 9 points, the same TEXT_HEIGHT that println adds per line.
        _ps.setfont("Courier-Bold", TEXT_HEIGHT);
    }

    @Override
    public void endJob() throws Exception {
        // This class issues showpage only here, just before the job is closed.
        _ps.showpage();
        _ps.endJob();
    }

    @Override
    public PrinterRendererInterface print(String strText) throws PrinterRenderException {
        // Nothing is sent yet; the text waits in the buffer until a println.
        _textBuf.append(strText);
        return this;
    }

    @Override
    public PrinterRendererInterface println(String strText) throws PrinterRenderException {
        _textBuf.append(strText);
        // Delegating lets the appended text go out together with any earlier print text as one
        // line.
        return println();
    }

    @Override
    public PrinterRendererInterface println() throws PrinterRenderException {
        // The position advances before drawing, so the first line lands at 36 + 9 = 45 points
        // rather than at the start value.
        _currYPos += TEXT_HEIGHT;
        _ps.text(PAPER_LEFT_MARGIN, _currYPos, _textBuf.toString());
        // Clearing keeps the text from repeating on the next line; a println with an empty buffer
        // still advances one row.
        _textBuf.setLength(0);
        return this;
    }

    /**
     * Shared 256x256 tables indexed by [alpha][gray] and filled once by initLookups.
     * g_line0WithAlpha gives the two bits of a cell's first output row, and g_line1WithAlpha gives
     * those of its second row.
     */
    static byte[][] g_line0WithAlpha;
    static byte[][] g_line1WithAlpha;

    // Builds the 2x2 dither patterns indexed by [alpha][gray], blending the gray value onto white
    static void initLookups() {

        // The tables are built only on the first image call; every bitmap method calls this first
        // because its pixel loops index the tables directly.
        if (g_line0WithAlpha == null) {
            g_line0WithAlpha = new byte[256][256];
            g_line1WithAlpha = new byte[256][256];

            for (int x = 0; x < 256; x++) {
                for (int y = 0; y < 256; y++) {
                    // Composites gray y with alpha x over white. Opaque gray 100 gives 100, alpha
                    // 0 gives 255, and alpha 128 over black gives 0 + 127 = 127. The result stays
                    // within 0..255, so the mask leaves it unchanged.
                    int pixel = ((y * x) / 255 + (255 - x)) & 0xff;

                    // Five bands set 0, 1, 2, 3 or all 4 bits of the cell. With the image
                    // operator's default decoding a set bit is white, so lighter grays get more
                    // white dots. Gray 127 falls in the third band and gives binary 10 over 01.
                    if (pixel <= 48) {
                        g_line0WithAlpha[x][y] = 0;
                        g_line1WithAlpha[x][y] = 0;
                    }
                    else if (pixel <= 100) {
                        g_line0WithAlpha[x][y] = 2;
                        g_line1WithAlpha[x][y] = 0;
                    }
                    else if (pixel <= 152) {
                        g_line0WithAlpha[x][y] = 2;
                        g_line1WithAlpha[x][y] = 1;
                    }
                    else if (pixel <= 204) {
                        g_line0WithAlpha[x][y] = 3;
                        g_line1WithAlpha[x][y] = 1;
                    }
                    else {
                        g_line0WithAlpha[x][y] = 3;
                        g_line1WithAlpha[x][y] = 3;
                    }
                }
            }
        }
    }

    /**
     * Places a bitmap at roughly its 300-dpi size, offset from the left margin and the current
     * row.
     */
    @Override
    public PrinterRendererInterface addBitmap(Bitmap image, int posX, int posY) throws PrinterRenderException {

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        // posX and posY are in 300-dpi units and become points through * 72 / 300, so 300 gives
        // 72, one inch. Zero or negative offsets, including -1, add nothing.
        int psPosX = PAPER_LEFT_MARGIN + (posX > 0 ? posX * DPI/300 : 0);
        // Reads _currYPos before the posY -1 advance, so an auto-placed image starts at the
        // current row and the next row begins psHeight further down the count.
        int psPosY = _currYPos + (posY > 0 ? posY * DPI/300 : 0);
        // The image size is mapped the same way, so a 600-pixel-wide bitmap is 144 points wide;
        // max keeps a tiny image at least one point wide.
        int psWidth = Math.max(1,imageWidth * DPI/300);
        int psHeight = Math.max(1,imageHeight * DPI/300);

        // posY == -1 means auto position below the current row

        if (posY == -1)
            _currYPos += psHeight;

        initLookups();

        // gsave and the closing grestore confine the translate and scale to this image, so later
        // text is drawn in the unscaled coordinates.
        _ps.gsave();

        // round up to whole bytes
        int matrixWidth = ((imageWidth + 7)/8)*8;
        // round up to an even number of rows
        int matrixHeight = ((imageHeight + 1)/2)*2;

        String imageDataName = "picstr" + _imageSymbolCounter++;

        // A string of matrixWidth/8 bytes holds one output row. readhexstring fills it on each
        // call, so every row sent must have exactly that many bytes; width 10 gives matrixWidth 16
        // and a 2-byte string.
        _ps.cmdln("/" + imageDataName + " " + matrixWidth/8 + " string def");
        // Example: psPosY 45 and psHeight 144 give a translation of -(792 - 45 - 144) = -603.
        _ps.translate(psPosX, -(PAPER_HEIGHT-psPosY-psHeight));
        // Scaling by the image size in points makes the unit square that the image operator fills
        // cover the image area.
        _ps.scale(psWidth, psHeight);

        _ps.cmdln(matrixWidth + " " + matrixHeight + " 1");
        // This matrix maps the first data row to the top of the unit square, so rows are sent top
        // to bottom.
        _ps.cmdln("["+matrixWidth +" 0 0 " + (-matrixHeight) + " 0 " + matrixHeight +"]");
        // The data procedure reads hex straight from the job stream, which is why the pixel rows
        // are written right after the image command.
        _ps.cmdln("{currentfile " + imageDataName + " readhexstring pop}");
        _ps.cmdln("image");

        // Holds one source row of ARGB ints from getPixels.
        int buf[] = new int[imageWidth];

        // Each output byte covers 8 source columns, so (width+7)/8 bytes matches the picstr string
        // length.
        byte pixelR0[] = new byte[(imageWidth+7)/8];
        byte pixelR1[] = new byte[(imageWidth+7)/8];
        char pixelHex[] = new char[pixelR0.length*2];

        // Without alpha, every pixel is looked up as fully opaque, alpha 255.
        boolean bHasAlpha = image.hasAlpha();

        // Each source row becomes 2 output rows; every second source pixel becomes 2 output bits
        for (int y = 0; y < imageHeight; y+=2)
        {
            // Only even source rows are read, and each one yields both rows of its cells, so the
            // output height stays matrixHeight. Five rows give y = 0, 2, 4 and therefore 6 output
            // rows.
            image.getPixels(buf, 0, imageWidth, 0, y, imageWidth, 1);

            // 4 sampled pixels per output byte
            for (int xDest = 0, x = 0 ; x < imageWidth ; )
            {
                // Samples x, x+2, x+4 and x+6 fill one byte with four 2-bit cells, so its 8 bits
                // stand for the 8 source columns it covers.
                byte newPixel0;
                byte newPixel1;
                {
                    // The gray weights 76 + 150 + 29 sum to 255, so white gives 255 and pure red
                    // gives 76.
                    int thisPixel = buf[x];

                    // Convert to gray using integer arithmetic
                    int value = (
                            ((thisPixel>>16) & 0xff)*76 +
                                    ((thisPixel>>8) & 0xff)*150 +
                                    (thisPixel & 0xff)*29
                    ) / 255;

                    // The shift puts the first cell in bits 7-6; the later samples fill bits 5-4,
                    // 3-2 and 1-0.
                    newPixel0 = (byte)(g_line0WithAlpha[bHasAlpha ? (thisPixel >> 24) & 0xff : 0xff][value] << 6);
                    newPixel1 = (byte)(g_line1WithAlpha[bHasAlpha ? (thisPixel >> 24) & 0xff : 0xff][value] << 6);

                    x+=2;
                }

                // Samples past the right edge are skipped and leave their bits 0; with width 10
                // the second byte gets only the sample at x = 8.
                if (x < imageWidth) {
                    int thisPixel = buf[x];
                    int alphaVal = bHasAlpha ? (thisPixel >> 24) & 0xff : 0xff;

                    // Convert to gray using integer arithmetic
                    int value = (
                            ((thisPixel>>16) & 0xff)*76 +
                                    ((thisPixel>>8) & 0xff)*150 +
                                    (thisPixel & 0xff)*29
                    ) / 255;

                    newPixel0 |= g_line0WithAlpha[alphaVal][value] << 4;
                    newPixel1 |= g_line1WithAlpha[alphaVal][value] << 4;
                }

                x+=2;

                if (x < imageWidth) {
                    int thisPixel = buf[x];
                    int alphaVal = bHasAlpha ? (thisPixel >> 24) & 0xff : 0xff;

                    // Convert to gray using integer arithmetic
                    int value = (
                            ((thisPixel>>16) & 0xff)*76 +
                                    ((thisPixel>>8) & 0xff)*150 +
                                    (thisPixel & 0xff)*29
                    ) / 255;

                    newPixel0 |= g_line0WithAlpha[alphaVal][value] << 2;
                    newPixel1 |= g_line1WithAlpha[alphaVal][value] << 2;
                }
                x+=2;

                if (x < imageWidth) {
                    int thisPixel = buf[x];
                    int alphaVal = bHasAlpha ? (thisPixel >> 24) & 0xff : 0xff;

                    // Convert to gray using integer arithmetic
                    int value = (
                            ((thisPixel>>16) & 0xff)*76 +
                                    ((thisPixel>>8) & 0xff)*150 +
                                    (thisPixel & 0xff)*29
                    ) / 255;

                    newPixel0 |= g_line0WithAlpha[alphaVal][value];
                    newPixel1 |= g_line1WithAlpha[alphaVal][value];
                }
                x+=2;

                pixelR0[xDest] = newPixel0;
                pixelR1[xDest] = newPixel1;
                xDest++;

            }   // loop for x

            // Both rows of the cells are sent in order, first-row patterns before second-row
            // patterns.
            sendRowAsHex(pixelR0, pixelHex);
            sendRowAsHex(pixelR1, pixelHex);
        }   // loop for y

        _ps.grestore();

        return this;
    }

    /**
     * Writes one byte row as hex into the caller's char buffer, which is twice the row length,
     * then a newline that readhexstring skips as whitespace. Byte 0xA5 becomes 'A' then '5'.
     */
    void sendRowAsHex(byte [] r, char pixelHex[]) {
        int j = 0;
        for (int i=0 ; i < r.length ; i++)
        {
            // The mask reads the byte as unsigned, so (byte)0xA5 gives 165 rather than -91.
            int v = (r[i] & 0x0ff);
            pixelHex[j++] = _hex[(v >> 4) & 0x0f];
            pixelHex[j++] = _hex[v & 0x0f];
        }

        _ps.write(pixelHex);
        _ps.write('\n');
    }


    /**
     * Fills the 540 by 720 point area inside the margins, independent of _currYPos, which this
     * method leaves unchanged.
     */
    @Override
    public PrinterRendererInterface addBitmapFullPage(Bitmap image) throws PrinterRenderException {
        initLookups();

        boolean bRotate = false;
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        Log.d(TAG, "in width=" + imageWidth + ", height=" + imageHeight);

        // A landscape bitmap is rotated: width and height swap here, and its columns are later
        // read as output rows.
        if (imageHeight < imageWidth) {
            bRotate = true;
            imageWidth = image.getHeight();
            imageHeight = image.getWidth();
        }

        int psWidth = 540; // page width minus left and right margins
        int psHeight = 720; // page height minus top and bottom margins

        _ps.gsave();

        // The data size is fixed whatever the bitmap: 2400 bits across 540 points and 3000 rows
        // across 720 points. Every bitmap is resampled to it, so each axis is stretched
        // independently.
        int matrixWidth = 2400;
        int matrixHeight = 3000;

        String imageDataName = "picstr" + _imageSymbolCounter++;

        _ps.cmdln("/" + imageDataName + " " + matrixWidth/8 + " string def");
        // Offsets the origin by the 36-point margin on both axes.
        _ps.translate(PAPER_LEFT_MARGIN, -PAPER_BOTTOM_MARGIN);
        _ps.scale(psWidth, psHeight);
        _ps.cmdln(matrixWidth + " " + matrixHeight + " 1");
        _ps.cmdln("["+matrixWidth +" 0 0 " + (-matrixHeight) + " 0 " + matrixHeight +"]");
        _ps.cmdln("{currentfile " + imageDataName + " readhexstring pop}");
        _ps.cmdln("image");

        int buf[] = new int[imageWidth];

        // Rows are 2400/8 = 300 bytes, the picstr length.
        byte pixelR0[] = new byte[matrixWidth/8];
        byte pixelR1[] = new byte[matrixWidth/8];
        char pixelHex[] = new char[pixelR0.length*2];

        boolean bHasAlpha = image.hasAlpha();

        // Scale the image to the fixed matrix, 2 output rows per sampled row
        for (int y = 0; y < matrixHeight; y+=2)
        {

            // Nearest source row for output row y: with 1500 rows, y = 2 maps to 1. Only even y
            // are sampled, and each yields two output rows.
            int actualY = (y * imageHeight) / matrixHeight;
            // When rotated, one original column is read into buf with stride 1, top to bottom.
            // Output row 0 comes from the rightmost column, because imageHeight-1 is the original
            // width minus one.
            if (bRotate)
                image.getPixels(buf, 0, 1, imageHeight-1-actualY, 0, 1, imageWidth);
            else
                image.getPixels(buf, 0, imageWidth, 0, actualY, imageWidth, 1);

            // 4 sampled pixels per output byte
            int iWhiteCheck = 0xffffffff;
            for (int xDest = 0, xt = 0 ; xt < matrixWidth ; )
            {
                // Nearest source column: with imageWidth 1200, xt = 2 gives 1. xt steps by 2, so
                // each byte covers 8 of the 2400 columns.
                int x = (xt * imageWidth) / matrixWidth;

                byte newPixel0;
                byte newPixel1;
                {
                    int thisPixel = buf[x];
                    int alphaVal = bHasAlpha ? (thisPixel >> 24) & 0xff : 0xff;

                    iWhiteCheck &= (0xff000000 | thisPixel);

                    // Convert to gray using integer arithmetic
                    int value = (
                            ((thisPixel>>16) & 0xff)*76 +
                                    ((thisPixel>>8) & 0xff)*150 +
                                    (thisPixel & 0xff)*29
                    ) / 255;

                    newPixel0 = (byte)(g_line0WithAlpha[alphaVal][value] << 6);
                    newPixel1 = (byte)(g_line1WithAlpha[alphaVal][value] << 6);

                    xt+=2;
                }


                // Each later sample in the byte is guarded, as in addBitmap; with 2400 columns the
                // guards always pass.
                if (xt < matrixWidth) {
                    x = (xt * imageWidth) / matrixWidth;

                    int thisPixel = buf[x];
                    int alphaVal = bHasAlpha ? (thisPixel >> 24) & 0xff : 0xff;

                    iWhiteCheck &= (0xff000000 | thisPixel);

                    // Convert to gray using integer arithmetic
                    int value = (
                            ((thisPixel>>16) & 0xff)*76 +
                                    ((thisPixel>>8) & 0xff)*150 +
                                    (thisPixel & 0xff)*29
                    ) / 255;

                    newPixel0 |= g_line0WithAlpha[alphaVal][value] << 4;
                    newPixel1 |= g_line1WithAlpha[alphaVal][value] << 4;
                }

                xt+=2;

                if (xt < matrixWidth) {
                    x = (xt * imageWidth) / matrixWidth;
                    int thisPixel = buf[x];
                    int alphaVal = bHasAlpha ? (thisPixel >> 24) & 0xff : 0xff;

                    iWhiteCheck &= (0xff000000 | thisPixel);

                    // Convert to gray using integer arithmetic
                    int value = (
                            ((thisPixel>>16) & 0xff)*76 +
                                    ((thisPixel>>8) & 0xff)*150 +
                                    (thisPixel & 0xff)*29
                    ) / 255;

                    newPixel0 |= g_line0WithAlpha[alphaVal][value] << 2;
                    newPixel1 |= g_line1WithAlpha[alphaVal][value] << 2;
                }
                xt+=2;

                if (xt < matrixWidth) {
                    x = (xt * imageWidth) / matrixWidth;
                    int thisPixel = buf[x];
                    int alphaVal = bHasAlpha ? (thisPixel >> 24) & 0xff : 0xff;

                    iWhiteCheck &= (0xff000000 | thisPixel);

                    // Convert to gray using integer arithmetic
                    int value = (
                            ((thisPixel>>16) & 0xff)*76 +
                                    ((thisPixel>>8) & 0xff)*150 +
                                    (thisPixel & 0xff)*29
                    ) / 255;

                    newPixel0 |= g_line0WithAlpha[alphaVal][value];
                    newPixel1 |= g_line1WithAlpha[alphaVal][value];
                }
                xt+=2;

                pixelR0[xDest] = newPixel0;
                pixelR1[xDest] = newPixel1;
                xDest++;

            }   // loop for x

            sendRowAsHex(pixelR0, pixelHex);
            sendRowAsHex(pixelR1, pixelHex);
        }   // loop for y

        _ps.grestore();

        return this;
    }

    /**
     * Uses the same resampling and rotation as addBitmapFullPage, but remaps the gray levels when
     * the bitmap is classified as a text document.
     */
    @Override
    public PrinterRendererInterface addCopierBitmapFullPage(Bitmap image) throws PrinterRenderException {

        initLookups();

        // Classification runs once on the whole unrotated bitmap before any resampling, and its
        // result applies to every sampled pixel.
        PrinterRenderUtils.CheckTextDocumentResult checkTextDocumentResult = PrinterRenderUtils.isTextDocument(image);

        boolean bRotate = false;
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        Log.d(TAG, "in width=" + imageWidth + ", height=" + imageHeight);

        if (imageHeight < imageWidth) {
            bRotate = true;
            imageWidth = image.getHeight();
            imageHeight = image.getWidth();
        }

        int psWidth = 540; // page width minus left and right margins
        int psHeight = 720; // page height minus top and bottom margins


        _ps.gsave();

        int matrixWidth = 2400;
        int matrixHeight = 3000;

        String imageDataName = "picstr" + _imageSymbolCounter++;

        _ps.cmdln("/" + imageDataName + " " + matrixWidth/8 + " string def");
        _ps.translate(PAPER_LEFT_MARGIN, -PAPER_BOTTOM_MARGIN);
        _ps.scale(psWidth, psHeight);
        _ps.cmdln(matrixWidth + " " + matrixHeight + " 1");
        _ps.cmdln("["+matrixWidth +" 0 0 " + (-matrixHeight) + " 0 " + matrixHeight +"]");
        _ps.cmdln("{currentfile " + imageDataName + " readhexstring pop}");
        _ps.cmdln("image");

        int buf[] = new int[imageWidth];

        byte pixelR0[] = new byte[matrixWidth/8];
        byte pixelR1[] = new byte[matrixWidth/8];
        char pixelHex[] = new char[pixelR0.length*2];

        boolean bHasAlpha = image.hasAlpha();

        // Scale the image to the fixed matrix, 2 output rows per sampled row
        for (int y = 0; y < matrixHeight; y+=2)
        {

            int actualY = (y * imageHeight) / matrixHeight;
            if (bRotate)
                image.getPixels(buf, 0, 1, imageHeight-1-actualY, 0, 1, imageWidth);
            else
                image.getPixels(buf, 0, imageWidth, 0, actualY, imageWidth, 1);

            // 4 sampled pixels per output byte
            int iWhiteCheck = 0xffffffff;
            for (int xDest = 0, xt = 0 ; xt < matrixWidth ; )
            {
                int x = (xt * imageWidth) / matrixWidth;

                byte newPixel0;
                byte newPixel1;
                {
                    int thisPixel = buf[x];
                    int alphaVal = bHasAlpha ? (thisPixel >> 24) & 0xff : 0xff;

                    // Convert to gray using integer arithmetic
                    int value = (
                            ((thisPixel>>16) & 0xff)*76 +
                                    ((thisPixel>>8) & 0xff)*150 +
                                    (thisPixel & 0xff)*29
                    ) / 255;

                    // text documents get their gray levels remapped
                    if (checkTextDocumentResult.isTextDocument) {
                        // Passes the computed gray through the table that isTextDocument returned,
                        // read as 0..255; alpha still comes from the original pixel.
                        value = checkTextDocumentResult.lookup[value] & 0xff;
                        iWhiteCheck &= (0xffffff00 | value);
                    }
                    else
                        iWhiteCheck &= (0xff000000 | thisPixel);

                    // The table lookup uses the remapped gray when the bitmap is a text document
                    // and the plain gray otherwise.
                    newPixel0 = (byte)(g_line0WithAlpha[alphaVal][value] << 6);
                    newPixel1 = (byte)(g_line1WithAlpha[alphaVal][value] << 6);

                    xt+=2;
                }


                if (xt < matrixWidth) {
                    x = (xt * imageWidth) / matrixWidth;

                    int thisPixel = buf[x];
                    int alphaVal = bHasAlpha ? (thisPixel >> 24) & 0xff : 0xff;

                    // Convert to gray using integer arithmetic
                    int value = (
                            ((thisPixel>>16) & 0xff)*76 +
                                    ((thisPixel>>8) & 0xff)*150 +
                                    (thisPixel & 0xff)*29
                    ) / 255;

                    if (checkTextDocumentResult.isTextDocument) {
                        value = checkTextDocumentResult.lookup[value] & 0xff;
                        iWhiteCheck &= (0xffffff00 | value);
                    }
                    else
                        iWhiteCheck &= (0xff000000 | thisPixel);

                    newPixel0 |= g_line0WithAlpha[alphaVal][value] << 4;
                    newPixel1 |= g_line1WithAlpha[alphaVal][value] << 4;
                }

                xt+=2;

                if (xt < matrixWidth) {
                    x = (xt * imageWidth) / matrixWidth;
                    int thisPixel = buf[x];
                    int alphaVal = bHasAlpha ? (thisPixel >> 24) & 0xff : 0xff;

                    // Convert to gray using integer arithmetic
                    int value = (
                            ((thisPixel>>16) & 0xff)*76 +
                                    ((thisPixel>>8) & 0xff)*150 +
                                    (thisPixel & 0xff)*29
                    ) / 255;

                    if (checkTextDocumentResult.isTextDocument) {
                        value = checkTextDocumentResult.lookup[value] & 0xff;
                        iWhiteCheck &= (0xffffff00 | value);
                    }
                    else
                        iWhiteCheck &= (0xff000000 | thisPixel);

                    newPixel0 |= g_line0WithAlpha[alphaVal][value] << 2;
                    newPixel1 |= g_line1WithAlpha[alphaVal][value] << 2;
                }
                xt+=2;

                if (xt < matrixWidth) {
                    x = (xt * imageWidth) / matrixWidth;
                    int thisPixel = buf[x];
                    int alphaVal = bHasAlpha ? (thisPixel >> 24) & 0xff : 0xff;

                    // Convert to gray using integer arithmetic
                    int value = (
                            ((thisPixel>>16) & 0xff)*76 +
                                    ((thisPixel>>8) & 0xff)*150 +
                                    (thisPixel & 0xff)*29
                    ) / 255;

                    if (checkTextDocumentResult.isTextDocument) {
                        value = checkTextDocumentResult.lookup[value] & 0xff;
                        iWhiteCheck &= (0xffffff00 | value);
                    }
                    else
                        iWhiteCheck &= (0xff000000 | thisPixel);

                    newPixel0 |= g_line0WithAlpha[alphaVal][value];
                    newPixel1 |= g_line1WithAlpha[alphaVal][value];
                }
                xt+=2;

                pixelR0[xDest] = newPixel0;
                pixelR1[xDest] = newPixel1;
                xDest++;

            }   // loop for x

            sendRowAsHex(pixelR0, pixelHex);
            sendRowAsHex(pixelR1, pixelHex);
        }   // loop for y

        // Restores the graphics state so the scale does not carry over to later output.
        _ps.grestore();

        return this;
    }



    @Override
    public void moveRelativeRow(int posX, int posY) throws PrinterRenderException {
        // Converts 300-dpi units to points, truncating toward zero, so 10 gives 2 and -10 gives
        // -2. The row that println and addBitmap place at moves; text always starts at the left
        // margin, so posX is not used.
        _currYPos += posY * DPI/300;
    }
}
