package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which no package registry serves. It is a
 * plain MIDP Canvas; the game switches to full screen mode itself.
 */
public abstract class FullCanvas extends Canvas
{
}
