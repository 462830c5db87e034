// Stand-in of the phone's platform (DoJa com.nttdocomo.ui.Font): only what the game calls.
package com.nttdocomo.ui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public class Font
{
    final java.awt.Font font;
    private final FontMetrics metrics;

    private Font(java.awt.Font font)
    {
        this.font = font;
        metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(font);
    }

    // low 16 bits 0x0100 small, 0x0200 medium, 0x0300 large; 0x00010000 bold
    public static Font getFont(int type)
    {
        int[] sizes = {10, 10, 12, 16};
        int style = (type & 0x00010000) != 0 ? java.awt.Font.BOLD : java.awt.Font.PLAIN;
        return new Font(new java.awt.Font("IPAGothic", style, sizes[(type >> 8) & 3]));
    }

    public int getHeight()
    {
        return metrics.getHeight();
    }

    public int getAscent()
    {
        return metrics.getAscent();
    }

    public int getDescent()
    {
        return metrics.getDescent();
    }

    public int stringWidth(String s)
    {
        return metrics.stringWidth(s);
    }
}
