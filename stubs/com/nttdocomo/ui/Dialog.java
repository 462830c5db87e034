// Stand-in of the phone's platform (DoJa com.nttdocomo.ui.Dialog): only what the game calls.
package com.nttdocomo.ui;

public class Dialog
{
    public static final int DIALOG_WARNING = 1;
    public static final int DIALOG_ERROR = 2;

    final String title;
    String text = "";

    /**
     * The type is ignored, so every dialog looks alike; on the phone the type sets the icon and
     * buttons.
     */
    public Dialog(int type, String title)
    {
        this.title = title;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    // modal: shows over the screen and returns when select has been pressed and released
    public void show()
    {
        System.out.println(title + ": " + text);
        Launcher.dialog = this;
        Launcher.awaitSelect();
        Launcher.dialog = null;
    }
}
