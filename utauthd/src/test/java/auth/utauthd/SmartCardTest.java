/*
 * Tests smart-card identification, where a card insert runs a program of words that
 * Configuration.readSmartCardConfig loads from a text file, and a SmartCardID executes them.
 * process returns true when the words finish at once, leaving type and id in the message params;
 * it returns false when they have sent a command to the terminal and need an infoSmartCard answer.
 * The helpers build insert params from name=value ATR fields, write word text to a temp file and
 * run it with no terminal. run appends "r returnID" so that the top of the stack becomes the id
 * under type r, and any error shows up as unknown.unknown. End-to-end tests go through Daemon and
 * Term, and unit tests use a loopback socket pair to read what the words send.
 */
package auth.utauthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import auth.utauthd.Daemon.Term;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.Test;

public class SmartCardTest {
  /**
   * atr.hs=2 marks where the history bytes start, so atr.history reads 4578616d706c65, the ATR
   * after its first two bytes 3b87.
   */
  static final String EXAMPLE_ATR = "atr=3b874578616d706c65 atr.hs=2";

  /**
   * Builds the params of a card-insert infoReq; each space-separated field must contain '=' and is
   * split at its first one.
   */
  static Hashtable insert(String atr) {
    Hashtable p = new Hashtable();
    p.put("event", "insert");
    p.put("type", "card");
    p.put("id", "x");
    for (String field : atr.split(" ")) {
      p.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
    }
    return p;
  }

  static Vector words(String text) throws Exception {
    // The loader records the file's path under ConfigTokensSourceKey, so the temp name keeps its
    // .cfg suffix, and the file is removed when the JVM exits.
    File f = File.createTempFile("words", ".cfg");
    f.deleteOnExit();
    Daemon.write(f, text);
    return Configuration.readSmartCardConfig(f);
  }

  static SmartCardID card(String text, Terminal term) throws Exception {
    Vector files = new Vector();
    files.add(words(text));
    // Wraps one loaded word list in a SmartCardID for the given terminal, which can be null when
    // the words never talk to it.
    return new SmartCardID(term, files, new Vector(), "t");
  }

  /** Runs the words on an insert of the example card; returns the params they leave. */
  static Hashtable runParams(String text) throws Exception {
    Hashtable p = insert(EXAMPLE_ATR);
    // Asserting true here requires the words to finish without waiting on a terminal answer.
    assertTrue(card(text, null).process("infoReq", p));
    return p;
  }

  /** Runs "words r returnID": gives r.<top of the stack>, or unknown.unknown after an error. */
  static String run(String text) throws Exception {
    Hashtable p = runParams(text + " r returnID");
    return p.get("type") + "." + p.get("id");
  }

  /** A Terminal on one end of a loopback connection, and a reader on the other. */
  static Object[] terminal() throws Exception {
    // An ephemeral loopback port with a backlog of one; the server socket is closed right after
    // the single accept.
    ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Socket peer = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
    Terminal term = new Terminal(ss.accept());
    ss.close();
    return new Object[] {term, new BufferedReader(new InputStreamReader(peer.getInputStream()))};
  }

  @Test
  public void cardIsIdentifiedByTheShippedWords() throws Exception {
    Daemon.start();
    Term t = new Term();
    t.cid = "0800aa000301";
    // A Term created without a cid gets one set by hand and sends the raw insert; the shipped
    // words answer with an APDU request (head 00ca0000, no data, 8 bytes expected) tagged with the
    // cid and sequence 0.
    t.send("infoReq event=insert type=card id=x " + EXAMPLE_ATR + " cid=0800aa000301 model=P2 sn=1");
    Hashtable c = t.read("controlSmartCard");
    assertEquals("apduInf", c.get("command"));
    assertEquals("00ca0000", c.get("head"));
    assertEquals("", c.get("tdata"));
    assertEquals("8", c.get("rlen"));
    assertEquals("0800aa000301:0", c.get("tag"));
    // The card's returned bytes become the token id under type examplecard.
    t.send("infoSmartCard tag=0800aa000301:0 apdu_result=1 proc_byte=ca status=9000 rec_len=4 rec_data=0a0b0c0d");
    assertEquals("examplecard.0a0b0c0d", t.read("connInf").get("token"));
    t.connect(5301);
    Daemon.smLog.await("< create examplecard.0a0b0c0d");
    t.close();
  }

  @Test
  public void unknownCardGetsASessionAndAWrongTagIsDenied() throws Exception {
    Daemon.start();
    Term t = new Term();
    t.send("infoReq event=insert type=card id=x atr=3b00 cid=0800aa000302 model=P2 sn=1");
    // An ATR that no shipped words recognise still yields a session, under unknown.unknown.
    assertEquals("unknown.unknown", t.read("connInf").get("token"));
    t.close();

    t = new Term();
    t.send("infoReq event=insert type=card id=x " + EXAMPLE_ATR + " cid=0800aa000303 model=P2 sn=1");
    t.read("controlSmartCard");
    // The answer carries sequence 7 where the request used 0, and the terminal is denied.
    t.send("infoSmartCard tag=0800aa000303:7 apdu_result=1 proc_byte=ca status=9000 rec_len=0");
    assertEquals("denied", t.read("discInf").get("access"));
    t.close();
  }

  @Test
  public void loaderStoresLabelsQuotedWordsAndCommandCodes() throws Exception {
    // Expected list: [labels, "two words", code of dup, "dup", "x"]. Labels map to the index of
    // the word after them (start→1, end→4). A quoted "dup" stays literal text, while a bare dup
    // becomes a command code. Comment text after '#' is dropped even with no space before it.
    Vector v = words("# a comment line\nstart: \"two words\" dup  # trailing\n\"dup\" end: x#tail\n");
    Hashtable labels = (Hashtable) v.get(0);
    assertEquals("1", labels.get("start"));
    assertEquals("4", labels.get("end"));
    assertTrue(((String) labels.get("ConfigTokensSourceKey")).endsWith(".cfg"));
    String dup = new SmartCardWordsImpl((SmartCardID) null).getCmdWordCode("dup");
    assertEquals(dup.charAt(0), SmartCardWordsImpl.CMD_prefixchar);
    assertEquals(5, v.size());
    assertEquals("two words", v.get(1));
    assertEquals(dup, v.get(2));
    assertEquals("dup", v.get(3));
    assertEquals("x", v.get(4));
    // jmp to the label skip bypasses "a r returnID", so b is what gets returned.
    assertEquals("r.b", run("skip jmp a r returnID skip: b"));
  }

  @Test
  public void hexArithmeticAndComparisons() throws Exception {
    // Operands are hex: a-3=7, ff+1=100 and a*3=1e. Division leaves the remainder under the
    // quotient (7/2 gives 3 on top, and 1 after a drop). hexequals compares values, whereas =
    // compares the text without regard to case. Dividing by zero or using a non-hex operand fails.
    assertEquals("r.7", run("a 3 -"));
    assertEquals("r.100", run("ff 1 +"));
    assertEquals("r.3", run("7 2 /"));
    assertEquals("r.1", run("7 2 / drop"));
    assertEquals("r.1e", run("a 3 *"));
    assertEquals("r.true", run("ff 100 <"));
    assertEquals("r.false", run("ff ff >"));
    assertEquals("r.true", run("0a a hexequals"));
    assertEquals("r.false", run("0a a ="));
    assertEquals("r.true", run("0A 0a ="));
    assertEquals("r.f0", run("ff f0 &"));
    assertEquals("r.true", run("4 2 testBit"));
    assertEquals("unknown.unknown", run("1 0 /"));
    assertEquals("unknown.unknown", run("xyz 1 +"));
  }

  @Test
  public void stringWords() throws Exception {
    // chop takes a start and a length in characters, and hexchop takes them in bytes (a1b2c3 from
    // byte 1 for 2 bytes gives b2c3). hexpadLeft pads to a width in bytes: abc becomes 0abc, then
    // 0f is prepended to reach 3 bytes. findString leaves the index under true, so concat gives
    // "2true".
    assertEquals("r.bc", run("abcdef 1 2 chop"));
    assertEquals("r.b2c3", run("a1b2c3 1 2 hexchop"));
    assertEquals("unknown.unknown", run("abc 3 0 chop"));
    assertEquals("r.007", run("7 0 3 padLeft"));
    assertEquals("r.abxx", run("ab x 4 padRight"));
    assertEquals("r.0f0abc", run("abc 0f 3 hexpadLeft"));
    assertEquals("r.AB", run("4142 toASCII"));
    assertEquals("r.4142", run("AB toHEX"));
    assertEquals("r.2true", run("hello ll findString concat"));
    assertEquals("r.false", run("hello zz findString"));
  }

  @Test
  public void stackWords() throws Exception {
    // concat joins the entry below with the top, so after swap "a b" gives "ba"; drop on an empty
    // stack and ! on a non-boolean both fail.
    assertEquals("r.ba", run("a b swap concat"));
    assertEquals("r.aa", run("a dup concat"));
    assertEquals("r.a", run("a b drop"));
    assertEquals("r.false", run("true !"));
    assertEquals("r.c", run("a b clearstack c"));
    assertEquals("unknown.unknown", run("drop"));
    assertEquals("unknown.unknown", run("maybe !"));
  }

  @Test
  public void propertiesAtrReadOnlyAndDtuInTheMessage() throws Exception {
    // setprop takes the value first and then the name. Properties named atr.* cannot be set, and
    // reading an unset name fails. A dtu.-prefixed property is also written into the message
    // params without its prefix.
    assertEquals("r.v", run("v k setprop k getprop"));
    assertEquals("r.4578616d706c65", run("atr.history getprop"));
    assertEquals("unknown.unknown", run("v atr.atr setprop"));
    assertEquals("unknown.unknown", run("nothere getprop"));
    Hashtable p = runParams("v dtu.k setprop dtu.k getprop r returnID");
    assertEquals("v", p.get("id"));
    assertEquals("v", p.get("k"));
  }

  @Test
  public void jumpsAndOnException() throws Exception {
    assertEquals("r.yes", run("true there jmpIfTrue no r returnID there: yes"));
    assertEquals("r.no", run("false there jmpIfTrue no"));
    assertEquals("r.yes", run("false there jmpIfFalse no r returnID there: yes"));
    // The failing getprop passes control to the handler label before x is pushed; there, after one
    // drop, the top of the stack is the exception's class name.
    assertEquals("r.SmartCardWordException",
        run("handler onException atr.none getprop x r returnID handler: nop drop"));
    assertEquals("unknown.unknown", run("nowhere jmp"));
  }

  @Test
  public void tBufferParser() throws Exception {
    // A tag missing from the buffer gives false, and a buffer with an odd number of hex digits is
    // rejected during setup.
    assertEquals("r.21true", run("0a020b01 bigEndian 81 2 1 setupTbufferParser 0b parseTbuffer concat concat"));
    assertEquals("r.11true", run("0a8101000b01 littleEndian 81 2 1 setupTbufferParser 0b parseTbuffer concat concat"));
    assertEquals("r.false", run("0a020b01 bigEndian 81 2 1 setupTbufferParser 0c parseTbuffer"));
    assertEquals("unknown.unknown", run("0a0 bigEndian 81 2 1 setupTbufferParser"));
  }

  @Test
  public void hasSessionAsksTheGroupManager() throws Exception {
    Daemon.start();
    // A file at card/live under Configuration.tokenDir makes card.live report a session, while
    // card.gone, which has no file, reports none.
    File f = new File(Configuration.tokenDir, "card/live");
    f.getParentFile().mkdirs();
    Daemon.write(f, "vm:42\n");
    assertEquals("r.true", run("card.live hasSession"));
    assertEquals("r.false", run("card.gone hasSession"));
  }

  @Test
  public void hexlengthCountsBytes() throws Exception {
    // hexlength counts bytes (2 for four hex digits), whereas length counts characters.
    assertEquals("r.2", run("3f00 hexlength"));
    assertEquals("r.4", run("3f00 length"));
  }

  @Test
  public void cardResetNeedsTheAtrHistoryStart() throws Exception {
    Object[] t = terminal();
    // cardReset sends a command to the terminal, so process returns false. The reset answer lacks
    // atr.hs and is rejected with an exception that names the ATR history start.
    SmartCardID scid = card("cardReset drop r returnID", (Terminal) t[0]);
    assertFalse(scid.process("infoReq", insert(EXAMPLE_ATR)));
    assertTrue(((BufferedReader) t[1]).readLine().contains("command=cardReset"));
    Hashtable answer = insert("atr=3b00");
    answer.put("tag", "t:0");
    answer.put("reset_result", "1");
    try {
      scid.process("infoSmartCard", answer);
      fail("reset answer without atr.hs accepted");
    } catch (SmartCardIDException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("ATR history start"));
    }
  }

  @Test
  public void hashResultIsTakenOutOfTheMessage() throws Exception {
    Object[] t = terminal();
    // The APDU is sent with the ff hash bitmask; once the answer arrives, the words finish and
    // hash_result is removed from the params.
    SmartCardID scid = card("00ca000000 8 ff exchangeAPDUwithHash r returnID", (Terminal) t[0]);
    assertFalse(scid.process("infoReq", insert(EXAMPLE_ATR)));
    assertTrue(((BufferedReader) t[1]).readLine().contains("hash_bitmask=ff"));
    Hashtable answer = new Hashtable();
    answer.put("tag", "t:0");
    answer.put("apdu_result", "1");
    answer.put("proc_byte", "ca");
    answer.put("status", "9000");
    answer.put("rec_len", "2");
    answer.put("rec_data", "abcd");
    answer.put("hash_result", "1234");
    assertTrue(scid.process("infoSmartCard", answer));
    assertEquals("r", answer.get("type"));
    assertFalse(answer.containsKey("hash_result"));
  }

  @Test
  public void invalidStateIsReported() throws Exception {
    Object[] t = terminal();
    SmartCardID scid = card("00ca000000 sendAPDU", (Terminal) t[0]);
    assertFalse(scid.process("infoReq", insert(EXAMPLE_ATR)));
    // Reflection forces the private state to a value no branch handles, so the answer is rejected
    // with "Invalid state: 99".
    java.lang.reflect.Field state = SmartCardID.class.getDeclaredField("state");
    state.setAccessible(true);
    state.setInt(scid, 99);
    Hashtable answer = new Hashtable();
    answer.put("tag", "t:0");
    try {
      scid.process("infoSmartCard", answer);
      fail("invalid state accepted");
    } catch (SmartCardIDException e) {
      assertEquals("Invalid state: 99", e.getMessage());
    }
  }
}
