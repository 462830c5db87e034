// Stand-in of the game's server (http://www.game-site.example/iapp/java/001/), which the game reaches
// through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). It answers as
// the game uses it: chk.cgi always refuses the licence; getmt.cgi names its one art set; getcgf.cgi
// gives that set's chip sets, plain placeholder tiles; score.cgi answers no subscription unless a
// test's own call has subscribed the user. Start: java -cp target/classes gameserver.GameServer PORT
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class GameServer
{
    static final String PATH = "/iapp/java/001/";
    static final String MT = "plain";
    static final int COLOURS = 4;
    // neither OK nor NG?-1: no licence, no subscription
    static final String REFUSED = "NG -2";

    private final HttpServer server;
    private final Set<String> subscribed = ConcurrentHashMap.newKeySet();
    private volatile boolean maintenance;
    // the record: each request "name?query", and the scores registered, "H001L<level>" to score
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, String> scores = new ConcurrentHashMap<>();

    public GameServer(int port)
    throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::answer);
        server.start();
    }

    public static void main(String[] args)
    throws IOException
    {
        GameServer s = new GameServer(Integer.parseInt(args[0]));
        System.out.println("game server stand-in on 127.0.0.1:" + s.port());
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    public void subscribe(String uid)
    {
        subscribed.add(uid);
    }

    public void setMaintenance(boolean on)
    {
        maintenance = on;
    }

    private void answer(HttpExchange x)
    throws IOException
    {
        String name = x.getRequestURI().getPath().substring(PATH.length());
        String query = x.getRequestURI().getQuery();
        requests.add(query == null ? name : name + "?" + query);
        Map<String, String> q = new HashMap<>();
        for (String pair : String.valueOf(query).split("&"))
        {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        Matcher cgf = Pattern.compile(MT + "/([0-6])/([0-2])\\.cgf").matcher(q.getOrDefault("fn", ""));
        byte[] body = null;
        if (name.equals("chk.cgi"))
        {
            body = REFUSED.getBytes();
        }
        else if (name.equals("getmt.cgi"))
        {
            body = MT.getBytes();
        }
        else if (name.equals("getcgf.cgi") && cgf.matches())
        {
            body = chipSet(Integer.parseInt(cgf.group(1)), Integer.parseInt(cgf.group(2)));
        }
        else if (name.equals("score.cgi"))
        {
            body = (maintenance ? "NG -1" : subscribed.contains(q.get("uid")) ? "OK   " : REFUSED).getBytes();
            if (body[0] == 'O')
            {
                scores.put(q.get("ta"), q.get("sc"));
            }
        }
        x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null)
        {
            x.getResponseBody().write(body);
        }
        x.close();
    }

    // byte 0 (a palette follows), byte N, short P, P bytes of palette, N x (short length, bytes): the
    // palette is the start that the N GIF files share; COLOURS tiles, the same highlighted, the frame
    // shown while a group is removed
    static byte[] chipSet(int type, int level)
    throws IOException
    {
        int size = new int[] {16, 12, 10}[level];
        byte[][] gif = new byte[2 * COLOURS + 1][];
        for (int i = 0; i < gif.length; i++)
        {
            gif[i] = tile(type, i, size);
        }
        int p = 0;
        while (p < gif[0].length && sharedAt(gif, p))
        {
            p++;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(0);
        o.writeByte(gif.length);
        o.writeShort(p);
        o.write(gif[0], 0, p);
        for (byte[] g : gif)
        {
            o.writeShort(g.length - p);
            o.write(g, p, g.length - p);
        }
        return b.toByteArray();
    }

    private static boolean sharedAt(byte[][] gif, int p)
    {
        for (byte[] g : gif)
        {
            if (p >= g.length || g[p] != gif[0][p])
            {
                return false;
            }
        }
        return true;
    }

    // the board's green, white, then six colours; the type sets the shape and turns the colours
    private static byte[] tile(int type, int i, int size)
    throws IOException
    {
        byte[] r = {0, -1, -1, 0, -1, -1, 0, -1};
        byte[] g = {-110, -1, 0, 0, -1, 0, -1, -128};
        byte[] b = {0, -1, 0, -1, 0, -1, -1, 0};
        IndexColorModel palette = new IndexColorModel(3, 8, r, g, b);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_INDEXED, palette);
        Graphics2D d = image.createGraphics();
        d.setColor(new Color(palette.getRGB(i >= COLOURS && i < 2 * COLOURS ? 1 : 0)));
        d.fillRect(0, 0, size, size);
        d.setColor(new Color(palette.getRGB(i == 2 * COLOURS ? 1 : 2 + (i % COLOURS + type) % 6)));
        int s = size - 2;
        if (i == 2 * COLOURS || type % 4 == 1)
        {
            d.fillOval(1, 1, s, s);
        }
        else if (type % 4 == 2)
        {
            d.fillPolygon(new int[] {size / 2, size - 1, size / 2, 0}, new int[] {0, size / 2, size - 1, size / 2}, 4);
        }
        else
        {
            d.fillRoundRect(1, 1, s, s, type % 4 * s / 6, type % 4 * s / 6);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }
}
