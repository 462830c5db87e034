// Stand-in of the phone's platform (DoJa com.nttdocomo.ui.Graphics): only what the game calls.
// Drawing goes to a back buffer that unlock(true) shows; the text drawn since the screen was last
// cleared whole is kept beside it, so that a test can read the screen.
package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.LinkedHashSet;
import java.util.Set;

public class Graphics
{
    private final BufferedImage back = new BufferedImage(Launcher.WIDTH, Launcher.HEIGHT, BufferedImage.TYPE_INT_RGB);
    final BufferedImage shown = new BufferedImage(Launcher.WIDTH, Launcher.HEIGHT, BufferedImage.TYPE_INT_RGB);
    private final Graphics2D g = back.createGraphics();
    private final Graphics2D toShown = shown.createGraphics();
    private final Set<String> text = new LinkedHashSet<>();
    volatile String shownText = "";

    Graphics()
    {}

    public static int getColorOfRGB(int r, int g, int b)
    {
        return (r << 16) | (g << 8) | b;
    }

    public void lock()
    {}

    /**
     * Ignores forced and keeps no lock count, unlike the phone, where nested locks hold the screen
     * until the last unlock.
     */
    public void unlock(boolean forced)
    {
        synchronized (shown)
        {
            toShown.drawImage(back, 0, 0, null);
        }
        shownText = String.join("\n", text);
    }

    public void setColor(int color)
    {
        g.setColor(new Color(color));
    }

    public void setFont(Font font)
    {
        g.setFont(font.font);
    }

    public void fillRect(int x, int y, int w, int h)
    {
        if (x <= 0 && y <= 0 && x + w >= Launcher.WIDTH && y + h >= Launcher.HEIGHT)
        {
            text.clear();
        }
        g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h)
    {
        g.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
        g.drawLine(x1, y1, x2, y2);
    }

    public void drawString(String s, int x, int y)
    {
        text.add(s);
        g.drawString(s, x, y);
    }

    public void drawImage(Image image, int x, int y)
    {
        g.drawImage(image.image, x, y, null);
    }
}
