// Stand-in of the phone's platform (DoJa com.nttdocomo.ui.Display): only what the game calls.
package com.nttdocomo.ui;

public class Display
{
    public static void setCurrent(Frame frame)
    {
        Launcher.current = frame;
    }
}
