/*
 * Stand-in for Motorola's device API com.hellomoto.fullscreen.FullCn, which no registry serves:
 * a Canvas that asks for full-screen mode, nothing more.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    public FullCn() {
        setFullScreenMode(true);
    }
}
