// Stand-in of the phone's platform (DoJa com.nttdocomo.ui.Frame): only what the game calls.
package com.nttdocomo.ui;

public abstract class Frame
{
    public static final int SOFT_KEY_1 = 0;
    public static final int SOFT_KEY_2 = 1;

    final String[] softLabels = {"", ""};

    public void setSoftLabel(int key, String label)
    {
        softLabels[key] = label;
    }

    /**
     * Always 120 here; on a handset this is that screen's width.
     */
    public int getWidth()
    {
        return Launcher.WIDTH;
    }

    public int getHeight()
    {
        return Launcher.HEIGHT;
    }
}
