// Stand-in of the phone's platform (CLDC javax.microedition.io.Connector, with DoJa's schemes): only
// what the game calls. http URLs go through java.net, so that the JVM's proxy setting applies; the
// scratchpad is a file, its path the system property "scratchpad" (10,240 zero bytes when new).
package javax.microedition.io;

import com.nttdocomo.io.HttpConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Connector
{
    public static final int READ = 1;

    /**
     * Unlike CLDC's Connector.open, which chooses a protocol handler by URL scheme and applies the
     * mode and timeouts arguments, this stub ignores mode and timeouts and passes any URL to
     * java.net, casting the result to HttpURLConnection.
     */
    public static Connection open(String url, int mode, boolean timeouts)
    throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        return new HttpConnection()
        {
            private byte[] body;

            public void setRequestMethod(String method)
            throws IOException
            {
                c.setRequestMethod(method);
            }

            public void connect()
            throws IOException
            {
                try (InputStream in = c.getInputStream())
                {
                    body = in.readAllBytes();
                }
            }

            public long getLength()
            {
                return body.length;
            }

            public DataInputStream openDataInputStream()
            {
                return new DataInputStream(new ByteArrayInputStream(body));
            }

            public void close()
            {
                c.disconnect();
            }
        };
    }

    // scratchpad:///0;pos=N: from byte N to the end
    public static DataInputStream openDataInputStream(String url)
    throws IOException
    {
        byte[] pad = Files.readAllBytes(scratchpad());
        int pos = position(url);
        return new DataInputStream(new ByteArrayInputStream(pad, pos, pad.length - pos));
    }

    // scratchpad:///0;pos=N: written from byte N on when closed
    public static DataOutputStream openDataOutputStream(String url)
    throws IOException
    {
        Path pad = scratchpad();
        int pos = position(url);
        return new DataOutputStream(new ByteArrayOutputStream()
        {
            public void close()
            throws IOException
            {
                try (RandomAccessFile f = new RandomAccessFile(pad.toFile(), "rw"))
                {
                    f.seek(pos);
                    f.write(buf, 0, count);
                }
            }
        });
    }

    private static Path scratchpad()
    throws IOException
    {
        Path pad = Paths.get(System.getProperty("scratchpad", "scratchpad.bin"));
        if (!Files.exists(pad))
        {
            Files.write(pad, new byte[10240]);
        }
        return pad;
    }

    private static int position(String url)
    {
        return Integer.parseInt(url.substring(url.indexOf(";pos=") + 5));
    }
}
