/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a plain MIDP 2.0
 * Canvas that switches itself to full-screen mode, so the MIDlet runs in any MIDP host.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand here does not throw.
 */
public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    super();
    setFullScreenMode(true);
  }
}
