package app.core;

import app.citycentral.AppMain;

// Byte packet builders for each command shape.
public final class PacketBuilder {
  /**
   * Every builder replaces this array, and sendFrame, fillStatusBlock and the enqueue call all
   * write into it. The allocation must therefore come before sendFrame, and two builders must never
   * interleave.
   */
  public static byte[] buffer;

  private static byte byteOf(int value, int shift) {
    // This takes one byte of value. For 0x123456, shift 2 gives 0x12, shift 1 gives 0x34 and shift
    // 0 gives 0x56.
    return (byte) ((value >> (shift * 8)) & 0xFF);
    // shift=2 gives bits 16-23, shift=1 gives bits 8-15, shift=0 gives bits 0-7
  }

  /**
   * Sends a packet with a 2-byte value and a single byte.
   */
  public static void sendPair(int value, int extra) {
    byte[] payload = new byte[3];
    // A frame is a 16-byte header plus the payload, so 3 payload bytes give a 19-byte buffer.
    buffer = new byte[payload.length + 8 + 8];
    // The value is written as 2 bytes, big-endian, and bits above 16 are dropped: 0x12345 goes out
    // as 0x23 0x45.
    payload[0] = (byte)(value >> 8);
    payload[1] = (byte)(value & 0xFF);
    payload[2] = (byte) extra;
    sendFrame(payload, (byte)82);
    DataSync.enqueue(buffer);
  }
  
    /**
   * Sends a 2-byte value.
   */
  public static void sendInt(int value) {
    byte[] payload = new byte[2];
    buffer = new byte[payload.length + 8 + 8];
    payload[0] = (byte)(value >> 8);
    payload[1] = (byte)(value & 0xFF);
    sendFrame(payload, (byte)83);
    DataSync.enqueue(buffer);
  }

  /**
   * Sends a packet with a 2-byte payload.
   */
  public static void sendByte(int value) {
    byte[] payload = new byte[2];
    buffer = new byte[payload.length + 8 + 8];
    // Only the low 8 bits of value are sent, and the second payload byte is always 0x05.
    payload[0] = (byte) value;
    payload[1] = (byte) 0x05;
    sendFrame(payload, (byte)'Y');
    DataSync.enqueue(buffer);
  }

  /**
   * Sends a packet with a 2-byte payload.
   */
  public static void sendWord(int value) {
    byte[] payload = new byte[2];
    buffer = new byte[payload.length + 8 + 8];
    payload[0] = (byte)(value >> 8);
    payload[1] = (byte)(value & 0xFF);
    sendFrame(payload, (byte)'P');
    DataSync.enqueue(buffer);
  }

  /**
   * Sends an array of ints.
   */
  public static void sendIntArray(int[] values) {
    // Each int takes 4 bytes. An empty array gives a 16-byte frame with payload length 0.
    byte[] payload = new byte[values.length * 4];
    buffer = new byte[payload.length + 8 + 8];
    byte[] buf = new byte[values.length * 4];
    int offset = 0;
    for (int i = 0; i < values.length; i++) {
      // Each int is written big-endian, so 258 becomes 00 00 01 02.
      buf[offset + 3] = (byte)(values[i] & 0xFF);
      buf[offset + 2] = (byte)((values[i] >> 8) & 0xFF);
      buf[offset + 1] = (byte)((values[i] >> 16) & 0xFF);
      buf[offset + 0] = (byte)((values[i] >> 24) & 0xFF);
      offset += 4;
    }
    payload = copyAt(payload, buf, 0);
    sendFrame(payload, (byte)'Q');
    DataSync.enqueue(buffer);
  }

  /**
   * Sends a packet with a header and a variable-length data body.
   */
  public static void sendMove(int startCell, int endCell, byte[] data) {
    // endCell goes first and startCell second, each as 2 bytes, then data. 3 data bytes make a
    // 7-byte payload and a 23-byte frame.
    byte[] payload = new byte[4 + data.length];
    buffer = new byte[payload.length + 8 + 8];
    payload[0] = (byte)(endCell >> 8);
    payload[1] = (byte)(endCell & 0xFF);
    payload[2] = (byte)(startCell >> 8);
    payload[3] = (byte)(startCell & 0xFF);
    payload = copyAt(payload, data, 4);
    sendFrame(payload, (byte)'N');
    DataSync.enqueue(buffer);
  }

  /**
   * Sends a packet with a header and a variable-length data body.
   */
  public static void sendAttack(int originCell, int targetCell, byte[] data) {
    // This uses the same layout as sendMove; only the command byte differs.
    byte[] payload = new byte[4 + data.length];
    buffer = new byte[payload.length + 8 + 8];
    payload[0] = (byte)(targetCell >> 8);
    payload[1] = (byte)(targetCell & 0xFF);
    payload[2] = (byte)(originCell >> 8);
    payload[3] = (byte)(originCell & 0xFF);
    payload = copyAt(payload, data, 4);
    sendFrame(payload, (byte)'O');
    DataSync.enqueue(buffer);
  }

  /**
   * Handshake / authentication packet.
   */
  public static byte[] buildHandshake() {
    // Both modes write the same field layout. Offline mode only changes the type byte and
    // lengthens the buffer from 59 to 65 bytes.
    int headerLen = Loader.offlineMode ? 28 : 22;
    byte type = Loader.offlineMode ? (byte)3 : (byte)2;  // offline = type 3
    
    // Total = header + 2 + 35-byte ID string
    buffer = new byte[headerLen + 2 + 35];
    
    // [0]      packet type
    buffer[0] = type;
    // [1..3]   24-bit key
    buffer[1] = byteOf(Loader.keyPart, 2);
    buffer[2] = byteOf(Loader.keyPart, 1);
    buffer[3] = byteOf(Loader.keyPart, 0);
    // [4]      pad
    buffer[4] = 0;
    // [5..12]  8-byte time key
    buffer = copyInto(buffer, Loader.timeKey, (byte) 5, (byte) 0);
    // [13]     command byte 'Z'
    buffer[13] = 0x5A;
    // [14..15] payload length = 35
    buffer[14] = 0;
    buffer[15] = 35;
    // [16..50] ID string (35 bytes)
    for (int i = 0; i < 35; i++) {
      // charAt throws when AppMain.zedId has fewer than 35 characters. Characters past 35 are not sent,
      // and each char keeps only its low 8 bits.
      buffer[16 + i] = (byte)(AppMain.zedId.charAt(i));
    }
    // The 8-byte block at 51..58 ends exactly at the 59-byte type-2 length.
    fillStatusBlock(17 + 2 + 32);  // = offset 51
    // Queued at the front, so it goes out ahead of packets already waiting.
    DataSync.enqueueFront(buffer);
    return buffer;
  }

  /**
   * Login / session resume packet.
   */
  public static byte[] buildLoginRequest() {
    int headerLen = 22;  // normal: 22 bytes before payload
    byte type = (byte)2;
    // A time key reading as 0 forces offline mode, which also selects the longer layout below.
    if (Loader.readLong(Loader.timeKey, 0) == 0) Loader.offlineMode = true;
    if (Loader.offlineMode || Loader.reconnecting) {
      // offline / reconnect variant: larger header
      headerLen = 28;
      type = (byte)3;
    }
    
    // Total = headerLen + 2 + 35 (ID string)
    buffer = new byte[headerLen + 2 + 35];
    
    // Common fixed fields [0..12]
    buffer[0] = type;
    buffer[1] = byteOf(Loader.keyPart, 2);
    buffer[2] = byteOf(Loader.keyPart, 1);
    buffer[3] = byteOf(Loader.keyPart, 0);
    buffer[4] = 0;
    buffer = copyInto(buffer, Loader.timeKey, (byte) 5, (byte) 0);
    if (Loader.offlineMode || Loader.reconnecting) {
      // Type 3 / reconnect path: extra 2-byte block (command 18) before command 21
      buffer[13] = 12 + 6;     // command byte 18
      buffer[14] = 0;
      buffer[15] = 2;          // payload length = 2
      // Both counts keep only their low 8 bits.
      buffer[16] = (byte) Loader.getLevel();
      buffer[17] = (byte) Loader.getGangType();
      buffer[18] = 0x15;       // command byte 21
      buffer[19] = 0;
      buffer[20] = 35;         // payload length = 35
      for (int i = 0; i < 35; i++) {
        buffer[21 + i] = (byte)(AppMain.zedId.charAt(i));
      }
      // The block at 56..63 fits the 65-byte buffer (28 + 2 + 35).
      fillStatusBlock(56);
      // One type-3 request consumes the reconnect flag, so the next login is type 2 unless offline
      // mode is still set.
      Loader.reconnecting = false;
    } else {
      // Type 2 / normal path: direct fixed header
      buffer[13] = 0x15;      // command byte 21
      buffer[14] = 0;
      buffer[15] = 35;        // payload length = 35
      for (int i = 0; i < 35; i++) {
        buffer[16 + i] = (byte)AppMain.zedId.charAt(i);
      }
      fillStatusBlock(17 + 2 + 32);  // = offset 51
    }
    DataSync.enqueueFront(buffer);
    return buffer;
  }

  /**
   * Heartbeat / ping packet.
   */
  public static byte[] buildPing() {
    // This is a 16-byte header with payload length left 0, followed by the 8-byte block at 16..23.
    buffer = new byte[24];
    buffer[0] = 0x02;
    buffer[1] = byteOf(Loader.keyPart, 2);
    buffer[2] = byteOf(Loader.keyPart, 1);
    buffer[3] = byteOf(Loader.keyPart, 0);
    buffer[4] = (byte)(0);
    buffer = copyInto(buffer, Loader.timeKey, (byte) 5, (byte) 0);
    buffer[13] = (byte)(31);
    fillStatusBlock(16);
    DataSync.enqueueFront(buffer);
    return buffer;
  }

  /**
   * "Hello" / registration packet.
   */
  public static byte[] buildHello(String data) {
    // Length = 2 (init) + zedId length + data length
    buffer = new byte[2 + AppMain.zedId.length() + data.length()];

    // Byte 0: marker  (always 1)
    buffer[0] = 1;

    // Byte 1: mode
    buffer[1] = 0;

    // Write zedId (no length prefix)
    buffer = writeString(buffer, AppMain.zedId, (byte) 2, false);

    // Write data string (no length prefix)
    buffer = writeString(buffer, data, (byte) AppMain.zedId.length() + 2, false);

    return buffer;
  }

  /**
   * Data send packet.
   */
  public static byte[] buildStringPacket(String data) {
    // The layout is zedId, then one length byte at index zedId.length(), then data. That length
    // byte keeps only the low 8 bits of data.length().
    buffer = new byte[1 + AppMain.zedId.length() + data.length()];
    buffer = writeString(buffer, AppMain.zedId, (byte) 0, false);
    String log = new String(buffer);

    buffer[AppMain.zedId.length()] = (byte) (data.length());
    log = new String(buffer);

    buffer = writeString(buffer, data, (byte) AppMain.zedId.length() + 1, false);
    log = new String(buffer);
    return buffer;
  }

  /**
   * Sends a raw string as the packet body.
   */
  public static byte[] sendStringMsg(String msg) {
    byte[] payload = new byte[msg.length()];
    buffer = new byte[payload.length + 8 + 8];
    payload = writeString(payload, msg, (byte) 0, false);
    sendFrame(payload, (byte)'W');
    DataSync.enqueue(buffer);
    return buffer;
  }

  /**
   * Device identity / init packet.
   */
  public static byte[] buildIdPacket() {
    buffer = new byte[2 + AppMain.zedId.length()];
    buffer[0] = 3;
    buffer[1] = 0;
    buffer = writeString(buffer, AppMain.zedId, (byte) 2, false);
    return buffer;
  }

  /**
   * Sends a raw string as packet body.
   */
  public static byte[] sendTextPacket(String msg) {
    byte[] payload = new byte[msg.length()];
    buffer = new byte[payload.length + 8 + 8];
    payload = writeString(payload, msg, (byte) 0, false);
    sendFrame(payload, (byte)'V');
    DataSync.enqueue(buffer);
    return buffer;
  }

  /**
   * Sends the prefix's length, then the prefix and the text back to back.
   */
  public static byte[] buildStringPair(String text, String prefix) {
    // One byte holds the prefix length, followed by prefix and text. Prefix "ab" and text "xyz"
    // give 6 payload bytes.
    byte[] payload = new byte[2 + prefix.length() - 1 + text.length()];
    buffer = new byte[payload.length + 8 + 8];
    payload[0] = (byte) (prefix.length());
    // Both strings are written at offset 1, so byte 0 is what separates the prefix from the text.
    payload = writeString(payload, prefix + text, (byte) 1, false);
    sendFrame(payload, (byte)20);
    DataSync.enqueue(buffer);
    return buffer;
  }

  /**
   * Sends a string prefixed by a 2-byte integer.
   */
  public static byte[] buildStringInt(String data, int value) {
    byte[] payload = new byte[2 + data.length()];
    buffer = new byte[payload.length + 8 + 8];
    payload[0] = (byte)(value >> 8);
    payload[1] = (byte)(value & 0xFF);
    payload = writeString(payload, data, (byte) 2, false);
    sendFrame(payload, (byte)'T');
    DataSync.enqueue(buffer);
    return buffer;
  }

  /**
   * Sends a short as packet body.
   */
  public static byte[] buildShortPacket(int value) {
    byte[] payload = new byte[2];
    buffer = new byte[payload.length + 8 + 8];
    payload[0] = (byte)(value >> 8);
    payload[1] = (byte)(value & 0xFF);
    sendFrame(payload, (byte)'U');
    DataSync.enqueue(buffer);
    return buffer;
  }

  /**
   * Sends an empty packet (no payload).
   */
  public static byte[] buildEmptyPacket() {
    buffer = new byte[16];
    // A null payload skips the length and body writes. Bytes 14 and 15 stay 0 from allocation and
    // read as length 0.
    sendFrame(null, (byte)'X');
    DataSync.enqueue(buffer);
    return buffer;
  }

  /**
   * Sends a packet with a 2-byte header and raw body.
   */
  public static void sendRawPacket(int headerVal, byte[] data) {
    byte[] payload = new byte[2 + data.length];
    buffer = new byte[payload.length + 8 + 8];
    payload[0] = (byte)(headerVal >> 8);
    payload[1] = (byte)(headerVal & 0xFF);
    payload = copyAt(payload, data, 2);
    sendFrame(payload, (byte)'M');
    // This goes ahead of queued packets, unlike the other sendFrame-based senders.
    DataSync.enqueueFront(buffer);
  }

  /**
   * Fills the common frame header and copies the payload after it.
   */
  private static void sendFrame(byte[] payload, byte cmd) {
    int payloadLen = (payload != null) ? payload.length : 0;

    // version
    buffer[0] = 1;
    // 24-bit key
    buffer[1] = byteOf(Loader.keyPart, 2);
    buffer[2] = byteOf(Loader.keyPart, 1);
    buffer[3] = byteOf(Loader.keyPart, 0);
    // pad
    buffer[4] = 0;
    // 8-byte time key
    buffer = copyInto(buffer, Loader.timeKey, (byte) 5, (byte) 0);
    // command byte
    buffer[13] = cmd;

    // payload length + payload body (omitted for empty commands)
    if (payload != null) {
      buffer[14] = (byte)(payloadLen >> 8);   // high byte
      buffer[15] = (byte)(payloadLen & 0xFF); // low byte
      // The body starts right after the 16-byte header. copyInto takes its offset as a byte, so 16
      // fits.
      buffer = copyInto(buffer, payload, (byte) 16, (byte) 0);
    }
  }

  /**
   * Writes a block tagged 29 with the tick count and the stored count.
   */
  private static void fillStatusBlock(int start) {
    // [start+0] tag 29
    buffer[start + 0] = (byte) 0x1D;
    // [start+1..2] 0, 3
    buffer[start + 1] = (byte) 0;
    // This writes bytes start..start+7, so callers must leave 8 bytes after start. The tick count
    // keeps only its low 8 bits.
    buffer[start + 2] = (byte) 0x03;
    // [start+3] tick count
    buffer[start + 3] = (byte) Loader.getTickCount();
    // [start+4..7] stored count, big-endian
    buffer[start + 4] = (byte)((Loader.getMoney() >> 24) & 0xFF);
    buffer[start + 5] = (byte)((Loader.getMoney() >> 16) & 0xFF);
    buffer[start + 6] = (byte)((Loader.getMoney() >> 8) & 0xFF);
    buffer[start + 7] = (byte)((Loader.getMoney()) & 0xFF);
  }

  private static byte[] copyInto(byte[] target, byte[] data, byte offset, byte maxLen) {
    // All of data is copied from offset on, then zero-padded up to maxLen. Every caller passes
    // maxLen 0, so no padding happens.
    for (int i = 0; i < data.length; i++) {
      target[offset + i] = data[i];
    }
    for (int i = data.length; i < maxLen; i++) {
      target[offset + i] = (byte) 0;
    }
    return target;
  }

  private static byte[] copyAt(byte[] target, byte[] data, int offset) {
    for (int i = 0; i < data.length; i++) {
      target[offset + i] = data[i];
    }
    return target;
  }

  /**
   * When withLength is false no length byte is written. The target needs offset + data.length()
   * bytes, and each char keeps only its low 8 bits.
   */
  private static byte[] writeString(byte[] target, String data, int offset, boolean withLength) {
    if (withLength) {
      target[offset] = (byte)(data.length());
      offset++;
    }
    for (int i = 0; i < data.length(); i++) {
      target[offset + i] = (byte)(data.charAt(i));
    }
    return target;
  }
}
