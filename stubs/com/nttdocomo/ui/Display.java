// Stand-in of the phone's platform (DoJa com.nttdocomo.ui.Display): only what the game calls, and getCurrent.
package com.nttdocomo.ui;

public class Display
{
    public static void setCurrent(Frame frame)
    {
        Launcher.current = frame;
    }

    public static Frame getCurrent()
    {
        return Launcher.current;
    }
}
