/*
 * Converts between byte arrays and Java integers in big-endian order. The readers mask each byte
 * with 0xff so negative bytes do not sign-extend, then shift and add. The writers store the lowest
 * byte at the highest offset and shift right. BJNP uses the writers to fill its header.
 */
package com.obmetra.send2printer.transport;

public class RawPrimitiveUtils
{
	// disallow any instance
	private RawPrimitiveUtils()
	{
	}
	
	public static int convertUnsignedByteToInt(byte b)
	{
		// The mask turns the signed byte 0xB4 (-76) into 180.
		return b & 0xff;
	}

	public static int convert4BytesToInt(byte[] buf, int iOffset)
	{
		// The result is an int, so a first byte of 0x80 or more gives a negative value: FF FF FF
		// FF reads as -1.
		return (convertUnsignedByteToInt(buf[iOffset++])<<24) +
			   (convertUnsignedByteToInt(buf[iOffset++])<<16) + 
		       (convertUnsignedByteToInt(buf[iOffset++])<<8) + 
			   convertUnsignedByteToInt(buf[iOffset++]);
	}

	public static int convertUnsignedShortToInt(byte[] buf, int iOffset)
	{
		return (convertUnsignedByteToInt(buf[iOffset++])<<8) +
		       convertUnsignedByteToInt(buf[iOffset++]);
	}

	public static long convertUnsignedIntToLong(byte[] buf, int iOffset)
	{
		// Casting the first byte to long before shifting keeps the result positive: FF FF FF FF
		// reads as 4294967295.
		return (((long)convertUnsignedByteToInt(buf[iOffset++]))<<24) +
			   (convertUnsignedByteToInt(buf[iOffset++])<<16) + 
		       (convertUnsignedByteToInt(buf[iOffset++])<<8) + 
			   convertUnsignedByteToInt(buf[iOffset++]);
	}
	

	public static void writeIntToUnsignedShort(int src, byte[] dest, int iDestOffset)
	{
		// Only the low 16 bits are kept. For example, 0x12345678 stores 0x56 at dest[iDestOffset]
		// and 0x78 at dest[iDestOffset+1]. The final shift has no effect.
		dest[iDestOffset+1] = (byte)src;
		src >>= 8;
		dest[iDestOffset] = (byte)src;
		src >>= 8;
	}
	
	public static void writeLongToUnsignedInt(long src, byte[] dest, int iDestOffset)
	{
		// For example, 70000 (0x00011170) is stored as 00 01 11 70. Bits above 32 are dropped.
		dest[iDestOffset+3] = (byte)src;
		src >>= 8;
		dest[iDestOffset+2] = (byte)src;
		src >>= 8;
		dest[iDestOffset+1] = (byte)src;
		src >>= 8;
		dest[iDestOffset] = (byte)src;
		src >>= 8;
	}
}
