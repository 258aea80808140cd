/*
 * Writes PostScript drawing commands as text lines to an output stream, taking coordinates with a
 * top-left origin and y growing downward. Absolute points are flipped by subtracting y from the
 * page height, and relative moves and offsets negate y. Callers begin with startJob, build paths
 * with the move, line, arc and curve calls, paint them with fill or stroke, end each page with
 * showpage, and finish with endJob. Every method appends to one shared writer that buffers its
 * output, so endJob's flush is what pushes the last of the job to the stream.
 */
package com.obmetra.send2printer.printer_renderer.ps.codes;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class PostscriptBase 
{
	/**
	 * "#.00" prints no leading zero, so 128/255 = 0.502 becomes ".50" and 0 becomes ".00". The
	 * decimal point is always ".", as PostScript needs, whatever the device's language.
	 */
	static final DecimalFormat _fmt = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
	
	/**
	 * Created without auto-flush, so printed lines stay in the writer's buffer until endJob
	 * flushes it.
	 */
	PrintWriter _out;
	/**
	 * _pageHeight flips absolute y values: with a height of 842, moveto(10, 100) emits "10 742
	 * moveto".
	 */
	int _pageWidth, _pageHeight;

	public PostscriptBase(OutputStream os, int pageWidth, int pageHeight)
	{
		_out = new PrintWriter(os);
		_pageWidth = pageWidth;
		_pageHeight = pageHeight;
	}
	
	public void	startJob()
	{
		_out.println("%!PS-Adobe-2.0");
		_out.println("%%Creator: Send2Printer via Android");
	}
	
	public void	showpage()
	{
		_out.println("showpage");
	}

	public void	endJob()
	{
		// println adds its own line break after the one in the string, so the job ends with an
		// empty line.
		_out.println("%%EOF\n");
		_out.flush();
	}

	public void setlinewidth(int w)
	{
		_out.println(String.valueOf(w) + " setlinewidth");
	}
	
	public void setlinejoin(int c)
	{
		_out.println(String.valueOf(c) + " setlinejoin");
	}

	public void setlinecap(int c)
	{
		_out.println(String.valueOf(c) + " setlinecap");
	}
	
	public void setdash(String pattern)
	{
		_out.println(pattern + " setdash");
	}
	
	public void setgray(int g)
	{
		_out.println(String.valueOf(g) + " setgray");
	}
	
	public void setcmyk(int c, int m, int y, int k)
	{
		_out.println(String.valueOf(c) + " " + String.valueOf(m) + " " + String.valueOf(y) + " " + String.valueOf(k) + " setcmykcolor");
	}
	
	public void setrgb(int r, int g, int b)
	{
		_out.println(_fmt.format(r/255.0f) + " " + _fmt.format(g/255.0f) + " " + _fmt.format(b/255.0f) + " setrgbcolor");
	}
	
	public void setfont(String fontname)
	{
		_out.println("/" + fontname + " findfont setfont");
	}
	
	public void setfont(String fontname, int pt)
	{
		_out.println("/" + fontname + " findfont " + pt + " scalefont setfont");
	}
	
	public void moveto(int x, int y)
	{
		_out.println(String.valueOf(x) + " " + String.valueOf(_pageHeight - y) + " moveto");
	}
	
	public void rmoveto(int x, int y)
	{
		// Relative moves only negate y, because here a positive y means down the page.
		_out.println(String.valueOf(x) + " " + String.valueOf(-y) + " rmoveto");
	}
	
	public void lineto(int x, int y)
	{
		_out.println(String.valueOf(x) + " " + String.valueOf(_pageHeight - y) + " lineto");
	}
	
	public void rlineto(int x, int y)
	{
		_out.println(String.valueOf(x) + " " + String.valueOf(-y) + " rlineto");
	}

	public void rect(int x1, int y1, int x2, int y2)
	{
		// The swaps order the corners, so rect(50, 80, 10, 20) draws from (10, 20) to (50, 80).
		// The path returns to its start with lineto, not closepath.
		if(x1 > x2) { int temp = x1; x1 = x2; x2 = temp; }
		if(y1 > y2) { int temp = y1; y1 = y2; y2 = temp; }
		moveto(x1, y1); lineto(x2, y1); lineto(x2, y2); lineto(x1, y2); lineto(x1, y1);
	}
	
	public void arc(int x, int y, int rad, int deg1, int deg2)
	{
		// Only the centre's y is flipped. The radius and both angles pass through unchanged.
		_out.println(String.valueOf(x) + " " + " " + String.valueOf(_pageHeight - y) + " " + String.valueOf(rad) + " " + String.valueOf(deg1) + " " + String.valueOf(deg2) + " arc");
	}
	
	public void arcNegative(int x, int y, int rad, int deg1, int deg2) // clockwise
	{
		_out.println(String.valueOf(x) + " " + " " + String.valueOf(_pageHeight - y) + " " + String.valueOf(rad) + " " + String.valueOf(deg1) + " " + String.valueOf(deg2) + " arcn");
	}
	
	public void circle(int x, int y, int rad)
	{
		// Moving first to the point at angle 0 keeps arc from drawing a line from the earlier
		// current point to the circle.
		moveto(x + rad, y); arc(x, y, rad, 0, 360);
	}
	
	public void curveto(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		_out.println(x1 + " " + (_pageHeight - y1) + " " +
					x2 + " " + (_pageHeight - y2) + " " +
					x3 + " " + (_pageHeight - y3) + " curveto");
	}
	
	public void fill()
	{
		_out.println("fill");
	}

	public void fillclosepath()
	{
		_out.println("closepath fill");
	}
	
	public void stroke()
	{
		_out.println("stroke");
	}
	
	public void strokeclosepath()
	{
		_out.println("closepath stroke");
	}
	
	public void fillstroke()
	{
		// stroke consumes the current path. Stroking between gsave and grestore brings the path
		// back, so fill can still paint it.
		gsave();
		stroke();
		grestore();
		fill();
	}
	
	public void fillstrokeclosepath()
	{
		gsave();
		strokeclosepath();
		grestore();
		fillclosepath();
	}
	
	public void rotate(int deg)
	{
		_out.println(String.valueOf(deg) + " rotate");
	}
	
	public void scale(int x, int y)
	{
		_out.println(String.valueOf(x) + " " + String.valueOf(y) + " scale");
	}

	public void translate(int x, int y)
	{
		// Unlike moveto, this is an offset, so y is only negated and not subtracted from the page
		// height.
		_out.println(String.valueOf(x) + " " + String.valueOf(-y) + " translate"); // y axis points down
	}
	
	public void gsave()
	{
		_out.println("gsave");
	}
	
	public void grestore()
	{
		_out.println("grestore");
	}

	public void text(int x, int y, String s)
	{
		// Strings that are blank after trimming emit nothing, not even the moveto.
		String s2 = s.trim();
		if(s2.length() == 0)
			return;
		moveto(x, y);
		_out.println("(" + formatString(s2) + ") show");
	}
	
	public void cmdln(String cmd)
	{
		_out.println(cmd);
	}

	public void write(char c)
	{
		// The write methods pass characters straight to the writer, with no escaping and no line
		// break.
		_out.write(c);
	}
	
	public void write(char[] buf, int iStart, int iLength)
	{
		_out.write(buf, iStart, iLength);
	}

	public void write(char[] buf)
	{
		_out.write(buf);
	}

	// escapes PostScript string delimiters and drops newlines
	private String formatString(String text)
	{
		// For example, "a(b)\n" becomes "a\(b\)". The result is built by repeated string
		// concatenation.
		String s = "";
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if(c == '(')
				s += "\\(";
			else if(c == ')')
				s += "\\)";
			else if(c == '\\')
				s += "\\\\";
			else if(c == '\n')
				continue;
			else
				s += c;
		}
		return s;
    }
}
