package com.obmetra.common;

import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;

public class HexUtils {

	private static final char[] bcdLookup = {'0','1','2','3','4','5','6','7',
		  									 '8','9','A','B','C','D','E','F'};

	/** BCD Hex to a string buffer */
	public static void appendHex(StringBuilder buf, byte value) {
		// Masking after the shift drops the sign bits of a negative byte; for example, (byte)0xA5
		// gives 'A' and then '5'.
		buf.append(bcdLookup[(value>>4)&0xF]);
		buf.append(bcdLookup[value&0xF]);
	}

	/** byte array to a BCD Hex String 
	 * @param bSpace - put spaces between the hex octets? */
	public static final String bytesToHexStr(byte bcd[], int iOffset, int iLength, boolean bSpace) {
		// iOffset plus iLength must stay within bcd, or an ArrayIndexOutOfBoundsException is
		// thrown.
		StringBuilder s = new StringBuilder(iLength*2);

		int i = iOffset;
		while(iLength-->0) {
			byte b=bcd[iOffset++];
			// iOffset has already advanced, so a space goes before every byte except the first:
			// {0x01, 0xFF} gives "01 FF".
			if (bSpace && iOffset>i+1)
				s.append(" ");
			s.append(bcdLookup[(b>>>4) & 0x0f]);
			s.append(bcdLookup[b&0x0f]);
		}
		
		return s.toString();
	}
	
	/** byte array to a BCD Hex String */
	public static final String bytesToHexStr(byte bcd[]) {
		return bytesToHexStr(bcd, 0, bcd.length, true);
	}

	/** BCD string of Hex chars to bytes
	 * @throws NumberFormatException if there is a non-hex value */
	public static final byte[] hexStrToBytes(String s) {
		// Sized for the case with no spaces; the excess is trimmed below.
		byte[] bytes = new byte[s.length()/2];
		int iPos = 0;
		int iNew = 0;
		
		while (iPos<s.length()) {
			// Spaces are skipped only between pairs; a space inside a pair makes parseInt throw.
			while (iPos<s.length() && s.charAt(iPos) == ' ')
				iPos++;  // eat the spaces
			
			if (iPos+2<=s.length()) {
				bytes[iNew] = (byte) Integer.parseInt(s.substring(iPos, iPos+2), 16);			
				iNew++;
				iPos+=2;
			} else {
				break;  // a trailing single char cannot form a byte
			}
		}

		// trim off the excess
		byte[] trimmed = new byte[iNew];
		for (int i=0; i<iNew; i++)
			trimmed[i] = bytes[i];
				
		return trimmed;
	}
	
	/** prints out a string that is pretty for debugging purposes */
	protected static void printHexBlock(Writer out, String strHex) {
		int i;
		DecimalFormat format = new DecimalFormat("00000");
		
		// Each byte takes 3 chars ("XX "), so 60 chars make a row of 20 bytes; the prefix is the
		// row's first byte index, such as 00020 for row two.
		for (i=0; i<strHex.length(); i+=3*20) {
			try {
				out.write(format.format(i/3) + " " + strHex.substring(i, i+3*20) + "\r\n");
			} catch (StringIndexOutOfBoundsException e) {
				try {
					out.write(format.format(i/3) + " " + strHex.substring(i) + "\r\n");
				} catch (IOException e1) { }
			} catch (IOException e) { }
		}
	}
	
	/** prints out a byte array that is pretty for debugging */
	public static void printHexBlock(Writer out, byte[] b) {
		String strConverted = bytesToHexStr(b);
		printHexBlock(out, strConverted);
	}


}
