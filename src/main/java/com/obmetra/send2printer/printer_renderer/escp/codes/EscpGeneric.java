/*
 * Provides byte-level output for a printer renderer: single bytes, byte arrays, strings at one
 * byte per char, and 16- or 32-bit integers in either byte order, with printerReset, formFeed and
 * flush built on top. The 4-byte writers call the 2-byte ones, which call the single-byte write,
 * so byte order follows from call order. Nothing here buffers or closes the stream; whoever owns
 * it does that.
 */
package com.obmetra.send2printer.printer_renderer.escp.codes;

import com.obmetra.send2printer.printer_renderer.PrinterRenderException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes ESC/P 2 and ESC/P-R commands and their binary arguments to a stream. Every write error
 * becomes a PrinterRenderException.
 */
public class EscpGeneric
{
	static final byte ESC = 0x1b;
	static final byte FF = 0x0c;

	OutputStream _os;

	public EscpGeneric(OutputStream os)
	{
		_os = os;
	}

	public void write(byte[] data) throws PrinterRenderException
	{
		try { _os.write(data); }
		catch (IOException e) { throw new PrinterRenderException("write failed", e, this); }
	}

	public void write(byte b) throws PrinterRenderException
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

	public void writeBigEndian2Bytes(int value) throws PrinterRenderException
	{
		// High byte first. The cast keeps only the low 8 bits, so 0x0102 writes 01 02 and any bits
		// above 16 are dropped.
		write((byte)(value >> 8));
		write((byte)value);
	}

	public void writeBigEndian4Bytes(int value) throws PrinterRenderException
	{
		writeBigEndian2Bytes(value >> 16);
		writeBigEndian2Bytes(value);
	}

	public void writeLittleEndian2Bytes(int value) throws PrinterRenderException
	{
		// Low byte first, the order the ESC ( commands take their lengths and values in: 0x0102
		// writes 02 01.
		write((byte)value);
		write((byte)(value >> 8));
	}

	public void writeLittleEndian4Bytes(int value) throws PrinterRenderException
	{
		// Low half first, then the high half: 0x00010203 writes 03 02 01 00.
		writeLittleEndian2Bytes(value);
		writeLittleEndian2Bytes(value >> 16);
	}

	/** ESC followed by the command characters: esc("@") */
	public void esc(String strCommand) throws PrinterRenderException
	{
		write(ESC);
		write(strCommand);
	}

	/** ESC @: back to the power-on settings */
	public void printerReset() throws PrinterRenderException
	{
		esc("@");
	}

	/** ejects the page */
	public void formFeed() throws PrinterRenderException
	{
		write(FF);
	}

	public void flush() throws PrinterRenderException
	{
		try { _os.flush(); }
		catch (IOException e) { throw new PrinterRenderException("flush failed", e, this); }
	}
}
