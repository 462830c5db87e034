// Stand-in of the phone's platform (DoJa com.nttdocomo.ui.IApplication): only what the game calls.
package com.nttdocomo.ui;

public abstract class IApplication
{
    public abstract void start();

    public final void terminate()
    {
        Launcher.end();
    }
}
