/*
 * STAND-IN, NOT THE REAL SERVER. A plain local replacement for City Central's game server
 * (/centralcity/cc), its sign-in pages (/pg/mi, /pg/gw) and its billing page (any "?dat=" URL),
 * so that the game's code can run on this machine. It keeps its players in memory and works out
 * every reply from the request and that state. It never unlocks a purchase: the billing page
 * always says "not paid", and it never sends the purchase frames (44/38, 44/39). A spy's report
 * (44/33) goes to the spier and names the city looked at and its owner; now and then (every
 * spyMillis) each player also gets one on the neutral city nearest to their first city.
 * Start: java app.stub.GameServer PORT (the JAD's URLs use 127.0.0.1:18765).
 */
package app.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class GameServer implements HttpHandler {
  /** Travel time of a move, attack per map step (Manhattan distance), in ms. */
  public static int stepMillis = 2000;
  /** Time between two reports on a neutral city to one player, in ms. */
  public static int spyMillis = 300000;

  private static final int CELLS = 500;                 // the 25x20 world map
  private static final short[] COSTS = {10, 12, 15, 20, 25, 30, 40, 50, 60, 80, 100}; // frame 45, in hundreds
  private static final int[] SPECIAL = {27, 56, 83, 141, 177, 210, 268, 302, 333, 391, 419, 447};
  /** Card kinds of a city board (frame 23), by 6-card block: 0 lot, 4 bank, 5-8 sights, 9 training,
   * 10 city text, 11 recruiting, 12 list, 15 my cities, 16 deals, -1 none. Any 4 blocks in a row
   * (one board) hold every kind, and two deals: 180 cards are 10 rounds of these 18. */
  private static final int[] CARDS = {0, 4, 0, 11, 9, 0, 16, 5, 6, 0, 12, 10, 7, 8, 15, 16, -1, -1};

  private final HttpServer http;
  private final Random random = new Random();
  private final Map<String, Player> byZed = new HashMap<String, Player>();
  private final Map<Long, Player> byKey = new HashMap<Long, Player>();
  private final Player[] bySlot = new Player[64];       // slot = player id = owner id in frame 28
  private final int[] terrain = new int[CELLS];          // cell type, low nibble of cell byte 5
  private final int[] owner = new int[CELLS];            // slot of the owner, 0 = nobody
  private final int[][] units = new int[CELLS][];        // 4 unit counts of a city or garrison
  private final List<int[]> travels = new ArrayList<int[]>(); // {0 move/1 attack, slot, from, to, u0..u3, due}
  private final long baseMillis = System.currentTimeMillis(); // travels' due times count from here
  private long lastKey;

  static final class Player {
    String zed, name, code, motto = "";
    int slot, sex = 1, gang, money, home = -1, hq = -1;
    long spiedAt = System.currentTimeMillis();          // the last report on a neutral city to this player
    int[] stats = new int[5];
    Map<Integer, Integer> options = new HashMap<Integer, Integer>();
    List<String> contacts = new ArrayList<String>();
    List<byte[]> inbox = new ArrayList<byte[]>();      // whole frames for the next reply
  }

  private GameServer(int port) throws IOException {
    for (int i = 0; i < SPECIAL.length; i++) {
      terrain[SPECIAL[i]] = i % 3 == 2 ? 6 : 1;
      units[SPECIAL[i]] = new int[] {3, 2, 1, 0};
    }
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", this);
    http.start();
  }

  public static GameServer start(int port) throws IOException {
    return new GameServer(port);
  }

  public void stop() {
    http.stop(0);
  }

  /** The registration code for this zedid, made on first use; printed as the SMS would bring it. */
  public synchronized String codeFor(String zedid) {
    Player p = playerFor(zedid);
    if (p.code == null) p.code = String.valueOf(10000 + random.nextInt(90000));
    System.out.println("[stand-in] SMS to " + zedid + ": your City Central code is " + p.code);
    return p.code;
  }

  /** The gang this zedid's player is recorded with (the tests read it, as the ranking would). */
  public synchronized int gangOf(String zedid) {
    return playerFor(zedid).gang;
  }

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    start(port);
    System.out.println("[stand-in] City Central server stand-in on http://127.0.0.1:" + port);
  }

  public synchronized void handle(HttpExchange ex) throws IOException {
    byte[] out;
    String type = "application/octet-stream";
    String path = ex.getRequestURI().getPath();
    try {
      String query = ex.getRequestURI().getRawQuery();
      byte[] raw = readAll(ex.getRequestBody());
      byte[] body = raw;
      if (raw.length >= 7 && raw[0] == 5 && raw[1] == 5 && raw[2] == 5) {
        body = new byte[raw.length - 7];
        System.arraycopy(raw, 7, body, 0, body.length);
      }
      if (query != null && query.indexOf("dat=") >= 0) {
        type = "text/html; charset=ISO-8859-1";
        out = billingPage(query).getBytes(StandardCharsets.ISO_8859_1);
      } else if (path.endsWith("/pg/mi")) {
        out = signIn(body, true);
      } else if (path.endsWith("/pg/gw") || path.endsWith("/centralcity/new")) {
        out = signIn(body, false);
      } else if (path.endsWith("/centralcity/cc")) {
        out = game(body);
      } else {
        type = "text/plain";
        out = "City Central server stand-in: nothing here.\n".getBytes(StandardCharsets.ISO_8859_1);
      }
    } catch (RuntimeException e) {
      e.printStackTrace();                               // never a short reply on the game channel
      out = path.endsWith("/centralcity/cc") ? textReply("SERVER ERROR.") : registrationReply(6, null);
    }
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(200, out.length);
    OutputStream os = ex.getResponseBody();
    os.write(out);
    os.close();
  }

  // ---- Billing page: always unpaid ----------------------------------------------------------

  private static String billingPage(String query) {
    int n = query.length() - query.indexOf("dat=") - 4;
    return "<html><body><h1>City Central (stand-in billing page)</h1>"
        + "<p>Purchase request received (" + n + " characters of data). This purchase is NOT PAID:"
        + " this stand-in takes no payments and unlocks nothing.</p></body></html>";
  }

  // ---- Sign-in: poll, name, code, restore ---------------------------------------------------

  private byte[] signIn(byte[] b, boolean nameSide) {
    int z = zedAt(b);
    if (z < 0) {
      return registrationReply(1, null);
    }
    String zed = new String(b, z, 35, StandardCharsets.ISO_8859_1);
    int from = z + 35;
    if (from < b.length && (b[from] & 0xFF) == b.length - from - 1) {
      from++;                                            // a length byte before the data
    }
    String data = new String(b, from, b.length - from, StandardCharsets.ISO_8859_1);
    Player p = byZed.get(zed);
    if (nameSide && data.length() == 0) {                // poll: is this zedid known?
      return p == null || p.name == null ? registrationReply(0, null) : registrationReply(4, p.name);
    }
    if (nameSide) {                                      // name registration
      if (!data.matches("[A-Z0-9]{3,14}")) {
        return registrationReply(1, null);
      }
      Player holder = byName(data);
      if (holder != null && holder != p) {
        String s = data.substring(0, Math.min(data.length(), 7));
        for (int i = 1; i <= 9; i++) {
          if (byName(s + i) == null) return registrationReply(4, s + i);   // taken: a suggestion
        }
        return registrationReply(3, "NAME TAKEN");
      }
      playerFor(zed).name = data;
      codeFor(zed);
      return registrationReply(0, null);
    }
    if (data.equals("A")) {                              // restore an account
      if (p == null || p.slot == 0) {
        codeFor(zed);
        return registrationReply(2, null);
      }
      byte[] d = {0, 0, (byte) p.slot, (byte) fame(p), (byte) p.gang, (byte) p.sex, 0, 0, 0, 0};
      putInt(d, 6, p.money);
      return registrationData(5, d);                     // id, fame, gang, sex, money: 18 bytes
    }
    if (p == null || p.code == null) {                   // code registration
      return registrationReply(2, null);
    }
    if (!p.code.equals(data)) {
      return registrationReply(1, null);                 // exactly 8 bytes: refused
    }
    if (p.slot == 0) {
      join(p);
    }
    return registrationData(5, new byte[] {0, 0, (byte) p.slot});    // the 3-byte player id
  }

  /** [05 05 05][len32][code] plus, for codes 3 and 4, [len8][text]. */
  private static byte[] registrationReply(int code, String text) {
    if (text == null) return registrationData(code, new byte[0]);
    byte[] t = new byte[1 + text.length()];
    t[0] = (byte) text.length();
    System.arraycopy(text.getBytes(StandardCharsets.ISO_8859_1), 0, t, 1, text.length());
    return registrationData(code, t);
  }

  private static byte[] registrationData(int code, byte[] data) {
    byte[] r = new byte[8 + data.length];
    r[0] = 5; r[1] = 5; r[2] = 5;
    putInt(r, 3, 1 + data.length);
    r[7] = (byte) code;
    System.arraycopy(data, 0, r, 8, data.length);
    return r;
  }

  private Player playerFor(String zed) {
    Player p = byZed.get(zed);
    if (p == null) {
      p = new Player();
      p.zed = zed;
      byZed.put(zed, p);
    }
    return p;
  }

  private Player byName(String name) {
    for (Player p : byZed.values()) {
      if (name.equals(p.name)) return p;
    }
    return null;
  }

  /** Gives a newly registered player a slot, a home city and the HQ board beside it. */
  private void join(Player p) {
    for (int s = 1; s < bySlot.length && p.slot == 0; s++) {
      if (bySlot[s] == null) {
        bySlot[s] = p;
        p.slot = s;
      }
    }
    if (p.name == null) p.name = "PLAYER" + p.slot;
    placeHome(p);
  }

  private void placeHome(Player p) {                    // 16 spread-out places, then any free pair
    for (int i = 0; i < 16 + CELLS && p.home < 0; i++) {
      int cell = i < 16 ? (3 + i / 4 * 5) * 25 + 3 + i % 4 * 6 : i - 16;
      if (cell % 25 < 24 && cell + 1 < CELLS) {
        if (owner[cell] == 0 && owner[cell + 1] == 0 && terrain[cell] == 0 && terrain[cell + 1] == 0) {
          p.home = cell;
          p.hq = cell + 1;
          owner[cell] = p.slot;
          owner[cell + 1] = p.slot;
          units[cell] = new int[] {5, 3, 1, 0};
        }
      }
    }
  }

  // ---- Game channel -------------------------------------------------------------------------

  private byte[] game(byte[] b) {
    long now = System.currentTimeMillis();
    settle(now);
    if (b.length < 16) {
      return textReply(null);
    }
    int type = b[0];
    int cmd = b[13] & 0xFF;
    Player p = null;
    boolean session = type == 2 || type == 3;
    boolean login = session && (cmd == 0x15 || cmd == 0x12 || cmd == 'Z');
    if (login) {
      int z = zedAt(b);
      p = z < 0 ? null : byZed.get(new String(b, z, 35, StandardCharsets.ISO_8859_1));
      if (p == null || p.slot == 0) {
        Reply r = new Reply();
        r.frame(52, new byte[0]);                        // not registered here: the client resets
        return r.bytes(null);
      }
    } else {
      int id = (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
      p = id > 0 && id < bySlot.length ? bySlot[id] : null;
      if (p == null) p = byKey.get(Long.valueOf(readLong(b, 5)));   // keyPart is 0 until a restart
    }
    if (p == null) {
      return textReply("UNKNOWN PLAYER. PLEASE LOG IN AGAIN.");
    }
    Reply r = new Reply();
    if (session) {
      int block = type == 3 && cmd == 0x12 ? 56 : cmd == 0x1F ? 16 : 51;
      if (b.length >= block + 8 && b[block] == 0x1D) {
        p.money = Math.max(0, Math.min(99999, readInt(b, block + 4)));
      }
      if (cmd == 0x12) {
        p.sex = b[16] == 2 ? 2 : 1;
        p.gang = b[17] & 3;
      }
      if (login) {
        snapshot(r, p, type == 3 || readLong(b, 5) == 0);
      }
    } else {
      int len = (b[14] & 0xFF) << 8 | (b[15] & 0xFF);
      byte[] m = new byte[Math.max(0, Math.min(len, b.length - 16))];
      System.arraycopy(b, 16, m, 0, m.length);
      command(r, p, cmd, m, now);
    }
    neutralSpy(p, now);
    r.frame(31, attacked(p));                            // the game's marks: places under attack
    // Not with a spy's 40: a report shown after it would zero the troop counts on its card.
    while (!p.inbox.isEmpty() && r.count < 100 && (session || cmd != 'P')) {
      r.raw(p.inbox.remove(0));                          // results, reports, messages due to p
    }
    r.frame('d', longBytes(nextPoll(p, now)));
    return r.bytes(p);
  }

  /** A reply holding only a server text (frame 70), or nothing but the poll delay. */
  private byte[] textReply(String text) {
    Reply r = new Reply();
    if (text != null) text(r, text);
    r.frame('d', longBytes(30000));
    return r.bytes(null);
  }

  private void command(Reply r, Player p, int cmd, byte[] m, long now) {
    int cell = m.length >= 2 ? (m[0] & 0xFF) << 8 | (m[1] & 0xFF) : -1;
    switch (cmd) {
      case 'M': {                                        // recruit: [cell][4 new totals] -> 49
        int[] now4 = units4(m, 2);
        if (!ownsCity(p, cell) || now4 == null || !atLeast(now4, units[cell])) {
          refuse(r, p, cell, "RECRUITING REFUSED.");
          return;
        }
        units[cell] = now4;
        r.frame(49, cityInfo(p, cell));
        return;
      }
      case 'N':                                          // move: [dest][origin][4 units] -> 38
      case 'O': {                                        // attack: [target][origin][4 units] -> 39
        int to = cell;
        int from = m.length >= 4 ? (m[2] & 0xFF) << 8 | (m[3] & 0xFF) : -1;
        int[] sent = units4(m, 4);
        boolean ok = ownsCity(p, from) && to >= 0 && to < CELLS && to != from && sent != null
            && atLeast(units[from], sent) && sum(sent) > 0
            && (cmd == 'N' ? ownsCity(p, to) : owner[to] != p.slot && terrain[to] != 0 && cities(p).size() < 10);
        if (!ok) {
          refuse(r, p, from, cmd == 'N' ? "MOVE REFUSED." : "ATTACK REFUSED.");
          return;
        }
        for (int i = 0; i < 4; i++) units[from][i] -= sent[i];
        long due = now - baseMillis
            + (long) stepMillis * (Math.abs(from % 25 - to % 25) + Math.abs(from / 25 - to / 25));
        travels.add(new int[] {cmd == 'N' ? 0 : 1, p.slot, from, to, sent[0], sent[1], sent[2], sent[3], (int) due});
        r.frame(cmd == 'N' ? 38 : 39, cityInfo(p, from));
        return;
      }
      case 'P': {                                        // spy: [cell] -> 40, then 44/33 to the spier
        if (cell < 0 || cell >= CELLS || owner[cell] == p.slot) {
          text(r, "NOTHING TO SPY ON THERE.");
          return;
        }
        byte[] f = new byte[6];
        f[0] = m[0]; f[1] = m[1];
        int[] u = units[cell] == null ? new int[4] : units[cell];
        for (int i = 0; i < 4; i++) f[2 + i] = (byte) u[i];
        r.frame(40, f);
        Player owns = bySlot[owner[cell]];
        p.inbox.add(frameBytes(44, report(33, p.home, cell, (owns == null ? "NEUTRAL" : owns.name) + "|SPY|")));
        return;
      }
      case 'Q': {                                        // invest: 5 new stat values -> 41
        if (m.length < 20) {
          text(r, "INVESTMENT REFUSED.");
          return;
        }
        for (int i = 0; i < 5; i++) p.stats[i] = Math.max(0, Math.min(100, readInt(m, i * 4)));
        byte[] f = new byte[23];
        for (int i = 0; i < 5; i++) putInt(f, 3 + i * 4, p.stats[i]);
        r.frame(41, f);
        return;
      }
      case 'R':                                          // buy an option: [cell][option] -> 48/41
      case 'S': {                                        // cancel it: [cell] -> 48 (refund)
        Integer had = p.options.get(Integer.valueOf(cell));
        int opt = m.length >= 3 ? m[2] : -1;
        boolean buy = cmd == 'R';
        if (!ownsCity(p, cell) || (buy ? had != null || opt < 0 || opt >= COSTS.length : had == null)) {
          text(r, buy ? "OPTION REFUSED." : "NO OPTION TO CANCEL.");
          return;
        }
        if (buy) p.options.put(Integer.valueOf(cell), Integer.valueOf(opt));
        else p.options.remove(Integer.valueOf(cell));
        r.frame(48, new byte[] {(byte) (buy ? 41 : 40), m[0], m[1]});
        return;
      }
      case 'T':                                          // a text for one's city -> 70
        p.motto = m.length > 2 ? upper(new String(m, 2, m.length - 2, StandardCharsets.ISO_8859_1)) : "";
        text(r, "TEXT SAVED: " + p.motto);
        return;
      case 'U': {                                        // city info -> 47 (message pages)
        int home = ownsCity(p, cell) ? cell : p.home;
        int[] u = units[home];
        StringBuilder s = new StringBuilder();
        page(s, "CITY " + cellName(home) + " UNITS " + u[0] + " " + u[1] + " " + u[2] + " " + u[3]);
        page(s, "CITIES " + cities(p).size() + " FAME " + fame(p) + " MONEY " + p.money);
        page(s, p.motto.length() > 0 ? "TEXT: " + p.motto : "NO TEXT SET");
        r.frame(47, s.toString().getBytes(StandardCharsets.ISO_8859_1));
        return;
      }
      case 'V':                                          // add a contact: [name] -> 29 + 51s
      case 'W': {                                        // remove one: [name] -> 29 + 51s, or 29 + 51 ""
        String name = new String(m, StandardCharsets.ISO_8859_1).trim();
        Player other = byName(name);
        if (cmd == 'V' && (other == null || other == p || p.contacts.contains(name) || p.contacts.size() >= 10)) {
          text(r, "CANNOT ADD " + name + ".");
          return;
        }
        if (cmd == 'W' && !p.contacts.remove(name)) {
          text(r, name + " IS NOT A CONTACT.");
          return;
        }
        if (cmd == 'V') p.contacts.add(name);
        r.frame(29, cityInfo(p, p.home));               // 29 marks the old list for clearing
        for (String c : p.contacts) {
          byte[] f = new byte[1 + c.length()];
          f[0] = (byte) c.length();
          System.arraycopy(c.getBytes(StandardCharsets.ISO_8859_1), 0, f, 1, c.length());
          r.frame(51, f);
        }
        if (p.contacts.isEmpty()) {
          r.frame(51, new byte[] {0});                   // an empty name: the 29's clearing happens
          text(r, "NO CONTACTS LEFT.");
        }
        return;
      }
      case 'X':                                          // start again: the client has wiped its game
        restart(p);                                      // and iDp, and registers again:
        r.frame(52, new byte[0]);                        // 52 takes it back to sign-up
        return;
      case 'Y':                                          // ranking -> 53
        r.frame(53, ranking(p, m.length > 0 ? m[0] : 1));
        return;
      case 0x14: {                                       // message: [len][recipient][text] -> 33 later
        int n = m.length > 0 ? m[0] & 0xFF : 0;
        if (n == 0 || m.length < 1 + n) {
          text(r, "MESSAGE NOT SENT.");
          return;
        }
        String to = new String(m, 1, n, StandardCharsets.ISO_8859_1);
        Player q = byName(to);
        if (q == null || q.slot == 0) {
          text(r, "NO PLAYER " + to + ".");
          return;
        }
        String msg = new String(m, 1 + n, m.length - 1 - n, StandardCharsets.ISO_8859_1);
        byte[] f = new byte[5 + p.name.length() + msg.length()];
        f[0] = (byte) p.name.length();
        f[1] = (byte) (p.home >> 8); f[2] = (byte) p.home;
        f[3] = (byte) p.sex; f[4] = (byte) p.gang;       // portrait: the 33 frame's "y", "x"
        System.arraycopy((p.name + msg).getBytes(StandardCharsets.ISO_8859_1), 0, f, 5, f.length - 5);
        q.inbox.add(frameBytes(33, f));
        text(r, "MESSAGE SENT TO " + to + ".");
        return;
      }
      default:
        text(r, "UNKNOWN COMMAND.");
    }
  }

  /** Settles the moves and attacks whose time has come; results go to the players' inboxes. */
  private void settle(long now) {
    for (int i = 0; i < travels.size(); i++) {
      int[] t = travels.get(i);
      if (baseMillis + t[8] > now) continue;
      travels.remove(i--);
      Player p = bySlot[t[1]];
      int from = t[2], to = t[3];
      int[] sent = {t[4], t[5], t[6], t[7]};
      if (t[0] == 0 || owner[to] == p.slot) {            // a move arrives (or goes back home)
        int at = ownsCity(p, to) ? to : ownsCity(p, from) ? from : p.home;
        add(units[at], sent);
        p.inbox.add(frameBytes(29, cityInfo(p, at)));
        p.inbox.add(frameBytes(44, report(35, from, to, "")));
        continue;
      }
      Player d = bySlot[owner[to]];                      // an attack: compare the forces
      int[] def = units[to] == null ? new int[4] : units[to];
      int att = power(sent), dp = power(def);
      boolean won = att > dp;
      int[] left = new int[4], held = new int[4];
      for (int k = 0; k < 4; k++) {
        left[k] = won ? sent[k] - sent[k] * dp / Math.max(1, att) : 0;
        held[k] = won ? 0 : def[k] - def[k] * att / Math.max(1, dp);
      }
      // Report fields as the game reads them: winner, outcome, money taken (none here), troops lost.
      String winner = won ? p.name : d == null ? "NEUTRAL" : d.name;
      String fields = winner + "|" + (won ? "WON" : "LOST") + "|0|" + (sum(sent) - sum(left)) + "|";
      if (won) {
        owner[to] = p.slot;
        units[to] = left;
        if (d != null) d.options.remove(Integer.valueOf(to));
        p.inbox.add(frameBytes(28, ownership()));
        p.inbox.add(frameBytes(29, cityInfo(p, to)));
      } else {
        units[to] = held;
      }
      p.inbox.add(frameBytes(44, report(31, from, to, fields)));
      if (d != null) {
        String theirs = winner + "|" + (won ? "LOST" : "HELD") + "|0|" + (sum(def) - sum(held)) + "|";
        if (won) d.inbox.add(frameBytes(28, ownership()));
        else d.inbox.add(frameBytes(29, cityInfo(d, to)));
        d.inbox.add(frameBytes(44, report(won ? 32 : 31, from, to, theirs)));   // city lost, or held
      }
    }
  }

  /** When spyMillis have passed, p gets a spy's report (44/33) on the neutral city nearest to its first city. */
  private void neutralSpy(Player p, long now) {
    List<Integer> mine = cities(p);
    if (mine.isEmpty() || now < p.spiedAt + spyMillis) return;
    int at = mine.get(0).intValue(), seen = -1;
    for (int c = 0; c < CELLS; c++) {
      if (owner[c] == 0 && units[c] != null && (seen < 0 || steps(c, at) < steps(seen, at))) seen = c;
    }
    p.spiedAt = now;
    if (seen >= 0) p.inbox.add(frameBytes(44, report(33, at, seen, "NEUTRAL|SPY|")));
  }

  private void restart(Player p) {
    for (int c = 0; c < CELLS; c++) {
      if (owner[c] == p.slot) {
        owner[c] = 0;
        units[c] = terrain[c] != 0 ? new int[] {3, 2, 1, 0} : null;
      }
    }
    for (int i = travels.size() - 1; i >= 0; i--) {
      if (travels.get(i)[1] == p.slot) travels.remove(i);
    }
    p.home = -1;
    p.hq = -1;
    p.stats = new int[5];
    p.options.clear();
    p.contacts.clear();
    p.inbox.clear();
    p.motto = "";
    placeHome(p);
  }

  /** Login reply: (the map tables 22-26 when full,) 54, 71, 27, 28, 45, 30, one 29 per city. */
  private void snapshot(Reply r, Player p, boolean full) {
    if (full) {
      byte[] c = new byte[CELLS * 6];
      for (int i = 0; i < CELLS; i++) {
        for (int k = 0; k < 4; k++) c[i * 6 + k] = (byte) ((i + k) % 30);   // tile ids, rows of q
        int own = owner[i] == 0 ? 0 : owner[i] == p.slot ? 2 : 3;
        c[i * 6 + 4] = (byte) (owner[i] << 2 | own);
        c[i * 6 + 5] = (byte) (i == p.hq ? 5 : terrain[i]);
      }
      r.frame(22, c);
      ByteArrayOutputStream q = new ByteArrayOutputStream();    // 30 rows of 6 shorts -> pp
      for (int row = 0; row < 30; row++) {
        q.write(6);
        for (int k = 0; k < 6; k++) {
          q.write(CARDS[(row * 6 + k) % CARDS.length] + 1);     // card kind + 1 (0: none)
          q.write((row + k) % 4);                               // pp index, depth 0
        }
      }
      r.frame(23, q.toByteArray());
      r.frame(24, new byte[] {4, 0, 0, 1, 1, 2, 2, 3, 3});      // 4 x (pl row, p row)
      ByteArrayOutputStream pl = new ByteArrayOutputStream();   // 43 rows of 10 frame numbers
      for (int row = 0; row < 43; row++) {
        pl.write(10);
        for (int k = 0; k < 10; k++) pl.write((row + k) % 2);
      }
      r.frame(25, pl.toByteArray());
      ByteArrayOutputStream parts = new ByteArrayOutputStream(); // 41 rows of one part
      for (int row = 0; row < 41; row++) {
        parts.write(4);
        parts.write(row % 2 == 0 ? 0 : 2);                      // a box (0.png) or a tile (2.png)
        parts.write(0);
        parts.write(3);
        parts.write(3);
      }
      r.frame(26, parts.toByteArray());
    }
    r.frame(54, new byte[] {0, 0, (byte) p.slot});
    String country = "DISTRICT " + cellName(p.home);
    byte[] cn = new byte[2 + country.length()];
    cn[1] = (byte) country.length();
    System.arraycopy(country.getBytes(StandardCharsets.ISO_8859_1), 0, cn, 2, country.length());
    r.frame(71, cn);
    ByteArrayOutputStream names = new ByteArrayOutputStream();
    for (int s = 1; s < bySlot.length && bySlot[s] != null; s++) {
      Player o = bySlot[s];
      names.write(s);
      names.write(o.name.getBytes(StandardCharsets.ISO_8859_1), 0, o.name.length());
      names.write(fame(o));
      names.write(o.gang << 4 | o.sex);                 // portrait: gang column, variant 1/2
      names.write('|');
    }
    r.frame(27, names.toByteArray());
    r.frame(28, ownership());
    byte[] costs = new byte[COSTS.length * 2];
    for (int i = 0; i < COSTS.length; i++) costs[i * 2 + 1] = (byte) COSTS[i];
    r.frame(45, costs);
    byte[] st = new byte[20];
    for (int i = 0; i < 5; i++) putInt(st, i * 4, p.stats[i]);
    r.frame(30, st);
    for (int c : cities(p)) r.frame(29, cityInfo(p, c));
  }

  /** Frame 31: a bit a cell, 8 cells a byte, for each place that one of p's attacks is on its way to. */
  private byte[] attacked(Player p) {
    byte[] f = new byte[(CELLS + 7) / 8];
    for (int[] t : travels) {
      if (t[0] == 1 && t[1] == p.slot) f[t[3] / 8] |= 1 << t[3] % 8;
    }
    return f;
  }

  private byte[] ownership() {
    byte[] f = new byte[CELLS];
    for (int i = 0; i < CELLS; i++) f[i] = (byte) (owner[i] & 0x3F);
    return f;
  }

  /** City info of frames 29/38/39/49: [cell16][4 units][option index or -1]. */
  private byte[] cityInfo(Player p, int cell) {
    int[] u = units[cell] == null ? new int[4] : units[cell];
    Integer opt = p.options.get(Integer.valueOf(cell));
    return new byte[] {(byte) (cell >> 8), (byte) cell, (byte) u[0], (byte) u[1], (byte) u[2], (byte) u[3],
        (byte) (opt == null ? -1 : opt.intValue())};
  }

  /** Frame 44: [subtype][base16][area16][duration64 = 0]['|'-terminated fields]. */
  private static byte[] report(int subtype, int base, int area, String fields) {
    byte[] f = new byte[13 + fields.length()];
    f[0] = (byte) subtype;
    f[1] = (byte) (base >> 8); f[2] = (byte) base;
    f[3] = (byte) (area >> 8); f[4] = (byte) area;
    System.arraycopy(fields.getBytes(StandardCharsets.ISO_8859_1), 0, f, 13, fields.length());
    return f;
  }

  /** Frame 53: "cols|rows|own rank|" then cols*rows cells, each '|'-terminated. */
  private byte[] ranking(Player p, int choice) {
    List<Player> all = new ArrayList<Player>();
    for (Player o : bySlot) if (o != null) all.add(o);
    for (int i = 1; i < all.size(); i++) {              // by cities (1) or by troops (2)
      for (int j = i; j > 0 && score(all.get(j), choice) > score(all.get(j - 1), choice); j--) {
        all.set(j, all.set(j - 1, all.get(j)));
      }
    }
    int rows = Math.min(9, all.size());
    StringBuilder s = new StringBuilder("7|" + rows + "|" + (all.indexOf(p) + 1) + "|");
    for (int i = 0; i < rows; i++) {
      Player o = all.get(i);
      s.append(o.name).append('|').append(cities(o).size()).append("|-|-|-|")
          .append(cellName(o.home)).append('|').append(score(o, choice)).append('|');
    }
    return s.toString().getBytes(StandardCharsets.ISO_8859_1);
  }

  private int score(Player o, int choice) {
    int n = 0;
    for (int c : cities(o)) n += choice == 2 ? sum(units[c]) : 1;
    return n;
  }

  private List<Integer> cities(Player p) {
    List<Integer> l = new ArrayList<Integer>();
    for (int c = 0; c < CELLS && l.size() < 10; c++) {
      if (owner[c] == p.slot && c != p.hq) l.add(Integer.valueOf(c));
    }
    return l;
  }

  private boolean ownsCity(Player p, int cell) {
    return p != null && cell >= 0 && cell < CELLS && owner[cell] == p.slot && cell != p.hq && units[cell] != null;
  }

  private int fame(Player p) {
    return Math.min(100, 10 * cities(p).size());
  }

  private long nextPoll(Player p, long now) {
    long next = 30000;
    for (int[] t : travels) {
      if (t[1] == p.slot) next = Math.min(next, baseMillis + t[8] - now + 500);
    }
    if (!cities(p).isEmpty()) next = Math.min(next, p.spiedAt + spyMillis - now + 500);
    return Math.max(1000, next);
  }

  /** A refusal (frame 70) plus the city's true state, since the client changed it beforehand. */
  private void refuse(Reply r, Player p, int cell, String why) {
    if (ownsCity(p, cell)) r.frame(29, cityInfo(p, cell));
    text(r, why);
  }

  /** Frame 70: [len16][display mode 2][0][text], 0xAC for a line break. */
  private static void text(Reply r, String s) {
    byte[] t = s.getBytes(StandardCharsets.ISO_8859_1);
    byte[] f = new byte[4 + t.length];
    f[0] = (byte) (t.length >> 8); f[1] = (byte) t.length;
    f[2] = 2;
    System.arraycopy(t, 0, f, 4, t.length);
    r.frame(70, f);
  }

  private static void page(StringBuilder s, String text) {
    s.append((char) 0).append(upper(text)).append('|');  // [L = 0][text]['|']
  }

  // ---- Reply framing ------------------------------------------------------------------------

  /** A game reply: [05 05 05][len32][count][0][time key 8][frames]. */
  private final class Reply {
    final ByteArrayOutputStream frames = new ByteArrayOutputStream();
    int count;

    void frame(int cmd, byte[] body) {
      raw(frameBytes(cmd, body));
    }

    void raw(byte[] frame) {
      frames.write(frame, 0, frame.length);
      count++;
    }

    byte[] bytes(Player p) {
      long key = Math.max(System.currentTimeMillis(), lastKey + 1);   // server time, never repeated
      lastKey = key;
      if (p != null) byKey.put(Long.valueOf(key), p);
      byte[] f = frames.toByteArray();
      byte[] out = new byte[17 + f.length];
      out[0] = 5; out[1] = 5; out[2] = 5;
      putInt(out, 3, out.length - 7);
      out[7] = (byte) count;
      System.arraycopy(longBytes(key), 0, out, 9, 8);
      System.arraycopy(f, 0, out, 17, f.length);
      return out;
    }
  }

  private static byte[] frameBytes(int cmd, byte[] body) {
    byte[] f = new byte[3 + body.length];
    f[0] = (byte) cmd;
    f[1] = (byte) (body.length >> 8);
    f[2] = (byte) body.length;
    System.arraycopy(body, 0, f, 3, body.length);
    return f;
  }

  // ---- Small helpers ------------------------------------------------------------------------

  /** Index of the 35-character zedid (3 digits, 32 hex digits) in b, or -1. */
  private static int zedAt(byte[] b) {
    for (int i = 0; i + 35 <= b.length; i++) {
      int k = 0;
      while (k < 35 && (k < 3 ? Character.isDigit(b[i + k]) : Character.digit(b[i + k], 16) >= 0)) k++;
      if (k == 35) return i;
    }
    return -1;
  }

  private static int[] units4(byte[] m, int at) {
    if (m.length < at + 4) return null;
    int[] u = new int[4];
    for (int i = 0; i < 4; i++) {
      u[i] = m[at + i];
      if (u[i] < 0 || u[i] > 99) return null;
    }
    return u;
  }

  private static boolean atLeast(int[] a, int[] b) {
    if (a == null || b == null) return false;
    for (int i = 0; i < 4; i++) if (a[i] < b[i]) return false;
    return true;
  }

  private static void add(int[] a, int[] b) {
    for (int i = 0; i < 4; i++) a[i] = Math.min(99, a[i] + b[i]);
  }

  private static int sum(int[] a) {
    return a[0] + a[1] + a[2] + a[3];
  }

  private static int steps(int a, int b) {              // map steps between two cells
    return Math.abs(a % 25 - b % 25) + Math.abs(a / 25 - b / 25);
  }

  private static int power(int[] a) {
    return a[0] + 2 * a[1] + 3 * a[2] + 4 * a[3];
  }

  /** The client's cell label: column letter, comma, two-digit row (CityGame.cellName). */
  private static String cellName(int c) {
    int row = c / 25 + 1;
    return (char) ('A' + c % 25) + "," + row / 10 + row % 10;
  }

  private static String upper(String s) {
    return s.toUpperCase().replace('|', '/');
  }

  private static void putInt(byte[] b, int at, int v) {
    b[at] = (byte) (v >> 24); b[at + 1] = (byte) (v >> 16); b[at + 2] = (byte) (v >> 8); b[at + 3] = (byte) v;
  }

  private static int readInt(byte[] b, int at) {
    return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
  }

  private static long readLong(byte[] b, int at) {
    long v = 0;
    for (int i = 0; i < 8; i++) v = v << 8 | (b[at + i] & 0xFF);
    return v;
  }

  private static byte[] longBytes(long v) {
    byte[] b = new byte[8];
    for (int i = 7; i >= 0; i--, v >>= 8) b[i] = (byte) v;
    return b;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
    return o.toByteArray();
  }
}
