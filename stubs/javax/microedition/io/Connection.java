// Stand-in of the phone's platform (CLDC javax.microedition.io.Connection): only what the game calls.
package javax.microedition.io;

import java.io.IOException;

public interface Connection
{
    void close()
    throws IOException;
}
