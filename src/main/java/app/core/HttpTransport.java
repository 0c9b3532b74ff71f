/*
 * Wraps one HTTP POST exchange over a MIDP connection. Calls must go in order: open creates the
 * connection and output stream, send writes the framed payload and then opens the input stream,
 * getLength and readResponse read the reply, and close releases everything. Reading before send
 * fails because the input stream is only created there.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class HttpTransport
{
    private HttpConnection connection;
    private InputStream inputStream;
    private OutputStream outputStream;

    public final synchronized void open(String url) throws IOException
    {
        this.connection = (HttpConnection)Connector.open(url);
        this.connection.setRequestMethod(HttpConnection.POST);
        this.outputStream = ((OutputConnection)this.connection).openOutputStream();
    }
    
    public final synchronized void send(byte[] data, int off, int len) throws IOException
    {
        // Frame header: three 5 marker bytes followed by the big-endian payload length
        byte[] header = new byte[7];
        header[0] = (byte)5;
        header[1] = (byte)5;
        header[2] = (byte)5;
        header[3] = (byte)((len >> 24) & 0xff);
        header[4] = (byte)((len >> 16) & 0xff);
        header[5] = (byte)((len >> 8) & 0xff);
        header[6] = (byte)((len >> 0) & 0xff);
        
        this.outputStream.write(header);
        this.outputStream.write(data, off, len);
        // Opening the input stream after both writes means the request is sent with the header and
        // the whole payload.
        this.inputStream = ((InputConnection)this.connection).openInputStream();
    }

    public final int getLength()
    {
        // Content length reported by the server, or -1 when the connection does not know it.
        return (int)((ContentConnection)this.connection).getLength();
    }

    /**
     * Reads one byte at a time until the buffer length is reached or the stream ends. The first
     * headerSkip bytes are dropped but still count toward that length, so a 10-byte buffer with a
     * skip of 2 stores at most 8 bytes. Returns the number of bytes stored.
     */
    public final int readResponse(byte[] responseBuffer, int headerSkip) throws IOException
    {
        int idx = 0;
        
        for (int i = 0; i < responseBuffer.length; i++) {
            int b = this.inputStream.read();
            if (b == -1) {
                break;
            }
            if (i >= headerSkip) {
                responseBuffer[idx++] = (byte)b;
            }
        }

        return idx;
    }

    public final synchronized void close() throws IOException
    {
        // The nested finally blocks make each close run even when an earlier one throws.
        try {
            if (this.inputStream != null)
                this.inputStream.close();
        } finally {
            try {
                if (this.outputStream != null)
                    this.outputStream.close();
            } finally {
                if (this.connection != null)
                    ((Connection)this.connection).close();
            }
        }
    }
}
