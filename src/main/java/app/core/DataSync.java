/*
 * Exchanges binary packets with a server over HTTP and keeps the shared queues for that traffic.
 * runSync and transfer each do one blocking request and reply through sendAndRead, then turn byte
 * 7 of the reply into an integer status, storing decoded fields into Loader, CityGame and AppMain
 * records. Upload traffic runs in a cycle: enqueue adds packets to outQueue, sendNext posts the
 * head through uploadBlock and marks the instance busy, receiveBatch reads the reply into inQueue
 * and clears busy, and pollInbound moves the oldest reply into current. Completed exchanges
 * replace the transport through resetTransport, so the next request must open a fresh connection.
 */
package app.core;

import java.io.IOException;
import java.util.Vector;

import app.citycentral.AppMain;

public final class DataSync
{
    /**
     * Set to 8 when a transport step fails and back to -1 after a successful upload.
     */
    public byte status;
    /**
     * True from a successful sendNext until readChunk stores the reply; sendNext refuses to send
     * while it is set.
     */
    public boolean busy;
    /**
     * The queues are static, so every DataSync instance shares them; outQueue holds packets
     * waiting to upload and inQueue holds raw replies in arrival order.
     */
    public static Vector outQueue;
    public static Vector inQueue;
    public static Vector logQueue;
    public HttpTransport transport;
    public static int retryCount;
    
    public static String serverUrl;
    public static String fallbackUrl;
    public static String loginUrl;
    public static String resultUrl;
    public static String authUrl;

    /**
     * Reply taken by the last pollInbound call, or null when inQueue was empty at that time.
     */
    public static byte[] current;
    
    static {
        DataSync.outQueue = new Vector(10);
        DataSync.inQueue = new Vector(10);
        DataSync.logQueue = new Vector(30);
        DataSync.retryCount = 0;
    }

    public DataSync()
    {
        this.status = -1;
        this.busy = false;
        this.transport = new HttpTransport();
    }

    /**
     * Maps reply code byte 7 to a status without side effects, e.g. code 4 gives 6; any code
     * outside 0 to 5 gives 0.
     */
    private static int mapStatusCode(byte[] resp)
    {
        byte code;
        int mapped = 0;
        
        switch (code = resp[7]) {
            case 0: {
                mapped = 13;
                break;
            }
            case 1: {
                mapped = 18;
                break;
            }
            case 2: {
                mapped = 14;
                break;
            }
            case 3: {
                mapped = 19;
                break;
            }
            case 4: {
                mapped = 6;
                break;
            }
            case 5: {
                mapped = 17;
                break;
            }
            default:
                return mapped;
        }
        
        return mapped;
    }

    /**
     * Maps reply code byte 7 to a status like mapStatusCode but with different results and side
     * effects: code 3 stores a message for Loader, code 4 stores a pending name and yields 17,
     * code 6 yields 2, and any other code, including 5, yields 0.
     */
    private static int decodeStatus(byte[] resp)
    {
        byte code;
        int mapped = 0;
        
        switch (code = resp[7]) {
            case 0: {
                mapped = 13;
                break;
            }
            case 1: {
                mapped = 18;
                break;
            }
            case 2: {
                mapped = 14;
                break;
            }
            case 3: {
                mapped = 3;
                storeMessage(resp);
                break;
            }
            case 4: {
                // Byte 8 is the name length and the name starts at byte 9, so a length of 3 reads
                // bytes 9 to 11.
                int len = resp[8];
                Loader.pendingName = new String(resp, 9, len);
                mapped = 17;
                break;
            }
            case 6: {
                mapped = 2;
                break;
            }
        }
        
        return mapped;
    }

    private static void storeMessage(byte[] data)
    {
        int len = data[8];
        String message = new String(data, 9, len);
        StringBuffer buffer = new StringBuffer(message);
        Loader.ready = true;
        Loader.logBuffer = buffer;
    }

    /**
     * Login sequence: sends an ID packet to loginUrl, and when that reply's code maps to 17 it
     * sends a second packet to fallbackUrl and unpacks the account data from a code-5 reply.
     * Returns 8 when a connection cannot be opened or written.
     */
    public final int runSync()
    {
        byte[] packet = null;
        byte[] reply = null;
        int status = 0;
        
        try {
            this.transport.open(loginUrl);
        } catch (IOException ex) {
            return 8;
        }

        try {
            status = decodeStatus(packet = this.sendAndRead(PacketBuilder.buildIdPacket()));
            byte[] recordByte;
            byte[] decodedBytes;
            if (status == 17) {
                packet = PacketBuilder.buildStringPacket("A");
                final String url = fallbackUrl;
                
                try {
                    // A failed open is ignored here; the send below then has no output stream and
                    // the resulting NullPointerException is reported as 18 by the handler further
                    // down.
                    this.transport.open(url);
                } catch (IOException ex) {
                }

                if ((reply = this.sendAndRead(packet))[7] == 5) {
                    // Bytes 8 to 10 form a 24-bit key with byte 8 highest, e.g. 0x01, 0x02, 0x03
                    // give 0x010203.
                    Loader.keyPart =
                            (reply[10] & 0xFF)
                            |
                            (reply[9] & 0xFF) << 8
                            |
                            (reply[8] & 0xFF) << 16;
                    AppMain.running = true;
                    Loader.keyLoaded = true;
                    
                    recordByte = new byte[1];
                    recordByte[0] = reply[11];
                    CityGame.factionMark = recordByte[0];
                    AppMain.saveRecord("fm", recordByte, 0);
                    recordByte[0] = reply[12];
                    AppMain.saveRecord("typeGang", recordByte, 0);
                    CityGame.gangType = recordByte[0];
                    // The resource name is built from the gang type plus 4, so gang type 1 loads
                    // "5.aej".
                    AppMain.troopSheet = new MidiPlayer(ResourceLoader.getInstance().readBytes(new StringBuffer().append(String.valueOf(4 + CityGame.gangType)).append(".aej").toString()), new int[]{0}, false, 5000);
                    recordByte[0] = reply[13];
                    CityGame.level = recordByte[0];
                    
                    AppMain.saveRecord("sex", recordByte, 0);
                    decodedBytes = new byte[4];
                    
                    int i = 0;
                    while (i < 4) {
                        decodedBytes[i] = reply[14 + i];
                        ++i;
                    }
                    
                    // Bytes 14 to 17 form a big-endian int, e.g. 0x00, 0x00, 0x01, 0x00 give 256.
                    CityGame.money = (decodedBytes[0] & 0xFF) << 24
                             | (decodedBytes[1] & 0xFF) << 16
                             | (decodedBytes[2] & 0xFF) << 8
                             | (decodedBytes[3] & 0xFF);
                    
                    AppMain.saveRecord("money", CityGame.intToBytes(CityGame.money), 0);
                    AppMain.writeRecordRange("iDp", reply, 8, 11);
                    AppMain.running = true;
                    status = 17;
                } else if (reply[7] == 2) {
                    // Reply code 2 on the second request yields 25; any other code leaves the
                    // status at 17.
                    status = 25;
                }
            }
        } catch (IOException ex) {
            // Connection failures close the transport and report 8, a null-pointer failure reports
            // 18 and sets the paused flag, and any other exception reports 6.
            this.resetTransport();
            return 8;
        } catch (NullPointerException ex) {
            status = 18;
            AppMain.pausedFlag = true;
        } catch (Exception ex) {
            status = 6;
        }

        return status;
    }

    /**
     * Writes one framed packet, sizes the reply buffer from the connection's content length and
     * fills it. The transport must already be open.
     */
    private byte[] sendAndRead(byte[] data) throws IOException, Exception
    {
        try {
            this.transport.send(data, 0, data.length);
        } catch (IOException ex) {
            throw ex;
        }
        int len = this.transport.getLength();
        byte[] resp = new byte[len];
        
        try {
            this.transport.readResponse(resp, 0);
        } catch (IOException ex) {
            throw ex;
        } finally {
            // Runs even when reading fails, so after every call the transport is a fresh unopened
            // one and the caller must open a URL again before the next send.
            resetTransport();
        }
        
        return resp;
    }

    /**
     * Type 1 sends the pending name to loginUrl; any other type sends the stored id to
     * fallbackUrl. Returns 8 when the connection cannot be opened, or when sending or reading
     * throws an IOException.
     */
    public final int transfer(int type)
    {
        byte[] reply = null;
        byte[] data;
        String url;

        if (type == 1) {
            data = PacketBuilder.buildHello(Loader.pendingName);
            url = loginUrl;
        } else {
            data = PacketBuilder.buildStringPacket(Loader.zedId);
            url = fallbackUrl;
        }

        try {
            this.transport.open(url);
        } catch (IOException ex) {
            return 8;
        }

        int status;
        try {
            reply = this.sendAndRead(data);
            // Any nonzero type is decoded with decodeStatus; type 0 accepts only a reply longer
            // than 8 bytes with code 5, and anything else goes through mapStatusCode.
            if (type != 0)
                status = decodeStatus(reply);
            else if (reply.length <= 8 || reply[7] != 5) {
                status = mapStatusCode(reply);
            } else {
                // Same 24-bit key layout as in runSync; a successful type-0 exchange reports 13.
                Loader.keyPart =
                        (reply[10] & 0xFF)
                        |
                        (reply[9] & 0xFF) << 8
                        |
                        (reply[8] & 0xFF) << 16;
                AppMain.running = true;
                Loader.keyLoaded = true;
                AppMain.writeRecordRange("iDp", reply, 8, 11);
                AppMain.running = true;
                status = 13;
            }
        } catch (IOException ex) {
            status = 8;
            new StringBuffer().append("ERROR EN ALTA ").append(String.valueOf(ex.getMessage()).toUpperCase()).toString();
            this.resetTransport();
        } catch (Exception ex) {
            status = 6;
        }

        return status;
    }

    /**
     * Status reads 8 while the upload is in progress and stays 8 if open or send throws, because
     * the exception skips the reset to -1. When no exception occurs the result is true.
     */
    private synchronized boolean uploadBlock(byte[] data) throws IOException
    {
        this.status = 8;
        
        try {
            this.transport.open(serverUrl);
        } catch (IOException ex) {
            throw ex;
        }
        
        try {
            this.transport.send(data, 0, data.length);
        } catch (IOException ex) {
            throw ex;
        }
        
        this.status = -1;
        
        return true;
    }

    /**
     * Removes the oldest reply from inQueue into current, or sets current to null when the queue
     * is empty.
     */
    public static void pollInbound()
    {
        byte[] data = null;
        
        if (!DataSync.inQueue.isEmpty()) {
            data = (byte[])DataSync.inQueue.firstElement();
            DataSync.inQueue.removeElementAt(0);
        }

        current = data;
    }

    /**
     * Reads one reply only while inQueue holds 10 or fewer entries and returns false otherwise.
     * After a successful read the transport is replaced; an exception propagates without that
     * reset.
     */
    public final boolean receiveBatch() throws Exception
    {
        boolean received = false;
        
        if (DataSync.inQueue.size() <= 10) {
            try {
                received = this.readChunk();
            } catch (IOException ex) {
                throw ex;
            }
            
            this.resetTransport();
        }

        return received;
    }

    /**
     * Waits one second before and after reading the reply. Only a successful read appends it to
     * inQueue and clears busy; any exception sets status to 8 and is rethrown.
     */
    private boolean readChunk() throws Exception
    {
        try {
            byte[] resp = new byte[this.transport.getLength()];
            
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ex4) {
                ex4.printStackTrace();
            }
            
            this.transport.readResponse(resp, 0);
            
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            
            DataSync.inQueue.addElement(resp);
            this.busy = false;
            return true;
        } catch (Exception ex6) {
            this.status = 8;
            throw ex6;
        }
    }

    /**
     * outQueue must not be empty, since firstElement throws NoSuchElementException on an empty
     * Vector. The packet is removed only after uploadBlock returns, so a thrown IOException leaves
     * it at the head for the next try.
     */
    public final synchronized boolean sendNext() throws IOException
    {
        if (this.busy) {
            return false;
        }
        
        if (this.uploadBlock((byte[])DataSync.outQueue.firstElement())) {
            DataSync.outQueue.removeElementAt(0);
            this.busy = true;
            return true;
        }
        
        return false;
    }

    public static boolean enqueue(byte[] data)
    {
        DataSync.outQueue.addElement(data);
        Loader.pendingRead = true;
        return true;
    }

    /**
     * Puts the packet at the head so the next sendNext uploads it before anything queued earlier.
     */
    public static boolean enqueueFront(byte[] data)
    {
        DataSync.outQueue.insertElementAt(data, 0);
        Loader.pendingRead = true;
        return true;
    }

    public static boolean isOutEmpty()
    {
        return DataSync.outQueue.isEmpty();
    }

    public static boolean isInEmpty()
    {
        return DataSync.inQueue.isEmpty();
    }

    /**
     * Closes the current transport and swaps in a new one; if close throws, the old transport is
     * kept and status becomes 8.
     */
    public final void resetTransport()
    {
        if (this.transport != null) {
            try {
                this.transport.close();
                this.transport = new HttpTransport();
            } catch (IOException ex) {
                this.status = 8;
            }
        }
    }
}
