/*
 * Creates the renderer implementation for a printer type, bound to the output stream the caller
 * provides. Each PRINTER_TYPE constant has its own case. The three GENERIC_INKJET_PCL3 variants
 * map to HP PCL3 classes, and the two GUI6 types choose between Mode0 and Mode9. The factory is
 * reached through one static instance.
 */
package com.obmetra.send2printer.printer_renderer;

import android.util.Log;

import com.obmetra.send2printer.printer_renderer.escp.EpsonInkjetEscp2RendererImpl;
import com.obmetra.send2printer.printer_renderer.escp.EpsonInkjetEscprRendererImpl;
import com.obmetra.send2printer.printer_renderer.pjl.GenericBwLaserjetPcl5RendererImpl;
import com.obmetra.send2printer.printer_renderer.pjl.GenericColorLaserjetPcl5RendererImpl;
import com.obmetra.send2printer.printer_renderer.pjl.HpInkjetPcl3Gui2RendererImpl;
import com.obmetra.send2printer.printer_renderer.pjl.HpInkjetPcl3Gui6Mode0RendererImpl;
import com.obmetra.send2printer.printer_renderer.pjl.HpInkjetPcl3Gui6Mode9RendererImpl;
import com.obmetra.send2printer.printer_renderer.pjl.HpInkjetPcl3RendererImpl;
import com.obmetra.send2printer.printer_renderer.pjl.SamsungBwQpdlRendererImpl;
import com.obmetra.send2printer.printer_renderer.pjl.SamsungOldColorQpdlRendererImpl;
import com.obmetra.send2printer.printer_renderer.ps.PostscriptBwRendererImpl;

import java.io.OutputStream;

public class PrinterRendererFactory
{
	public static final String TAG=PrinterRendererFactory.class.getSimpleName();		
	
	/**
	 * Each constant must have a case in createPrinterRenderer; a constant without one falls to the
	 * default branch and yields null.
	 */
	public static enum PRINTER_TYPE
	{
		GENERIC_BW_LASERJET_PCL5,
		GENERIC_COLOR_LASERJET_PCL5,
		GENERIC_INKJET_PCL3,
		GENERIC_INKJET_PCL3GUI2,
		GENERIC_INKJET_PCL3GUI6,
		GENERIC_INKJET_PCL3GUI6M9,
		EPSON_INKJET_ESCP2,
		EPSON_INKJET_ESCPR,
		SAMSUNG_BW_QPDL,
		SAMSUNG_OLD_COLOR_QPDL,
		POSTSCRIPT_BW,		
	}
	
	/**
	 * Created once when the class is initialised and returned by getSingleton.
	 */
	static final PrinterRendererFactory g_singleton=new PrinterRendererFactory();
	
	/**
	 * The stream is handed straight to the renderer constructor. A null printerType makes the
	 * switch throw NullPointerException, and an unhandled type returns null after logging.
	 */
	public PrinterRendererInterface createPrinterRenderer(PRINTER_TYPE printerType, OutputStream os)
	throws PrinterRenderException
	{
		PrinterRendererInterface output=null;
		switch (printerType)
		{
			case GENERIC_BW_LASERJET_PCL5: output=new GenericBwLaserjetPcl5RendererImpl(os); break;
			case GENERIC_COLOR_LASERJET_PCL5: output=new GenericColorLaserjetPcl5RendererImpl(os); break;
			case GENERIC_INKJET_PCL3: output=new HpInkjetPcl3RendererImpl(os); break;
			case GENERIC_INKJET_PCL3GUI2: output=new HpInkjetPcl3Gui2RendererImpl(os); break;
			case GENERIC_INKJET_PCL3GUI6: output=new HpInkjetPcl3Gui6Mode0RendererImpl(os); break;
			case GENERIC_INKJET_PCL3GUI6M9: output=new HpInkjetPcl3Gui6Mode9RendererImpl(os); break;			
			case EPSON_INKJET_ESCP2: output=new EpsonInkjetEscp2RendererImpl(os); break;
			case EPSON_INKJET_ESCPR: output=new EpsonInkjetEscprRendererImpl(os); break;
			case SAMSUNG_BW_QPDL: output=new SamsungBwQpdlRendererImpl(os); break;
			case SAMSUNG_OLD_COLOR_QPDL: output=new SamsungOldColorQpdlRendererImpl(os); break;
			case POSTSCRIPT_BW: output=new PostscriptBwRendererImpl(os); break;
			default: Log.e(TAG, "could not create printer renderer for type "+printerType); break;
		}
		return output;
	}
	
	public static PrinterRendererFactory getSingleton() { return g_singleton; }
}
