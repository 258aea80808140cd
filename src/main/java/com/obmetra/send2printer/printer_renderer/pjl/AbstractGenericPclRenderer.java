/*
 * Base for the PCL renderers: keeps the output stream and a Pcl5Generic built on it for subclasses
 * to share, and turns a relative move into separate horizontal and vertical steps.
 */
package com.obmetra.send2printer.printer_renderer.pjl;

import com.obmetra.send2printer.printer_renderer.PrinterRenderException;
import com.obmetra.send2printer.printer_renderer.PrinterRendererInterface;
import com.obmetra.send2printer.printer_renderer.pjl.codes.Pcl5Generic;

import java.io.OutputStream;

public abstract class AbstractGenericPclRenderer implements PrinterRendererInterface{
	OutputStream _os;
	Pcl5Generic _pcl;
	
	AbstractGenericPclRenderer(OutputStream os) throws PrinterRenderException {
		_os = os;
		_pcl = new Pcl5Generic(os);		
	}
	
	/**
	 * A zero offset sends nothing for that axis.
	 */
	@Override
	public void moveRelativeRow(int posX, int posY) throws PrinterRenderException {
	    // move relative position
	    if (posX != 0) {
	        _pcl.hcprUnit(posX);
	    }
	    if (posY != 0) {
	        _pcl.vcprUnit(posY);
	    }
	}
}
