// Stand-in of the phone's platform (DoJa com.nttdocomo.ui.MediaManager): only what the game calls.
package com.nttdocomo.ui;

public class MediaManager
{
    public static MediaImage getImage(String location)
    {
        return new MediaImage(location);
    }
}
