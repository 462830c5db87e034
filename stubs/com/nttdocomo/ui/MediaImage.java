// Stand-in of the phone's platform (DoJa com.nttdocomo.ui.MediaImage): only what the game calls.
package com.nttdocomo.ui;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;

public class MediaImage
{
    private final String location;
    private Image image;

    MediaImage(String location)
    {
        this.location = location;
    }

    // decodes the GIF: resource:///name from the class path, scratchpad:///0;pos=N from byte N on
    public void use()
    throws IOException
    {
        String resource = "resource:///";
        InputStream in = location.startsWith(resource)
                         ? MediaImage.class.getResourceAsStream("/" + location.substring(resource.length()))
                         : Connector.openDataInputStream(location);
        image = new Image(ImageIO.read(in));
        in.close();
    }

    public Image getImage()
    {
        return image;
    }
}
