/*
 * Samples a bitmap's brightness along two centre lines to decide whether it looks like dark ink on
 * light paper. When it does, it builds a 256-entry table that stretches the ink-to-paper range to
 * full black-to-white. It also writes text to a renderer, breaking long lines at 80 characters.
 */
package com.obmetra.send2printer.printer_renderer;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.CloseUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

public class PrinterRenderUtils
{
	public static final String TAG=PrinterRenderUtils.class.getSimpleName();

	/**
	 * Carries both the verdict and the intermediate values; lookup stays null unless
	 * isTextDocument is true, and bins has 256/16 = 16 entries.
	 */
	static public class CheckTextDocumentResult
	{
		public boolean isTextDocument=false;
		public int binWidth=16;
		public int[] bins=new int[256/binWidth];
		public byte[] lookup;
		
		int boundLow;
		int boundHigh;
			
		int paperLightBinStart;
		int paperLightBinStop;
		
		int paperLightValueStart;
		int paperLightValueStop;
	}
	
	/**
	 * Pixels read per centre line, giving 600 samples in total across both lines.
	 */
	static final int sampleSize=300;
	
	public static CheckTextDocumentResult isTextDocument(Bitmap image)
	{
		final CheckTextDocumentResult output=new CheckTextDocumentResult();
		
		if (image.hasAlpha()) 
		{
			Log.i(TAG, "*** NOT text document because of alpha");
			return output;
		}
		
		// require minimum size
		if ((image.getWidth()<2000)||(image.getHeight()<1000))
		{
			Log.i(TAG, "*** NOT text document because image is too small");
			return output;
		}
		
		final int pixels[]=new int[sampleSize];
				
		// get light levels of horiz/vert line through center
		
		Arrays.fill(output.bins, 0);
		
		// Reads a 300-pixel horizontal run centred on the middle row; together with the vertical
		// run it feeds one shared histogram.
		image.getPixels(pixels, 0, sampleSize, (image.getWidth()-sampleSize)/2, image.getHeight()/2, sampleSize, 1);
		for (int n=0;n<sampleSize;n++)
		{
			final int c=pixels[n];
			final int r=(c>>16)&0xFF;
			final int g=(c>>8)&0xFF;
			final int b=(c>>0)&0xFF;
			
			// The weights sum to 255, so y stays within 0..255 and y/16 within bins 0..15; a white
			// pixel gives y=255 and lands in bin 15.
			final int y=(76*r+150*g+29*b)/255;
			output.bins[y/output.binWidth]++;
		}
		
		image.getPixels(pixels, 0, 1, image.getWidth()/2, (image.getHeight()-sampleSize)/2, 1, sampleSize);
		for (int n=0;n<sampleSize;n++)
		{
			final int c=pixels[n];
			final int r=(c>>16)&0xFF;
			final int g=(c>>8)&0xFF;
			final int b=(c>>0)&0xFF;
			
			final int y=(76*r+150*g+29*b)/255;			
			output.bins[y/output.binWidth]++;				
		}		
		
		// look for start bin of the light end of the paper 
		output.paperLightBinStart=-1;
		// Scans from the brightest bin down to bin 6 (n > 16/3 = 5) for the first bin with more
		// than 10 samples; that bin is the bright edge of the paper peak.
		for (int n=output.bins.length-1;n>output.bins.length/3;n--) { if (output.bins[n]>10) { output.paperLightBinStart=n; break; } }
		
		if (output.paperLightBinStart<0)
		{
			Log.i(TAG, "*** NOT text document because paper light bin not found");
			return output;
		}		
		
		// look for stop bin of the light end of the paper
		output.paperLightBinStop=0;
		// Walks darker from the start bin until a bin holds fewer than 10 samples; bin 0 is never
		// tested, so the stop stays 0 if no such bin exists.
		for (int n=output.paperLightBinStart;n>0;n--) { if (output.bins[n]<10) { output.paperLightBinStop=n; break; } }
		
		if (output.paperLightBinStop<=0)
		{
			Log.i(TAG, "*** NOT text document because paper light bin stop not found");
			return output;
		}
		
		// Rejects the image when the paper peak spans more than 8 bins.
		if (output.paperLightBinStart-output.paperLightBinStop>output.bins.length/2)
		{
			Log.i(TAG, "*** NOT text document because paper light bin is too wide");
			return output;
		}
		
		// Bin bounds become brightness values; for example, start bin 15 gives 15*16+15 = 255 and
		// stop bin 12 gives 192.
		output.paperLightValueStart=output.paperLightBinStart*output.binWidth+(output.binWidth-1);
		output.paperLightValueStop=output.paperLightBinStop*output.binWidth;
		Log.i(TAG, "lightStart="+output.paperLightValueStart+", lightStop="+output.paperLightValueStop);
		
		// look for starting value of ink
		output.boundLow=0;
		// boundLow is the lower edge of the darkest non-empty bin below the paper peak; it is
		// always below paperLightValueStop, so the ramp width computed next is positive.
		for (int n=0;n<output.paperLightBinStop;n++) { if (output.bins[n]>0) { output.boundLow=n*output.binWidth; break; } }		
		
		// make lookup table
		output.lookup=new byte[256];
		
		// Pixels darker than the sampled ink are ink too, so they map to 0 (black). Values above
		// 127 are stored as negative bytes, so read them with &0xFF.
		for (int n=0;n<output.boundLow;n++) output.lookup[n]=(byte)0;
		
		// fullLight equals paperLightValueStart-boundLow, because 255*x/255 is exact. With
		// boundLow=32 and start=255, fullLight is 223, and n=100 maps to 255*68/223 = 77.
		final int fullLight=255*(output.paperLightValueStart-output.boundLow)/255;		
		for (int n=output.boundLow;n<output.paperLightValueStart;n++) output.lookup[n]=(byte)(255*(n-output.boundLow)/fullLight);
		for (int n=output.paperLightValueStart;n<=255;n++) output.lookup[n]=(byte)255;
		
		output.isTextDocument=true;
			
		Log.i(TAG, "*** text document found (boundLow="+output.boundLow+", boundHigh="+output.boundHigh+").");			
		return output;
	}
	
	/**
	 * Reads the text line by line and prints each line in 80-character chunks, so a 170-character
	 * line becomes println calls of 80, 80 and 10 characters. An empty line still produces one
	 * println. Returns the same renderer so calls can be chained.
	 */
	public static PrinterRendererInterface addTextWithWrapping(PrinterRendererInterface renderer, String strContent)
	throws PrinterRenderException
	{
		BufferedReader reader=null;
		try
		{
			reader=new BufferedReader(new StringReader(strContent));
			while (true)
			{
				String line=reader.readLine();
				if (line==null) break;
				while (line.length()>80)
				{
					String printLine=line.substring(0, 80);
					renderer.println(printLine);
					line=line.substring(80);
				}
				renderer.println(line);			
			}
		}
		catch (IOException e) { throw new PrinterRenderException("addTextWithWrapping failed", e, renderer); }
		finally { CloseUtils.close(reader); }
		return renderer;			
	}	
}
