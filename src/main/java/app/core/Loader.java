package app.core;

import java.io.IOException;

import app.citycentral.AppMain;

/**
 * This runs the network state machine on its own thread. Each pass sends at most one queued
 * packet, reads replies if it sent, dispatches on state, then sleeps 600 ms.
 */
public final class Loader implements Runnable {

  public AppMain client;

  // ── Game loop state machine ───────────────────────────────────────────────
  public static int state = 18;               // current main-loop state
  public static short nextState;         // state to transition to after current op
  public static boolean waiting;           // set once a session request has been queued

  // ── Retry constants ───────────────────────────────────────────────────────
  public static int retryCount;
  /**
   * This counts retries after the first attempt on result 8, so states 1 and 20 try a transfer at
   * most three times in a row.
   */
  private static final int MAX_CHUNK_RETRIES = 2;
  
  // ── Time-key caching ──────────────────────────────────────────────────────
  // 8-byte time key written into every packet header.
  // cachedKey holds its value as a long.
  public static byte[] timeKey = {2, 2, 2, 2, 2, 2, 2, 2};  // current raw server key
  public static long cachedKey;         // parsed key; falls back to serverTime
  public static boolean keyLoaded = false;

  // ── Network / protocol state ──────────────────────────────────────────────
  public DataSync transport;
  public static int keyPart = 0;        // 24-bit value from the iDp record, written into packet headers
  public static boolean dirty;              // set after a packet has been queued
  public boolean pendingLogin = false;     // shows the start screen on the next state 3
  public boolean pendingLogout = false;    // shows the alternate screen on the next state 3
  public static boolean reconnecting = false;
  public static boolean busy;
  public static boolean connected;          // result of the last receive; cleared after a send
  public static boolean pendingRead;        // allows the next send/receive cycle; set by DataSync.enqueue
  public static boolean running;

  // ── Session / timing ──────────────────────────────────────────────────────
  public static boolean loginMode;
  public static int mode;                     // mode passed to transfer()
  public static long nextTime;          // earliest time the next action may occur
  public static boolean timeSynced;         // true after receiving a '100' frame
  public static long serverTime;        // last server time (used as fallback key)

  // ── Connection / login results ────────────────────────────────────────────
  public static boolean offlineMode;
  public static int lastResult = 0;         // last transport result code
  public static byte ownPlayerId;
  public static int currentCode = 0;     // command byte of last parsed frame
  public static String zedId;
  public static boolean enabled = true;
  public static String pendingName;
  public static boolean ready;
  public static StringBuffer logBuffer;
  public static boolean cleared;            // read and cleared by CityGame's time notice; nothing sets it
  public static boolean forceRefresh, resetRequested, finished, active, opened;

  // ── Constructors ──────────────────────────────────────────────────────────
  public Loader(AppMain owner) {
    // loadKey is static and uses no instance fields, so it can run before client is set.
    loadKey();
    client = owner;
  }

  public final void initialize() {
    loadSettings();
    this.transport = new DataSync();
    state = 0;
    pendingRead = false;
    connected = true;
    running = true;
    dirty = false;
    offlineMode = false;
    CityGame.pendingConquest = false;
    CityGame.loading = false;
    ready = false;
    busy = false;
    byte[] iDp = AppMain.readRecordBytes("iDp");
    // Without an iDp record, AppMain.running is cleared, which makes loadKey and loadTimeKey ignore
    // stored records.
    if(iDp == null) {
      AppMain.running = false;
      offlineMode = true;
    } else {
      AppMain.running = true;
    }
    // This must follow the AppMain.running update, because loadTimeKey discards the stored key when
    // AppMain.running is false.
    loadTimeKey();
    timeSynced = false;
  }

  public Loader() {
    // The game's model holds the MIDlet whose properties loadSettings reads.
    client = AppMain.gameData.host;
    this.loadKey();
    this.initialize();
  }

  public final void loadSettings() {
    // Any exception leaves earlier values in place. A null zedid property keeps the current
    // AppMain.zedId.
    try {
      String id;
      if ((id = client.getProperty("zedid")) != null) {
        AppMain.zedId = id;
      }
      DataSync.serverUrl = client.getProperty("LOGIN_CC_URL");
      DataSync.fallbackUrl = client.getProperty("REG_CC_URL");
      DataSync.loginUrl = client.getProperty("REG_ZED_URL");
    } catch (Exception ex) {

    }
  }

  // ── Thread start ──────────────────────────────────────────────────────────
  public final void startThread() {
    Thread thread = new Thread(this);
    try {
      thread.start();
    } catch (Exception ex) {

    }
  }

  // ── Time-key loading ──────────────────────────────────────────────────────
  // Loads the stored server time key, or zeros when none is available.
  private static void loadTimeKey() {
    timeKey = AppMain.readRecordBytes("timeServer");
    if (!AppMain.running) {
      timeKey = null;
    }
    if (timeKey == null) {
      // Eight zero bytes keep the header copy in sendFrame at full length; cachedKey then reads as
      // 0.
      timeKey = new byte[8];
      for (int i = 0; i < timeKey.length; i++) timeKey[i] = 0;
    }
    cachedKey = readLong(timeKey, 0);
  }

  // ── Long / unsigned-byte helpers ──────────────────────────────────────────
  private static long unsignedByte(byte value) {
    // This maps -128..-1 to 128..255, so (byte)0xFF becomes 255.
    return value < 0 ? value + 256 : value;
  }

  /**
   * This reads big-endian bytes offset..offset+7, so the array needs at least offset + 8 bytes.
   * {0,0,0,0,0,0,1,0} gives 256.
   */
  public static long readLong(byte[] bytes, int offset) {
    if (bytes == null) {
      throw new IllegalArgumentException("The passed array must not be null");
    } else {
      long result = 0L;

      for (int i = offset; i < offset + 8; ++i) {
        result = result << 8 | unsignedByte(bytes[i]);
      }

      return result;
    }
  }

  // ── Timing ────────────────────────────────────────────────────────────────
  private static void scheduleAt(long delay) {
    // Negative delays are ignored and leave timeSynced unchanged. With nowMillis 10000 and delay
    // 2500, nextTime becomes 12500.
    if(delay < 0) return;
    timeSynced = true;
    nextTime = CityGame.nowMillis + delay;
  }
  
  // ── Key loading ───────────────────────────────────────────────────────────
  // Lazy load of the 24-bit key (once per session).
  private static void loadKey() {
    // keyLoaded is set even when the read fails, so a failed read leaves keyPart 0 and later calls
    // do not retry.
    if(AppMain.running)
      if(!keyLoaded) {
        try {
          byte[] rmsData = AppMain.readRecordBytes("iDp");
          int value = readKeyPart(rmsData, 0);
          keyPart = value;
        } catch (Exception e) {
          keyPart = 0;
        }
        keyLoaded = true;
      }
  }

  public static long getTimeKey() {
    // A zero key falls back to serverTime, and that value is kept for later calls.
    if (cachedKey == 0L) {
      cachedKey = serverTime;
    }
    return cachedKey;
  }

  public static long getServerTime() {
    return serverTime;
  }

  public static int getTickCount() {
    // Negative tick counts are reported as 0.
    if(CityGame.tickCounter < 0) return 0;
    return CityGame.tickCounter;
  }

  public static int getMoney() {
    return CityGame.money;
  }

  public static int getLevel() {
    return CityGame.level;
  }

  public static int getGangType() {
    return CityGame.gangType;
  }

  // ── State transitions ─────────────────────────────────────────────────────
  public static void setState(int newState) {
    state = newState;
  }

  public static void resetState() {
    state = 21;
    retryCount = 0;
  }

  /**
   * Mode 0 stores text as zedId and enters state 1 with nextState 18. Any other mode stores text as
   * pendingName and enters state 20 with nextState 0.
   */
  public static void setScreenMode(String text, int newMode) {
    state = 1;
    short next = 18;
    if(newMode == 0) {
      zedId = text;
    } else {
      pendingName = text; 
      next = 0;
      state = 20;
    }
    nextState = next;
    retryCount = 0;
    // States 1 and 20 pass this value to transport.transfer.
    mode = newMode;
  }

  // ── Packet send dispatchers ───────────────────────────────────────────────
  public static void sendPair(int value, int extra) {
    PacketBuilder.sendPair(value, extra);
    dirty = true;
  }
  
  public static void sendByte(int value) {
    // This goes through PacketBuilder.sendInt with a 2-byte payload; sendByteCommand is the one
    // that uses PacketBuilder.sendByte.
    PacketBuilder.sendInt(value);
    dirty = true;
  }

  public static void sendWord(int value) {
    PacketBuilder.sendWord(value);
    dirty = true;
  }

  public static void sendByteCommand(int value) {
    PacketBuilder.sendByte(value);
    dirty = true;
  }

    /**
   * Sends an array of ints via PacketBuilder.
   */
  public static void sendIntArray(int[] values) {
    PacketBuilder.sendIntArray(values);
    dirty = true;
  }
  
  /**
   * Sends a packet with a header and variable-length data body.
   */
  public static void sendMove(int startCell, int endCell, byte[] data) {
    PacketBuilder.sendMove(startCell, endCell, data);
    dirty = true;
    // The cells are kept in the same roles they have in the payload: endCell first, startCell
    // second.
    CityGame.endCell = endCell;
    CityGame.startCell = startCell;
    CityGame.pendingMove = true;
  }

  public static void sendAttack(int originCell, int targetCell, byte[] data) {
    PacketBuilder.sendAttack(originCell, targetCell, data);
    dirty = true;
    CityGame.targetCell = targetCell;
    CityGame.originCell = originCell;
    CityGame.pendingConquest = true;
  }

  public static boolean sendRaw(int type, byte[] data) {
    PacketBuilder.sendRawPacket(type, data);
    dirty = true;
    // Always returns false.
    return false;
  }

  // Queues a ping and waits for the response in state 16
  private static void startPing() {
    loadKey();
    CityGame.loading = false;
    // These session packets are queued at the front, and state 16 waits until a receive reports
    // connected.
    nextState = 16;
    PacketBuilder.buildPing();
    loginMode = false;
    waiting = true;
  }

  private static void startSession() {
    loadKey();
    PacketBuilder.buildHandshake();
    nextState = 16;
    loginMode = true;
    waiting = true;
  }

  private static void startLogin() {
    loadKey();
    PacketBuilder.buildLoginRequest();
    nextState = 16;
    loginMode = true;
    waiting = true;
  }

  public static void sendStringPair(String text, String prefix) {
    PacketBuilder.buildStringPair(text, prefix);
    dirty = true;
  }

  public static void sendString(String s) {
    PacketBuilder.sendStringMsg(s);
    dirty = true;
  }

  public static void sendEmpty() {
    PacketBuilder.buildEmptyPacket();
    dirty = true;
  }

  public static void sendText(String s) {
    PacketBuilder.sendTextPacket(s);
    dirty = true;
  }

  public static void sendShortCode(int value) {
    PacketBuilder.buildShortPacket(value);
    dirty = true;
  }

  public static void sendStringInt(String s, int id) {
    PacketBuilder.buildStringInt(s, id);
    dirty = true;
  }
  
  // ── Key part parsing ──────────────────────────────────────────────────────
  // Parses a 24-bit integer from bytes[offset..offset+2] in big endian.
  private static int readKeyPart(byte[] bytes, int offset) {
    // This also assigns keyPart, besides returning it. Bytes 0x01 0x02 0x03 give 0x010203.
    return keyPart = (bytes[offset + 2] & 255) | ((bytes[offset + 1] & 255) << 8) | ((bytes[offset] & 255) << 16);
  }

  // ── Read sync ─────────────────────────────────────────────────────────────
  // Sends the next queued packet when pendingRead is set.
  // Returns true if a queued packet was sent.
  private boolean sendQueued() throws IOException {
    if (!pendingRead) {
      return false;
    }

    boolean sent = false;
    if (!DataSync.isOutEmpty()) {
      sent = this.transport.sendNext();
      if (sent) {
        // connected stays false until the next receiveBatch, which is what state 16 waits on.
        connected = false;   // wait for inbound
        if (retryCount > 0) {
          retryCount = 0;    // reset retry count after a successful send
        }
      }
    }

    // Every call that gets past the check clears pendingRead, sent or not, unless packets are
    // still queued (one queued during the transfer, or a second one): each goes on a later pass.
    pendingRead = !DataSync.isOutEmpty();
    return sent;
  }
  
  // Parses the frames of the current received record.
  private static int parseFrames() {
    // Byte [7] in the record is the frame count
    if (DataSync.current == null || DataSync.current.length < 8) {
      return 0;
    }
    // frameCount is a signed byte, so counts above 127 read as negative and no frames are parsed.
    byte frameCount = DataSync.current[7];  
    // Records of 17 bytes or more carry a new time key at 9..16. It overwrites timeKey in place
    // and is saved as "timeServer", which loadTimeKey reads on the next initialize.
    if(DataSync.current.length > 10 && DataSync.current.length >= 17) {
      // Bytes [9..16] in the record are the updated time key
      for(int i = 0; i < 8; i++) {
        timeKey[i] = DataSync.current[9 + i];
      }
      serverTime = readLong(timeKey, 0);
      AppMain.gameData.autoSave = true;
      AppMain.saveRecord("timeServer", timeKey, 0);
    }
    int offset = 17;                      // frame data starts at byte 17
    // This is reset per record; parseFrame then adds each body length.
    DataSync.retryCount = 0;
    // The loop also stops at the end of the record when fewer frames arrived than counted.
    for (int i = 0; i < frameCount && offset < DataSync.current.length; i++) {
      offset += parseFrame(offset);
    }
    return frameCount;
  }

  private static int frameByteAt(int offset) {
    return DataSync.current[offset];
  }

  // Returns number of bytes consumed from this frame.
  private static int parseFrame(int offset) {
    // Signed byte, so command bytes 128..255 appear as negative codes.
    currentCode = frameByteAt(offset);                    // command byte

    // Returning 0 leaves offset on this frame. running false ends the run loop after the current
    // pass.
    if (currentCode == 90) {               // 90 stops the main loop
      Loader.running = false;
      return 0;
    }

    // A frame cut off before its 2-byte length consumes the rest of the record, which ends the
    // loop in parseFrames.
    if (offset + 3 > DataSync.current.length) {
      return DataSync.current.length - offset;
    }
    short bodyLen = ByteReader.readShort(DataSync.current, 1 + offset);
    // Negative or over-long lengths are handled the same way, so the copy below never reads past
    // the record.
    if (bodyLen < 0 || bodyLen > DataSync.current.length - (3 + offset)) {
      return DataSync.current.length - offset;
    }
    // For command 0x64 with length 8, 11 record bytes are consumed and msg is 9 bytes.
    byte[] msg = new byte[bodyLen + 1];    // command byte plus body
    msg[0] = (byte) currentCode;
    DataSync.retryCount += bodyLen;                 // track total body bytes
    System.arraycopy(DataSync.current, 3 + offset, msg, 1, bodyLen);

    if (currentCode == 'd') {               // 'd' = timing frame
      // The 8-byte delay follows the command byte; shorter timing frames are dropped.
      if (msg.length >= 9) {
        scheduleAt(readLong(msg, 1));
      }
    } else {
      DataSync.logQueue.addElement(msg);
    }

    return bodyLen + 3;                 // 1 cmd byte + 2 length bytes + body
  }
  
  private void readLoop() throws Exception {
    connected = this.transport.receiveBatch();
    while (!DataSync.isInEmpty()) {
      DataSync.pollInbound();
      int frames = parseFrames();
      if (frames > 0) {
        if(offlineMode) {
          offlineMode = false;
          CityGame.loading = true;
        }
        CityGame.syncPending = true;
        DataSync.current = null;
      }
    }
  }
  
  // ── Main game loop ────────────────────────────────────────────────────────
  public final void run() {
    while (Loader.running) {
      try {
        // If sendQueued() sent something, run the read-loop immediately
        if (this.sendQueued()) {
          // Replies are read only on passes that actually sent a packet.
          this.readLoop();
        }
        
        // ── FSM dispatch ─────────────────────────────────────────────────
        switch (state) {
          case 0x01: {  // state 1: handshake / login process
            int result = this.transport.transfer(mode);
            if (result == 13) {
              // Success
              state = 3;
              retryCount = 0;
            } else if (result == 8 && retryCount < MAX_CHUNK_RETRIES) {
              // Network error: retry the handshake
              state = 1;
              retryCount++;
            } else if (result == 8 || result == 6) {
              // Retries exhausted or failure: go to error state
              lastResult = result;
              state = 11;
            } else {
              // Unknown result: treat as error
              lastResult = result;
              state = 11;
            }
            break;
          }
          case 0x03: {  // state 3: post-handshake navigation
            if(pendingLogin) {
              GameCanvas.screenState = 1000;
              GameCanvas.screen.openScreen(20, 0, 0, 0, 0, 0, 0, 0, 0, 152, 153, false);
              GameCanvas.screen.setReturnTargets(1, 0, 1000, 0, 23, GameCanvas.screenState, -18, -18, 8, 8);
              pendingLogin = false;
            }
            if(pendingLogout) {
              GameCanvas.screenState = 1000;
              GameCanvas.screen.openScreen(23, 0, 0, 0, 0, 0, 0, 0, 0, 152, 143, false);
              CityGame.queueState(70, 1);
              AppMain.charMap.setTextEntryMode(true);
            }
            GameCanvas.screenState = 1000;
            // Transition to next state
            if(!pendingLogout) {
              Hud.returnToPrevious();
              // The login planned after the code (nextState 18) waits: the colour choice's event
              // logs in, carrying the gang and variant chosen on the carousel.
              state = nextState;
              state = 0;
            } else {
              state = nextState;
              state = 0x0;
              pendingLogout = false;
            }
            break;
          }
          
          case 0x06: {  // state 6: connected, idle
            // This fires once nextTime has passed after a timing frame, or while paused. If not
            // loaded, a notice is queued and timeSynced is cleared, so it fires once per timing
            // frame; if loaded, the pause is kept set.
            if ((CityGame.nowMillis > this.nextTime && timeSynced) || CityGame.isPaused) {
              if(!CityGame.onWorldMap) {
                CityGame.isPaused = false;
                queueNotice();
                timeSynced = false;
              } else {
                if(dirty) {
                  dirty = false;
                  Hud.returnToPrevious();
                }
                CityGame.isPaused = true;
              }
            } else {
              if(dirty) {
                dirty = false;
                Hud.returnToPrevious();
              }
            }
            break;
          }

          case 16: { // state 16: login, waiting for response
            if(connected) {
              state = 6;
              Hud.returnToPrevious();
            }
            break;
          }

          case 15:
            startPing();
            state = nextState;
            break;

          case 200:
            startSession();
            state = 16;
            break;
            
          case 18: // state 18 "login"
            startLogin();
            state = 16;
            break;
            
          case 11: { // error state
            AppMain.gameData.autoSave = false;
            byte txStatus;
            // -1 means no transport status; any other value replaces the result left by the
            // failing state.
            if ((txStatus = this.transport.status) != -1) {
              lastResult = txStatus;  // preserve network error code
            }
            CityGame.showConnectionError();
            if(AppMain.running) {
              if(retryCount >= 0) {
                pendingRead = false;
                retryCount = 0;
                state = 0;
              } else {
                state = nextState;
                pendingRead = true;
              }
            } else {
              state = 0;
            }
            break;
          }

          case 20: { // name-check handshake
            int result = this.transport.transfer(mode);
            if (result == 13) {
              retryCount = 0;
              state = 3;
            } else if (result == 8 && retryCount < MAX_CHUNK_RETRIES) {
              state = 20;
              retryCount++;
            } else {
              lastResult = result;
              state = 11;
            }
            break;
          }

          case 21: { // sync
            int result = this.transport.runSync();
            if(result == 17) {
              state = 3;
              pendingLogin = true;
            } else if (result == 13) {
              state = 3;
              pendingLogin = false;
              pendingLogout = false;
            } else if(result == 25) {
              state = 3;
              pendingLogin = false;
              pendingLogout = true;
            } else {
              lastResult = result;
              state = 11;
            }
            break;
          }
        }
        // This paces the loop at one state step per 600 ms. An exception skips the sleep.
        Thread.sleep(600);
      } catch (InterruptedException ie) {
        state = 11;
      } catch (IOException ioe) {
        retryCount++;
        state = 11;
        pendingRead = false;
        // Status 8 is the code states 1 and 20 retry on, and state 11 copies it into lastResult.
        this.transport.status = 8;
        this.transport.resetTransport();
      } catch (Exception e) {
        if (e.getMessage() != null) {
          String errMsg = "ERROR GENERICO " + e.getMessage().toUpperCase() + " CODE " + this.transport.status;
        }
        if (this.transport.status == -1) {
          // Only a missing status is replaced by 6; an existing one is kept.
          this.transport.status = 6;
        }
        state = 11;
        this.transport.resetTransport();
      }
    }
  }

  private static void queueNotice() {
    CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 1));
  }

}
