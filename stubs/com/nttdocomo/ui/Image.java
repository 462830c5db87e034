// Stand-in of the phone's platform (DoJa com.nttdocomo.ui.Image): only what the game calls.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public class Image
{
    final BufferedImage image;

    Image(BufferedImage image)
    {
        this.image = image;
    }

    public int getWidth()
    {
        return image.getWidth();
    }

    public int getHeight()
    {
        return image.getHeight();
    }

    /**
     * Does nothing here; on the phone it frees the image's resources.
     */
    public void dispose()
    {}
}
