package com.obmetra.send2printer.printer_renderer.pjl.codes;

import com.obmetra.send2printer.printer_renderer.PrinterRenderException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes PCL 5 / PCL3GUI escape sequences and PJL commands to a stream. Numbers are written as
 * ASCII decimal, so rgWidth(2400) writes ESC "*r2400S". Every write error becomes a
 * PrinterRenderException.
 */
public class Pcl5Generic
{
	static final byte ESC = 0x1b;
	/** Universal Exit Language: leaves any printer language and returns to PJL */
	static final String UEL = "\u001b%-12345X";
	/** NUL padding some printers need to settle before a job; they discard it */
	public static final byte[] blank = new byte[64];

	OutputStream _os;

	public Pcl5Generic(OutputStream os)
	{
		_os = os;
	}

	public void write(byte[] data) throws PrinterRenderException
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int iOffset, int iLength) throws PrinterRenderException
	{
		try { _os.write(data, iOffset, iLength); }
		catch (IOException e) { throw new PrinterRenderException("write failed", e, this); }
	}

	/** one byte, the low 8 bits of b */
	public void write(int b) throws PrinterRenderException
	{
		try { _os.write(b); }
		catch (IOException e) { throw new PrinterRenderException("write failed", e, this); }
	}

	/** each char as one byte (ISO-8859-1) */
	public void write(String str) throws PrinterRenderException
	{
		try { write(str.getBytes("ISO-8859-1")); }
		catch (IOException e) { throw new PrinterRenderException("write failed", e, this); }
	}

	public void writeShortBe(int value) throws PrinterRenderException
	{
		write(value >> 8);
		write(value);
	}

	public void writeIntBe(int value) throws PrinterRenderException
	{
		writeShortBe(value >> 16);
		writeShortBe(value);
	}

	public void flush() throws PrinterRenderException
	{
		try { _os.flush(); }
		catch (IOException e) { throw new PrinterRenderException("flush failed", e, this); }
	}

	/** ESC, then the prefix, the value in decimal and the suffix: esc("*b", 12, "W") */
	public void esc(String strPrefix, int value, String strSuffix) throws PrinterRenderException
	{
		write(ESC);
		write(strPrefix + value + strSuffix);
	}

	/** a relative move: the value with its sign, so +2 and -2 */
	void escSigned(String strPrefix, int value, String strSuffix) throws PrinterRenderException
	{
		write(ESC);
		write(strPrefix + (value < 0 ? "" : "+") + value + strSuffix);
	}

	// --------------------------------------------------------------- job control

	/** ESC E: back to the user defaults, ends the page */
	public void printerReset() throws PrinterRenderException
	{
		write(ESC);
		write('E');
	}

	public void uel() throws PrinterRenderException
	{
		write(UEL);
	}

	/** one PJL command line: "@PJL SET COLORMODE=MONO" */
	public void pjl(String strCommand) throws PrinterRenderException
	{
		write("@PJL " + strCommand + "\r\n");
	}

	public void pjlLanguage(String strLanguage) throws PrinterRenderException
	{
		pjl("ENTER LANGUAGE=" + strLanguage);
	}

	/** starts a PJL job in the given language (PCL, PCL3GUI) with the printer reset */
	public void prologue(String strLanguage) throws PrinterRenderException
	{
		uel();
		write("@PJL\r\n");
		pjlLanguage(strLanguage);
		printerReset();
	}

	/** ends a job started by prologue */
	public void epilogue() throws PrinterRenderException
	{
		printerReset();
		uel();
		flush();
	}

	/** starts a plain PCL job without PJL */
	public void initialReset() throws PrinterRenderException
	{
		uel();
		printerReset();
	}

	/** ends a job started by initialReset */
	public void finalReset() throws PrinterRenderException
	{
		printerReset();
		uel();
		flush();
	}

	// --------------------------------------------------------------- text

	public void print(String str) throws PrinterRenderException
	{
		write(str);
	}

	public void println(String str) throws PrinterRenderException
	{
		write(str);
		println();
	}

	public void println() throws PrinterRenderException
	{
		write("\r\n");
	}

	// --------------------------------------------------------------- cursor

	/** ESC &u#D: units per inch for the unit moves below */
	public void unitOfMeasurement(int iUnitsPerInch) throws PrinterRenderException
	{
		esc("&u", iUnitsPerInch, "D");
	}

	public void hcpaUnit(int x) throws PrinterRenderException
	{
		esc("*p", x, "X");
	}

	public void vcpaUnit(int y) throws PrinterRenderException
	{
		esc("*p", y, "Y");
	}

	public void hcprUnit(int dx) throws PrinterRenderException
	{
		escSigned("*p", dx, "X");
	}

	public void vcprUnit(int dy) throws PrinterRenderException
	{
		escSigned("*p", dy, "Y");
	}

	/** absolute column in decipoints (720 per inch) */
	public void hcpaDecipoint(int x) throws PrinterRenderException
	{
		esc("&a", x, "H");
	}

	public void vcpaDecipoint(int y) throws PrinterRenderException
	{
		esc("&a", y, "V");
	}

	// --------------------------------------------------------------- raster graphics

	public void rgResolution(int iDpi) throws PrinterRenderException
	{
		esc("*t", iDpi, "R");
	}

	/** source raster width in pixels */
	public void rgWidth(int iPixels) throws PrinterRenderException
	{
		esc("*r", iPixels, "S");
	}

	/** source raster height in rows */
	public void rgHeight(int iRows) throws PrinterRenderException
	{
		esc("*r", iRows, "T");
	}

	/** destination width in decipoints when the raster is started in scale mode */
	public void rgScaledWidth(int iDecipoints) throws PrinterRenderException
	{
		esc("*t", iDecipoints, "H");
	}

	public void rgScaledHeight(int iDecipoints) throws PrinterRenderException
	{
		esc("*t", iDecipoints, "V");
	}

	/** ESC *r#U: 1 one black plane, 3 RGB planes, -3 CMY planes */
	public void rgSimpleColor(int iPlanes) throws PrinterRenderException
	{
		esc("*r", iPlanes, "U");
	}

	/** ESC *v#W: configure image data, the colour space and bits per pixel of the rows */
	public void rgConfigureImageData(byte[] cid) throws PrinterRenderException
	{
		esc("*v", cid.length, "W");
		write(cid);
	}

	/** ESC *g#W: configure raster data, the planes and levels of a PCL3GUI raster */
	public void rgConfigureRasterData(byte[] crd) throws PrinterRenderException
	{
		esc("*g", crd.length, "W");
		write(crd);
	}

	/** ESC *r#A: 0 or 1 start at the left margin or the cursor, 2 or 3 the same with scaling */
	public void rgStart(int iMode) throws PrinterRenderException
	{
		esc("*r", iMode, "A");
	}

	public void rgCompression(int iMethod) throws PrinterRenderException
	{
		esc("*b", iMethod, "M");
	}

	/** one plane of a row; the row's last plane goes with rgDataRow */
	public void rgDataPlanar(byte[] data) throws PrinterRenderException
	{
		esc("*b", data.length, "V");
		write(data);
	}

	/** the row's data (or its last plane), moving to the next row */
	public void rgDataRow(byte[] data) throws PrinterRenderException
	{
		esc("*b", data.length, "W");
		write(data);
	}

	public void rgEnd() throws PrinterRenderException
	{
		write(ESC);
		write("*rC");
	}
}
