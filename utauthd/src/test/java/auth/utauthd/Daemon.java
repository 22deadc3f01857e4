/*
 * Starts one utauthd inside the test JVM and gives tests the means to drive it. start writes a
 * temporary directory holding a policy, session types, a token name map and auth.props, opens a
 * device manager listener whose lines go to dmLog, runs utsessiond with its output in smLog, then
 * runs utauthd.main on a daemon thread and waits until its port accepts. Term speaks the terminal
 * protocol, request sends admin lines, and Lines lets a test block until a log line appears. All
 * state is static, so every test shares one daemon.
 */
package auth.utauthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import auth.protocol.Protocol;
import auth.utsessiond.utsessiond;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One utauthd for the test JVM, started through utauthd.main with the shipped policy and smart
 * card words, the session manager stand-in and a device manager listener, all on free ports.
 */
public class Daemon {
  static File dir;
  static File sessionTypes;
  static File sessionsLog;
  static File names;
  /**
   * The port given with -p; propsPort is only written to auth.props, so a test can check that -p
   * wins.
   */
  static int port;
  static int propsPort;
  static int smPort;
  static utsessiond sm;
  /**
   * What utsessiond prints, one entry per line.
   */
  static Lines smLog = new Lines();
  /**
   * Each line the device manager listener receives, plus a line for its failure.
   */
  static Lines dmLog = new Lines();

  /**
   * Binds port 0 to get an unused port number, then closes the socket so the daemon can bind that
   * number.
   */
  static int freePort() throws Exception {
    ServerSocket s = new ServerSocket(0);
    int p = s.getLocalPort();
    s.close();
    return p;
  }

  static void write(File f, String text) throws Exception {
    Writer w = new FileWriter(f);
    w.write(text);
    w.close();
  }

  static synchronized void start() throws Exception {
    // dir doubles as the started flag, and the method is synchronized, so two callers cannot start
    // two daemons.
    if (dir != null) {
      return;
    }
    dir = Files.createTempDirectory("utauthd").toFile();
    // Resolved against the working directory, where the smart card word files are read from.
    File etc = new File("etc").getAbsoluteFile();
    new File(dir, "policy").mkdir();
    write(new File(dir, "policy/default"), "auth.modules.AnyToken default\n");
    sessionsLog = new File(dir, "sessions.log");
    sessionTypes = new File(dir, "sessiontypes.props");
    // The default start command appends its standard input to sessions.log, which is where tests
    // read the environment a session was started with.
    writeSessionTypes("sh -c cat>>" + sessionsLog);
    names = new File(dir, "names.props");
    // Maps token pseudo.equiv1 to another name, which tokenEquivMapsTheRawToken checks.
    write(names, "pseudo.equiv1=user.bob\n");
    propsPort = freePort();
    port = freePort();
    smPort = freePort();
    // cbport gets a port of its own, and sessionHost and sessionPort point utauthd at the
    // utsessiond started below.
    write(new File(dir, "auth.props"), "port=" + propsPort + "\ncbport=" + freePort()
        + "\nsessionHost=127.0.0.1\nsessionPort=" + smPort + "\ntokenDir=" + dir + "/tokens"
        + "\npolicy=default\nsessionTypesFile=sessiontypes.props\ntoken.equiv=names.props"
        + "\nterminateEnable=true\nsmartcardConfigSource=" + new File(etc, "smartcard")
        + "\nlogPriDebug=OFF\n");

    final ServerSocket dm = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    // Set before utauthd.main runs, so DeviceManager.init connects to the listener opened just
    // above.
    Configuration.deviceManagerHost = "127.0.0.1";
    Configuration.deviceManagerPort = dm.getLocalPort();
    daemonThread(new Runnable() {
      public void run() {
        try {
          // Accepts a single connection and logs its lines until it closes.
          Socket s = dm.accept();
          BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
          for (String line; (line = in.readLine()) != null;) {
            dmLog.add(line);
          }
        } catch (Exception e) {
          dmLog.add("device manager listener: " + e);
        }
      }
    });
    // Runs before utauthd so its SessionManager.init finds a session manager listening.
    startSessionManager();
    daemonThread(new Runnable() {
      public void run() {
        utauthd.main(new String[] {"-c", new File(dir, "auth.props").getPath(), "-p", "" + port});
      }
    });
    // Tries up to 102 times, 100 ms apart, until the port accepts; after that the connect
    // exception is thrown.
    for (int i = 0; ; i++) {
      try {
        new Socket("127.0.0.1", port).close();
        return;
      } catch (Exception e) {
        if (i > 100) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  static void writeSessionTypes(String defaultStart) throws Exception {
    write(sessionTypes, "default.start=" + defaultStart + "\nsessionrefused.start=sh -c cat>>"
        + sessionsLog + "\n");
    // Each rewrite gets a future modification time with a random offset, so consecutive rewrites
    // normally differ in time even within the clock's resolution.
    sessionTypes.setLastModified(System.currentTimeMillis() + (long) (Math.random() * 100000));
  }

  static void startSessionManager() throws Exception {
    // A fresh utsessiond on the same port; used at start and again after a test stops the old one.
    sm = new utsessiond(smPort, new File(dir, "tokens"), new PrintStream(smLog, true));
    daemonThread(sm);
  }

  static void daemonThread(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }

  static void datastore(String text) throws Exception {
    // A null text clears the property; otherwise it points at a new file in dir holding text.
    if (text == null) {
      System.clearProperty("auth.admin.datastore");
      return;
    }
    File f = File.createTempFile("datastore", ".props", dir);
    write(f, text);
    System.setProperty("auth.admin.datastore", f.getPath());
  }

  /** Sends one admin request on a new connection; returns all it answers. */
  static String request(String line) throws Exception {
    Socket s = new Socket("127.0.0.1", port);
    s.getOutputStream().write((line + "\n").getBytes());
    // Reading to end of stream works because utauthd closes the connection after answering an
    // admin request.
    String answer = new String(s.getInputStream().readAllBytes());
    s.close();
    return answer;
  }

  static String sessionsLog() throws Exception {
    // Empty when no session has started yet.
    return sessionsLog.exists() ? new String(Files.readAllBytes(sessionsLog.toPath())) : "";
  }

  /** Lines written to it, which a test can wait for. */
  static class Lines extends OutputStream {
    private StringBuffer line = new StringBuffer();
    private Vector lines = new Vector();

    /**
     * Splits on newline only; a trailing partial line is not added until its newline arrives. Each
     * byte becomes one char, so only single-byte text stays intact.
     */
    public synchronized void write(int b) {
      if (b == '\n') {
        add(line.toString());
        line.setLength(0);
      } else {
        line.append((char) b);
      }
    }

    synchronized void add(String l) {
      lines.add(l);
      // Wakes any await so it can scan the new line.
      notifyAll();
    }

    synchronized int size() {
      return lines.size();
    }

    /** The first line from index on that contains text; fails after ten seconds. */
    synchronized String await(String text, int from) throws Exception {
      long end = System.currentTimeMillis() + 10000;
      // i keeps its place across waits, so lines already checked are not scanned again.
      for (int i = from; ; ) {
        for (; i < lines.size(); i++) {
          if (((String) lines.get(i)).contains(text)) {
            return (String) lines.get(i);
          }
        }
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
          // fail throws, which is what ends the loop at the deadline.
          fail("no line with \"" + text + "\" in " + lines.subList(from, lines.size()));
        }
        // wait releases the lock, so write and add can append meanwhile.
        wait(left);
      }
    }

    String await(String text) throws Exception {
      return await(text, 0);
    }
  }

  /** A terminal connection. */
  static class Term {
    Socket s;
    BufferedReader in;
    String cid;

    Term() throws Exception {
      s = new Socket("127.0.0.1", port);
      // Reads time out after 10 s, so a missing reply fails the test instead of hanging it.
      s.setSoTimeout(10000);
      in = new BufferedReader(new InputStreamReader(s.getInputStream(), "8859_1"));
    }

    /** Connects and sends the insert of token pseudo.cid, with extra fields. */
    Term(String cid, String extra) throws Exception {
      this();
      this.cid = cid;
      // The cid serves as token id and serial number, e.g. cid 0800aa000101 gives token
      // pseudo.0800aa000101.
      send("infoReq event=insert type=pseudo id=" + cid + " cid=" + cid
          + " model=P2 sn=" + cid + " firmware=4.1 " + extra);
    }

    void send(String line) throws Exception {
      OutputStream out = s.getOutputStream();
      out.write((line + "\n").getBytes("8859_1"));
      out.flush();
    }

    /** The next message, which must be command. */
    Hashtable read(String command) throws Exception {
      String line = in.readLine();
      if (line == null) {
        fail("connection closed, " + command + " expected");
      }
      Hashtable h = Protocol.parse(line);
      assertEquals(line, command, h.get("_command"));
      return h;
    }

    /** Sends connRsp and waits until the session is permitted; returns the session id. */
    String connect(int udpPort) throws Exception {
      send("connRsp port=" + udpPort);
      String sid = smLog.await(" 127.0.0.1 " + udpPort).split(" ")[2];
      dmLog.await("permit " + sid + " 127.0.0.1 " + udpPort);
      sync();
      return sid;
    }

    /** Waits until the terminal's thread is done with the current message. */
    void sync() {
      // Taking and releasing the terminal's Mutex waits for the message dispatch is on, since
      // dispatch holds it throughout.
      AuthRecord ar = record();
      Terminal term = ar == null ? null : ar.getTerminal();
      if (term != null) {
        term.lock();
        term.unlock();
      }
    }

    void awaitGone() throws Exception {
      // Gives AuthRecord up to about 10 s to forget the cid.
      for (int i = 0; record() != null; i++) {
        if (i > 100) {
          fail("record of " + cid + " stays");
        }
        Thread.sleep(100);
      }
    }

    AuthRecord record() {
      return AuthRecord.getByTerminalId(cid);
    }

    void close() throws Exception {
      s.close();
    }
  }
}
