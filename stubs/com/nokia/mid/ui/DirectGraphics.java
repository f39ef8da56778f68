package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone maker's direct graphics handle: the game only keeps it, so it only holds
 * the Graphics it wraps.
 */
public class DirectGraphics {

    final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }
}
