/*
 * Tests Protocol's line format by formatting tables and parsing them back, by writing through
 * AuthWriter, and by parsing hand-written lines. A parsed table holds the command under the key
 * "_command" beside the values, and a redirectProps value is unpacked into keys of its own.
 */
package auth.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import org.junit.Test;

public class ProtocolTest {

  private static Hashtable roundTrip(Hashtable props) throws Exception {
    // Decodes the formatted output with the 8859_1 charset before parsing it.
    String line = Protocol.format("cmd", props).toString("8859_1");
    // The first newline must be the last character, so values that hold newlines, as in the
    // "lines" case, still give exactly one line.
    assertEquals("one line", line.indexOf('\n'), line.length() - 1);
    return Protocol.parse(line);
  }

  @Test
  public void formatThenParseGivesBackCommandAndValues() throws Exception {
    Hashtable props = new Hashtable();
    props.put("plain", "abc");
    props.put("spaced", "a b  c");
    props.put("equals", "k=v=w");
    props.put("lines", "one\ntwo\r\n");
    props.put("backslash", "c:\\dir\\\\x");
    Hashtable back = roundTrip(props);
    // Removing _command leaves only the values, so the whole table can be compared with the input.
    assertEquals("cmd", back.remove("_command"));
    assertEquals(props, back);
  }

  @Test
  public void tabInValueStaysInOneValue() throws Exception {
    Hashtable props = new Hashtable();
    props.put("v", "a\tb");
    Hashtable back = roundTrip(props);
    assertEquals("a\tb", back.get("v"));
    // The two entries are v and _command, so the tab did not split the value into another word.
    assertEquals(2, back.size());
  }

  @Test
  public void authWriterPutsTheLineOnItsStream() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Hashtable props = new Hashtable();
    props.put("access", "allowed");
    assertEquals(true, new AuthWriter(out).write("connInf", props));
    assertEquals("connInf access=allowed\n", out.toString());
  }

  @Test
  public void redirectPropsIsUnpackedIntoTheTable() {
    Hashtable h = Protocol.parse("redirectInf authipa=10.0.0.1 redirectProps=auth=false\\040username=joe\\040quick");
    assertEquals("10.0.0.1", h.get("authipa"));
    assertEquals("false", h.get("auth"));
    assertEquals("joe", h.get("username"));
    // A word inside redirectProps with no '=', such as quick, is stored with the value "true".
    assertEquals("true", h.get("quick"));
    // The packed entry itself is not kept once it has been unpacked.
    assertNull(h.get("redirectProps"));
  }

  @Test
  public void redirectPropsEscapeKeepsTheCharacterAfterIt() {
    // "\\61x" on the wire is "\61x" after the first decoding: '1' then 'x'.
    Hashtable h = Protocol.parse("redirectInf redirectProps=k=\\\\61x\\040m=\\\\777");
    assertEquals("1x", h.get("k"));
    assertEquals("?7", h.get("m"));
  }

  @Test
  public void redirectPropsEndingInAnEscapeIsParsed() {
    // "\\61" at the end is a short octal escape; a lone "\" at the end becomes a space.
    assertEquals("a1", Protocol.parse("redirectInf redirectProps=k=a\\\\61").get("k"));
    assertEquals("b", Protocol.parse("redirectInf redirectProps=m=b\\").get("m"));
  }

  @Test
  public void blankLineGivesAnEmptyTable() {
    // A blank or whitespace-only line gives an empty table, not null.
    assertEquals(0, Protocol.parse("").size());
    assertEquals(0, Protocol.parse(" \t ").size());
  }

  @Test
  public void duplicateOrEmptyKeyIsRejected() {
    // Malformed lines give null rather than a partial table.
    assertNull(Protocol.parse("infoReq a=1 a=2"));
    assertNull(Protocol.parse("infoReq =1"));
  }
}
