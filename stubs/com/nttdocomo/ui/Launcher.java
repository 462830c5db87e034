// Stand-in of the phone's host (not part of DoJa): creates the start class named on the command line
// and calls its start(), shows the screen, the soft-key labels and the dialogs in a window, and gives
// it the keys: digits, arrow keys, Enter for select, F1 and F2 for the soft keys. Its process ends
// when the application terminates. Headless, it runs with no window; a test starts the application
// with start() and drives it with press(), reading screen() and dialog().
package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class Launcher
{
    public static final int WIDTH = 120;
    public static final int HEIGHT = 130;
    private static final int SCALE = 3;
    private static final int SELECT = 20;

    static volatile Frame current;
    static volatile Dialog dialog;
    static volatile int keys;
    private static volatile boolean ended;
    private static boolean exitOnEnd;

    public static void main(String[] args)
    throws Exception
    {
        exitOnEnd = true;
        if (!GraphicsEnvironment.isHeadless())
        {
            SwingUtilities.invokeAndWait(Launcher::window);
        }
        start(args[0]);
    }

    public static void start(String className)
    throws Exception
    {
        current = null;
        dialog = null;
        keys = 0;
        ended = false;
        ((IApplication) Class.forName(className).getDeclaredConstructor().newInstance()).start();
    }

    // holds each key (0-9, LEFT 16, UP 17, RIGHT 18, DOWN 19, SELECT 20, SOFT1 21, SOFT2 22) for a while
    public static void press(int... pressed)
    throws InterruptedException
    {
        for (int key : pressed)
        {
            keys |= 1 << key;
            Thread.sleep(100);
            keys &= ~(1 << key);
            Thread.sleep(100);
        }
    }

    // the text on the current frame's screen, a line each string
    public static String screen()
    {
        return current instanceof Canvas ? ((Canvas) current).screen.shownText : "";
    }

    // the dialog that shows, "title: text", or null
    public static String dialog()
    {
        Dialog d = dialog;
        return d == null ? null : d.title + ": " + d.text;
    }

    public static boolean ended()
    {
        return ended;
    }

    // a press of select that begins while the dialog shows
    static void awaitSelect()
    {
        for (boolean held : new boolean[] {true, false, true})
        {
            while (((keys & (1 << SELECT)) != 0) == held)
            {
                sleep(20);
            }
        }
    }

    static void end()
    {
        ended = true;
        if (exitOnEnd)
        {
            System.exit(0);
        }
        // started by a test: the application's thread stops here, as the process would have ended
        while (true)
        {
            sleep(1000);
        }
    }

    private static void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {}
    }

    private static void window()
    {
        JFrame window = new JFrame("さめがめ");
        JPanel panel = new JPanel()
        {
            protected void paintComponent(java.awt.Graphics g)
            {
                super.paintComponent(g);
                paintPhone(g);
            }
        };
        panel.setPreferredSize(new Dimension(WIDTH * SCALE, HEIGHT * SCALE + 32));
        window.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                keys |= bit(e.getKeyCode());
            }

            public void keyReleased(KeyEvent e)
            {
                keys &= ~bit(e.getKeyCode());
            }
        });
        window.add(panel);
        window.pack();
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        window.setVisible(true);
        new javax.swing.Timer(30, e -> panel.repaint()).start();
    }

    private static void paintPhone(java.awt.Graphics g)
    {
        Frame frame = current;
        if (frame instanceof Canvas)
        {
            synchronized (((Canvas) frame).screen.shown)
            {
                g.drawImage(((Canvas) frame).screen.shown, 0, 0, WIDTH * SCALE, HEIGHT * SCALE, null);
            }
        }
        g.setFont(new java.awt.Font("IPAGothic", java.awt.Font.PLAIN, 16));
        if (frame != null)
        {
            g.drawString(frame.softLabels[0], 8, HEIGHT * SCALE + 22);
            g.drawString(frame.softLabels[1],
                         WIDTH * SCALE - 8 - g.getFontMetrics().stringWidth(frame.softLabels[1]),
                         HEIGHT * SCALE + 22);
        }
        Dialog d = dialog;
        if (d != null)
        {
            g.setColor(Color.WHITE);
            g.fillRect(10, 100, WIDTH * SCALE - 20, 150);
            g.setColor(Color.BLACK);
            g.drawRect(10, 100, WIDTH * SCALE - 20, 150);
            String line = "";
            int y = 125;
            for (char c : (d.title + "\n" + d.text + "\n").toCharArray())
            {
                if (c == '\n' || g.getFontMetrics().stringWidth(line + c) > WIDTH * SCALE - 40)
                {
                    g.drawString(line, 20, y);
                    y += 20;
                    line = c == '\n' ? "" : "" + c;
                }
                else
                {
                    line += c;
                }
            }
        }
    }

    private static int bit(int code)
    {
        if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9)
        {
            return 1 << (code - KeyEvent.VK_0);
        }
        int[] codes = {KeyEvent.VK_LEFT, KeyEvent.VK_UP, KeyEvent.VK_RIGHT, KeyEvent.VK_DOWN,
                       KeyEvent.VK_ENTER, KeyEvent.VK_F1, KeyEvent.VK_F2};
        for (int i = 0; i < codes.length; i++)
        {
            if (code == codes[i])
            {
                return 1 << (16 + i);
            }
        }
        return 0;
    }
}
