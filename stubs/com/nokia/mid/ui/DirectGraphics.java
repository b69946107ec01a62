package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, with the one member the game calls.
 */
public interface DirectGraphics
{
	/**
	 * Sets the drawing colour from an ARGB value.
	 */
	void setARGBColor(int argbColor);
}
