/*
 * JUnit tests that run a real utauthd through Daemon and check, over its sockets and the logs of
 * the session and device managers, how terminal messages become sessions. They cover option
 * handling in a separate JVM, the path from insert through connRsp to permit, revokes after
 * remove, close or termination, a new connection replacing an old one with the same cid,
 * reattaching a lost session manager, status queries, token name mapping, controllers, failing
 * start commands and messages sent before any token. All tests share one daemon and utsessiond, so
 * each uses its own cid and UDP port.
 */
package auth.utauthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import auth.utauthd.Daemon.Term;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;

public class DaemonTest {

  @BeforeClass
  public static void start() throws Exception {
    Daemon.start();
  }

  static String run(String... args) throws Exception {
    // Four leading slots hold the java binary, -cp, the class path and the main class; args
    // follow.
    String[] cmd = new String[args.length + 4];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = "auth.utauthd.utauthd";
    System.arraycopy(args, 0, cmd, 4, args.length);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    // The result is the exit code, a space, then stdout and stderr together, e.g. "1 " followed by
    // the usage text.
    return p.waitFor() + " " + out;
  }

  @Test
  public void startListensOnTheOptionPortAndRejectsBadOptions() throws Exception {
    try {
      // Nothing may listen on the auth.props port, since -p gave another one.
      new Socket("127.0.0.1", Daemon.propsPort).close();
      fail("-p did not override the port of the properties file");
    } catch (java.net.ConnectException e) {
    }
    // A bad option or an unreadable properties file must end the process with exit code 1.
    String out = run("-x");
    assertTrue(out, out.startsWith("1 ") && out.contains("Valid options are"));
    out = run("-c", "/nonexistent/auth.props");
    assertTrue(out, out.startsWith("1 ") && out.contains("Cannot read properties file"));
  }

  @Test
  public void terminalGetsASession() throws Exception {
    // tokenSet=set1 is what later shows up as TOKEN_SET in the session's environment.
    Term t = new Term("0800aa000101", "tokenSet=set1");
    Hashtable connInf = t.read("connInf");
    assertEquals("allowed", connInf.get("access"));
    assertEquals("pseudo.0800aa000101", connInf.get("token"));
    String sid = t.connect(5101);
    // Lines with "< " are what utsessiond received from utauthd.
    Daemon.smLog.await("< create pseudo.0800aa000101");
    Daemon.smLog.await("< permit " + sid + " 127.0.0.1 5101");
    Daemon.dmLog.await("permit " + sid + " 127.0.0.1 5101");
    String log = Daemon.sessionsLog();
    // The environment the start command got must hold these entries, in this order and adjacent.
    assertTrue(log, log.contains("CORONA_SESSION=" + sid + "\nTOKEN_IDENTITY=pseudo.0800aa000101\n"
        + "INSERT_TOKEN=pseudo.0800aa000101\nTERMINAL_ID=0800aa000101\nMODEL_ID=P2\nTOKEN_SET=set1\n"));
    t.close();
  }

  @Test
  public void removedTokenEndsTheSession() throws Exception {
    Term t = new Term("0800aa000102", "");
    t.read("connInf");
    String sid = t.connect(5102);
    // Removing the same token must deny the terminal, revoke the session and let the record go.
    t.send("infoReq event=remove type=pseudo id=0800aa000102");
    assertEquals("denied", t.read("discInf").get("access"));
    Daemon.smLog.await("< revoke " + sid + " 127.0.0.1");
    t.awaitGone();
  }

  @Test
  public void closedConnectionDestroysTheRecord() throws Exception {
    Term t = new Term("0800aa000103", "");
    t.read("connInf");
    String sid = t.connect(5103);
    // Only the socket is closed; the revokes must follow from utauthd's cleanup.
    t.close();
    Daemon.smLog.await("< revoke " + sid + " 127.0.0.1");
    Daemon.dmLog.await("revoke " + sid + " 127.0.0.1");
    t.awaitGone();
  }

  @Test
  public void sameTerminalAgainReplacesTheOldConnection() throws Exception {
    Term old = new Term("0800aa000104", "");
    old.read("connInf");
    old.connect(5104);
    // A second connection with the same cid must push the old one out: the old gets discInf denied
    // and then nothing but discInf until it closes.
    Term t = new Term("0800aa000104", "");
    assertEquals("denied", old.read("discInf").get("access"));
    for (String line; (line = old.in.readLine()) != null;) {
      assertTrue(line, line.startsWith("discInf "));
    }
    assertEquals("allowed", t.read("connInf").get("access"));
    t.close();
  }

  @Test
  public void sessionManagerCallsAndTerminationReachTheTerminal() throws Exception {
    Term t = new Term("0800aa000105", "");
    t.read("connInf");
    String sid = t.connect(5105);
    Daemon.sm.send("callme " + sid + " k=v");
    Hashtable callme = t.read("callme");
    assertEquals("v", callme.get("k"));
    // Two entries means the message carried k and the command entry, nothing else.
    assertEquals(2, callme.size());
    // Termination from the session manager must deny the terminal.
    Daemon.sm.send("terminated " + sid);
    assertEquals("denied", t.read("discInf").get("access"));
  }

  @Test
  public void lostSessionManagerIsAttachedAgain() throws Exception {
    Term t = new Term("0800aa000106", "");
    t.read("connInf");
    String sid = t.connect(5106);
    // Stopping utsessiond must make utauthd revoke the session at the device manager.
    Daemon.sm.stop();
    Daemon.dmLog.await("revoke " + sid + " 127.0.0.1");

    // With no session manager attached, a new terminal is still allowed, but its connRsp ends in
    // discInf with cause "cannot init session".
    Term refused = new Term("0800aa000114", "");
    refused.read("connInf");
    refused.send("connRsp port=5114");
    Hashtable disc = refused.read("discInf");
    assertEquals("denied", disc.get("access"));
    assertEquals("cannot init session", disc.get("cause"));

    // Counting from here skips the stopped instance's lines, so callback and create must come from
    // the new one.
    int from = Daemon.smLog.size();
    Daemon.startSessionManager();
    Term next = new Term("0800aa000107", "");
    next.read("connInf");
    next.connect(5107);
    Daemon.smLog.await("< callback", from);
    Daemon.smLog.await("< create pseudo.0800aa000107", from);
    t.close();
    refused.close();
    next.close();
  }

  @Test
  public void statusAnswersTheMatchingRecords() throws Exception {
    Term a = new Term("0800aa000108", "");
    a.read("connInf");
    Term b = new Term("0800aa000109", "");
    b.read("connInf");
    String all = Daemon.request("status");
    assertTrue(all, all.contains("terminalCID=0800aa000108") && all.contains("terminalCID=0800aa000109"));
    String one = Daemon.request("status filter=terminalCID=0800aa000108");
    // Each answer is framed by begin and end.
    assertTrue(one, one.startsWith("begin") && one.trim().endsWith("end"));
    assertTrue(one, one.contains("terminalCID=0800aa000108") && !one.contains("0800aa000109"));
    one = Daemon.request("status filter=tokenName=pseudo.0800aa000109");
    assertTrue(one, one.contains("terminalCID=0800aa000109") && !one.contains("0800aa000108"));
    a.close();
    b.close();
  }

  @Test
  public void tokenEquivMapsTheRawToken() throws Exception {
    // Built without a cid so the insert can use id equiv1; cid is set by hand afterwards for
    // connect and record.
    Term t = new Term();
    t.send("infoReq event=insert type=pseudo id=equiv1 cid=0800aa000110 model=P2 sn=1 firmware=4");
    assertEquals("user.bob", t.read("connInf").get("token"));
    t.cid = "0800aa000110";
    t.connect(5110);
    Daemon.smLog.await("< create user.bob");
    t.close();
  }

  @Test
  public void controlRspReachesTheTaggedController() throws Exception {
    Term t = new Term("0800aa000111", "");
    t.read("connInf");
    final java.util.concurrent.ArrayBlockingQueue got = new java.util.concurrent.ArrayBlockingQueue(1);
    AuthRecord ar = t.record();
    // setController is called under the terminal's lock, as it would be from dispatch.
    ar.getTerminal().lock();
    try {
      ar.setController("t1", new Controller() {
        public void response(Hashtable params) {
          got.add(params);
        }

        public void destroy() {
        }
      });
    } finally {
      ar.getTerminal().unlock();
    }
    t.send("controlRsp tag=t1 x=1");
    Hashtable params = (Hashtable) got.poll(10, java.util.concurrent.TimeUnit.SECONDS);
    assertEquals("1", params.get("x"));
    t.close();
  }

  @Test
  public void failingStartCommandDeniesTheTerminalAndRevokes() throws Exception {
    // A start command that fails must deny the terminal and revoke the session.
    Daemon.writeSessionTypes("/bin/false");
    try {
      Term t = new Term("0800aa000112", "");
      t.read("connInf");
      t.send("connRsp port=5112");
      assertEquals("denied", t.read("discInf").get("access"));
      // connect cannot be used since no permit follows, so the session id comes from the session
      // manager's token file.
      SessionId sid = SessionManager.readActiveSessionId("pseudo.0800aa000112");
      Daemon.smLog.await("< revoke " + sid + " 127.0.0.1");
      t.awaitGone();
    } finally {
      // Restored even on failure, since later tests share the session types file.
      Daemon.writeSessionTypes("sh -c cat>>" + Daemon.sessionsLog);
    }
  }

  @Test
  public void startCommandWithMuchOutputStillStartsTheSession() throws Exception {
    // A start command that prints 20000 lines must not stop the session from starting.
    Daemon.writeSessionTypes("seq 20000");
    try {
      Term t = new Term("0800aa000115", "");
      t.read("connInf");
      t.connect(5115);
      t.close();
    } finally {
      Daemon.writeSessionTypes("sh -c cat>>" + Daemon.sessionsLog);
    }
  }

  @Test
  public void droppedSessionManagerWakesEveryPendingRequest() throws Exception {
    Daemon.sm.stop();
    // Waits until utauthd notices the drop and getManager no longer returns the manager.
    for (int i = 0; DaemonManager.getManager("127.0.0.1:" + Daemon.smPort) != null; i++) {
      if (i > 100) {
        fail("session manager stays connected");
      }
      Thread.sleep(100);
    }
    // A session manager that takes two requests, answers none and drops the connection.
    final ServerSocket fake = new ServerSocket(Daemon.smPort, 5, InetAddress.getLoopbackAddress());
    final ArrayBlockingQueue requests = new ArrayBlockingQueue(2);
    Daemon.daemonThread(new Runnable() {
      public void run() {
        try {
          Socket s = fake.accept();
          // The first line is the callback request, "callback <port>"; its second field is the
          // port to connect back to.
          String callback = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
          s.close();
          Socket back = new Socket("127.0.0.1", Integer.parseInt(callback.split(" ")[1]));
          BufferedReader in = new BufferedReader(new InputStreamReader(back.getInputStream()));
          requests.add(in.readLine());
          requests.add(in.readLine());
          back.close();
        } catch (Exception e) {
          requests.add("fake session manager: " + e);
        }
      }
    });
    try {
      Term a = new Term("0800aa000116", "");
      a.read("connInf");
      a.send("connRsp port=5116");
      // a's create reaches the fake; b's request is read second, then the fake closes, and both
      // waiting terminals must be denied.
      assertEquals("create pseudo.0800aa000116", requests.poll(10, TimeUnit.SECONDS));
      Term b = new Term("0800aa000117", "");
      b.read("connInf");
      b.send("connRsp port=5117");
      assertEquals("denied", a.read("discInf").get("access"));
      assertEquals("denied", b.read("discInf").get("access"));
      a.close();
      b.close();
    } finally {
      // The fake's port is freed before a fresh utsessiond binds it for later tests.
      fake.close();
      Daemon.startSessionManager();
    }
  }

  @Test
  public void messagesBeforeAnyTokenAreNotHandedOn() throws Exception {
    Term t = new Term();
    // A connRsp before any insert must be dropped; the insert that follows still works and starts
    // no session.
    t.send("connRsp port=5113");
    t.send("infoReq event=insert type=pseudo id=0800aa000113 cid=0800aa000113 model=P2 sn=1");
    assertEquals("allowed", t.read("connInf").get("access"));
    assertFalse(Daemon.sessionsLog().contains("pseudo.0800aa000113"));
    t.close();
  }
}
