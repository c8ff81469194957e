// Stand-in for the handset maker's full-screen canvas (com.hellomoto.fullscreen.FullCn),
// which no registry serves. It passes key presses, repeats and releases on to the
// subclass's KEYPRESSED, KEYREPEATED and KEYRELEASED.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    public abstract void KEYPRESSED(int keyCode);

    public abstract void KEYREPEATED(int keyCode);

    public abstract void KEYRELEASED(int keyCode);

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        KEYREPEATED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }
}
