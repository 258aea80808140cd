/*
 * Checked renderer failure that carries, besides the message and optional cause, an arbitrary
 * object read back through getBase; PrinterRenderUtils passes the renderer itself.
 */
package com.obmetra.send2printer.printer_renderer;

public class PrinterRenderException extends Exception
{
	public Object getBase() { return renderBase; }
	protected Object renderBase;
	
	public PrinterRenderException(String message, Object base)
	{
		super(message);
		renderBase=base;
	}
	
	public PrinterRenderException(String message, Exception e, Object base)
	{
		super(message, e);
		renderBase=base;		
	}
}
