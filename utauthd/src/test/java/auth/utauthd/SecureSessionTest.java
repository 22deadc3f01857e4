/*
 * Exercises the daemon's crypto setup, logical tokens, multihead groups and module calls end to
 * end against a running Daemon. Each test loads datastore entries with Daemon.datastore, drives
 * simulated terminals through Term (reading connInf, discInf, redirectInf or controlInf and
 * answering with connRsp), and checks what reaches smLog, the sessions log or a status request.
 * The daemon is started once for the class, and the datastore is cleared after every test so that
 * one test's entries cannot shape the next.
 */
package auth.utauthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import auth.utauthd.Daemon.Term;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs that run with the admin datastore and the crypto library behind them. */
public class SecureSessionTest {
  /**
   * Starts with '=' and ends with a newline, so a key such as "crypto.tok.hard" followed by HARD
   * forms one complete datastore line: hard mode, simple downstream auth and ARCFOUR in both
   * directions.
   */
  static final String HARD = "=mode=hard auth_down_type=simple enc_up_type=ARCFOUR enc_down_type=ARCFOUR\n";
  /**
   * Same shape as HARD, but soft mode with no auth and no encryption;
   * sessionTypeFollowsModeAndClientRandom shows this yields an insecure session even when the
   * terminal sends a client random.
   */
  static final String SOFT = "=mode=soft auth_down_type=none enc_up_type=none enc_down_type=none\n";

  @BeforeClass
  public static void start() throws Exception {
    Daemon.start();
  }

  @After
  public void noDatastore() throws Exception {
    Daemon.datastore(null);
  }

  /**
   * Runs the secure handshake for one terminal and returns its 32-hex-digit master key. It checks
   * that connInf offers hex serverRand, serverDH and signature with ARCFOUR both ways, answers
   * with a fixed clientDH, then waits for the permit that names this port.
   */
  private static String secureKey(String cid, String clientRand, int port) throws Exception {
    Term t = new Term(cid, "clientRand=" + clientRand);
    Hashtable connInf = t.read("connInf");
    assertTrue(connInf.toString(), ((String) connInf.get("serverRand")).matches("[0-9a-f]+"));
    assertTrue(connInf.toString(), ((String) connInf.get("serverDH")).matches("[0-9a-f]+"));
    assertTrue(connInf.toString(), ((String) connInf.get("signature")).matches("[0-9a-f]+"));
    assertEquals("ARCFOUR", connInf.get("encUpType"));
    assertEquals("ARCFOUR", connInf.get("encDownType"));
    t.send("connRsp port=" + port + " clientDH=1234abcd");
    // The port ties the awaited permit line to this terminal's connRsp, so each call passes a
    // different port.
    String permit = Daemon.smLog.await(" 127.0.0.1 " + port);
    // The key is 32 hex digits (16 bytes), and '$' requires the encDown field to end the permit
    // line.
    Matcher m = Pattern.compile(" key=([0-9a-f]{32}) encUp=ARCFOUR encDown=ARCFOUR$").matcher(permit);
    assertTrue(permit, m.find());
    t.close();
    return m.group(1);
  }

  @Test
  public void secureSessionGetsItsOwnMasterKey() throws Exception {
    Daemon.datastore("crypto.pseudo.0800aa000201" + HARD + "crypto.pseudo.0800aa000202" + HARD);
    // Both terminals use the same HARD entry and the same clientDH and differ only in cid, client
    // random and port, yet their keys must differ.
    assertFalse(secureKey("0800aa000201", "aa01", 5201).equals(secureKey("0800aa000202", "bb02", 5202)));
  }

  @Test
  public void hardTokenWithoutClientRandomGetsARefusedSession() throws Exception {
    Daemon.datastore("# no crypto entries\n");
    Term t = new Term("0800aa000203", "");
    assertEquals("none", t.read("connInf").get("encUpType"));
    t.connect(5203);
    // With a datastore that has no crypto entry for this cid and no client random, connInf offers
    // no encryption, and the session is created under the sessionrefused. prefix, which the
    // sessions log also shows as TOKEN_IDENTITY.
    Daemon.smLog.await("< create sessionrefused.pseudo.0800aa000203");
    assertTrue(Daemon.sessionsLog().contains("TOKEN_IDENTITY=sessionrefused.pseudo.0800aa000203\n"));
    t.close();

    // With the datastore cleared, the same situation gives an ordinary pseudo.<cid> session
    // instead of a refused one.
    Daemon.datastore(null);
    t = new Term("0800aa000204", "");
    t.read("connInf");
    t.connect(5204);
    Daemon.smLog.await("< create pseudo.0800aa000204");
    t.close();
  }

  @Test
  public void logicalTokenNamesTheSession() throws Exception {
    // The logical entry maps the pseudo token to user.carol, and the crypto entry is keyed by that
    // logical name, so both connInf and the created session use user.carol.
    Daemon.datastore("logical.pseudo.0800aa000205=user.carol\ncrypto.user.carol" + SOFT);
    Term t = new Term("0800aa000205", "");
    assertEquals("user.carol", t.read("connInf").get("token"));
    t.connect(5205);
    Daemon.smLog.await("< create user.carol");
    t.close();
  }

  @Test
  public void multiheadGroupSharesThePrimarySession() throws Exception {
    // Primary index 0 selects 0800aa000206, and only that terminal has a crypto entry; the group
    // data "layout=x" is expected at the end of the shared permit.
    Daemon.datastore("policy.multihead=true\ngroup.g1.type=MULTIHEAD\n"
        + "group.g1.terminals=0800aa000206,0800aa000207\ngroup.g1.primary=0\ngroup.g1.data=layout=x\n"
        + "crypto.pseudo.0800aa000206" + SOFT);
    Term primary = new Term("0800aa000206", "");
    primary.read("connInf");
    Term secondary = new Term("0800aa000207", "");
    // The secondary's connInf already names the primary's token, so it joins the primary's session
    // rather than getting its own.
    assertEquals("pseudo.0800aa000206", secondary.read("connInf").get("token"));
    String sid = primary.connect(5206);

    // Waiting from the current log size skips the permit the primary already received, so only a
    // permit sent after the secondary's connRsp can satisfy the wait.
    int from = Daemon.smLog.size();
    secondary.send("connRsp port=5207");
    String both = Daemon.smLog.await("port1=5207", from);
    assertTrue(both, both.startsWith("< permit " + sid + " 127.0.0.1 5206 ")
        && both.contains(" ip0=127.0.0.1 port0=5206 ip1=127.0.0.1 port1=5207") && both.endsWith(" layout=x"));

    String status = Daemon.request("status filter=terminalCID=0800aa000206");
    assertTrue(status, status.contains("MultiheadGroupName=g1") && status.contains("MultiheadPrimary=true"));

    from = Daemon.smLog.size();
    secondary.close();
    // Closing the secondary reissues the permit for the same session with ip1 and port1 left
    // empty.
    String without = Daemon.smLog.await("< permit " + sid, from);
    assertTrue(without, without.contains(" port0=5206 ip1= port1= "));
    primary.close();
  }

  @Test
  public void syncTerminalGroupsResetsChangedTerminals() throws Exception {
    // Shared by both loads: 0800aa000208 starts ungrouped, and 0800aa000209 is the only member of
    // g3.
    String entries = "policy.multihead=true\ncrypto.pseudo.0800aa000208" + SOFT
        + "crypto.pseudo.0800aa000209" + SOFT + "group.g3.type=MULTIHEAD\ngroup.g3.terminals=0800aa000209\n";
    Daemon.datastore(entries + "group.g3.data=a\n");
    Term ungrouped = new Term("0800aa000208", "");
    ungrouped.read("connInf");
    ungrouped.connect(5208);
    Term primary = new Term("0800aa000209", "");
    primary.read("connInf");
    primary.connect(5209);

    // The second load changes g3's data and puts 0800aa000208 into a new group g2 (with a member
    // that never connects); after syncTerminalGroups, both connected terminals are disconnected
    // with access denied.
    Daemon.datastore(entries + "group.g3.data=b\ngroup.g2.type=MULTIHEAD\n"
        + "group.g2.terminals=0800aa000208,0800aa000298\n");
    assertEquals("OK/syncTerminalGroups", Daemon.request("syncTerminalGroups").trim());
    assertEquals("denied", ungrouped.read("discInf").get("access"));
    assertEquals("denied", primary.read("discInf").get("access"));
  }

  @Test
  public void moduleCallsReachTheTerminal() throws Exception {
    Term t = new Term("0800aa000211", "tokenSet=abc auth=yes username=joe quicklogin=true");
    t.read("connInf");
    String sid = t.connect(5211);
    AuthRecord ar = t.record();
    Terminal term = ar.getTerminal();
    Hashtable attributes = new Hashtable();
    attributes.put("authipa", "10.1.1.1");
    attributes.put("authport", "7009");
    Hashtable load = new Hashtable();
    load.put("x", "1");
    String log = Daemon.sessionsLog();
    log = log.substring(log.indexOf("CORONA_SESSION=" + sid + "\n"));
    // Cuts this session's cookie from the sessions log: 16 skips the "CALLBACK_COOKIE=" key, and
    // the value runs to the first blank line after the session's block begins.
    String cookie = log.substring(log.indexOf("CALLBACK_COOKIE=") + 16, log.indexOf("\n\n"));

    // The AuthRecord calls are made while holding the terminal lock, which finally releases even
    // if an assertion fails.
    term.lock();
    try {
      // A redirect with true passes on the terminal's tokenSet, auth, username and quicklogin plus
      // realType and realId; the call with false below sends auth=false, keeps username and drops
      // tokenSet.
      assertTrue(ar.redirect(attributes, true));
      Hashtable r = t.read("redirectInf");
      assertEquals("10.1.1.1", r.get("authipa"));
      assertEquals("7009", r.get("authport"));
      assertEquals("pseudo", r.get("realType"));
      assertEquals("0800aa000211", r.get("realId"));
      assertEquals("abc", r.get("tokenSet"));
      assertEquals("yes", r.get("auth"));
      assertEquals("joe", r.get("username"));
      assertEquals("true", r.get("quicklogin"));

      ar.redirect(attributes, false);
      r = t.read("redirectInf");
      assertEquals("false", r.get("auth"));
      assertEquals("joe", r.get("username"));
      assertNull(r.get("tokenSet"));

      ar.load(load);
      assertEquals("1", t.read("controlInf").get("x"));

      ar.annotate("x_note", "v");
      assertTrue(ar.compareCookie(cookie));
      assertFalse(ar.compareCookie(cookie + "0"));
    } finally {
      term.unlock();
    }
    assertTrue(Daemon.request("status filter=terminalCID=0800aa000211").contains("annotation.x_note=v"));

    term.lock();
    try {
      // Here terminate leaves the record alive until the x_idle annotation is set to true, after
      // which the same call ends it and the terminal receives discInf with access denied.
      ar.terminate(0, false);
      assertFalse(ar.isTerminated());
      ar.annotate("x_idle", "true");
      ar.terminate(0, false);
      assertTrue(ar.isTerminated());
    } finally {
      term.unlock();
    }
    assertEquals("denied", t.read("discInf").get("access"));
  }

  /**
   * Runs setupCrypto for the given token under the terminal's lock, asserts that it succeeds and
   * returns the resulting session type.
   */
  private static int sessionType(Term t, String token) {
    AuthRecord ar = t.record();
    ar.getTerminal().lock();
    try {
      assertTrue(ar.setupCrypto(token));
      return ar.getCrypto().getSessionType();
    } finally {
      ar.getTerminal().unlock();
    }
  }

  @Test
  public void sessionTypeFollowsModeAndClientRandom() throws Exception {
    Daemon.datastore("crypto.tok.hard" + HARD + "crypto.tok.soft=mode=soft auth_down_type=simple"
        + " enc_up_type=ARCFOUR enc_down_type=ARCFOUR\ncrypto.tok.plain" + SOFT);
    Term withRandom = new Term("0800aa000212", "clientRand=cc03");
    withRandom.read("connInf");
    Term without = new Term("0800aa000213", "");
    without.read("connInf");
    // This record is used only to reach the session-type constants.
    Crypto c = withRandom.record().getCrypto();

    // With a client random, hard mode and soft mode with ARCFOUR give secure sessions; without
    // one, hard mode and an unlisted token give no session, while soft mode still gives an
    // insecure one.
    assertEquals(c.SECURE_SESSION, sessionType(withRandom, "tok.hard"));
    assertEquals(c.SECURE_SESSION, sessionType(withRandom, "tok.soft"));
    assertEquals(c.INSECURE_SESSION, sessionType(withRandom, "tok.plain"));
    assertEquals(c.NO_SESSION, sessionType(without, "tok.hard"));
    assertEquals(c.INSECURE_SESSION, sessionType(without, "tok.soft"));
    assertEquals(c.NO_SESSION, sessionType(without, "tok.unlisted"));
    withRandom.close();
    without.close();
  }
}
