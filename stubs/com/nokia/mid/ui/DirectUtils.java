/*
 * Stand-in for the phone maker's UI API (com.nokia.mid.ui), which no registry here serves. Only
 * what the game calls: getDirectGraphics(Graphics).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
