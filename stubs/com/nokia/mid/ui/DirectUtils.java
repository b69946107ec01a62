package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils. The DirectGraphics it hands out sets the colour on
 * the MIDP Graphics it wraps; MIDP draws no alpha, so the alpha byte is dropped.
 */
public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void setARGBColor(int argbColor)
			{
				g.setColor(argbColor & 0xFFFFFF);
			}
		};
	}
}
