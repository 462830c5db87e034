// Stand-in of the phone's platform (DoJa com.nttdocomo.io.HttpConnection): only what the game calls.
package com.nttdocomo.io;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connection;

public interface HttpConnection
    extends Connection
{
    void setRequestMethod(String method)
    throws IOException;

    // makes the request; the body is read whole here
    void connect()
    throws IOException;

    long getLength();

    DataInputStream openDataInputStream()
    throws IOException;
}
