/*
 * Declares job start and end calls alongside content methods that return the renderer, so content
 * calls can be chained; start and end may throw any Exception, while content methods throw
 * PrinterRenderException.
 */
package com.obmetra.send2printer.printer_renderer;

import android.graphics.Bitmap;

public interface PrinterRendererInterface
{
	void startJob() throws Exception;
	void endJob() throws Exception;
	PrinterRendererInterface addBitmapFullPage(Bitmap bitmap) throws PrinterRenderException;
	PrinterRendererInterface addCopierBitmapFullPage(Bitmap bitmap) throws PrinterRenderException;
	PrinterRendererInterface addBitmap(Bitmap bitmap, int inTwipsXOffset, int inTwipsYOffset) throws PrinterRenderException;
	PrinterRendererInterface print(String str) throws PrinterRenderException;
	PrinterRendererInterface println(String str) throws PrinterRenderException;
	PrinterRendererInterface println() throws PrinterRenderException;
	/**
	 * Returns void, so unlike the other content methods it ends a call chain.
	 */
	void moveRelativeRow(int iLines, int inTwipsOffset) throws PrinterRenderException;
}
