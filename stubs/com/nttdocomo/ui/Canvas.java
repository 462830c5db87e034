// Stand-in of the phone's platform (DoJa com.nttdocomo.ui.Canvas): only what the game calls.
package com.nttdocomo.ui;

public abstract class Canvas
    extends Frame
{
    final Graphics screen = new Graphics();

    public Graphics getGraphics()
    {
        return screen;
    }

    // bit n set while key n is held; keys go to the current frame while no dialog shows
    public int getKeypadState()
    {
        return (Launcher.current == this && Launcher.dialog == null) ? Launcher.keys : 0;
    }

    public abstract void paint(Graphics g);
}
