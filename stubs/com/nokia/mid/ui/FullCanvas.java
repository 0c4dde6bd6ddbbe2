// Stand-in for Nokia UI API's FullCanvas (no registry serves it): a Canvas shown full screen. Kept out of the game's jar.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand does not throw here.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
