/*
 * Tests ParseOptions, JobQueue and Syslog. Echo serves as the JobQueue listener: it runs each
 * entry's method on itself by reflection and records the result or exception, so that a
 * synchronous submit can return or rethrow it.
 */
package auth.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Enumeration;
import java.util.Vector;
import org.junit.Test;

public class SdkTest {

  private static Vector keys(ParseOptions po) {
    Vector v = new Vector();
    for (Enumeration e = po.keys(); e.hasMoreElements();) {
      v.add(e.nextElement());
    }
    return v;
  }

  @Test
  public void parseOptionsTakesValuesAndFlags() {
    // -c takes the next word, -p1 carries its value in the same word, and -w is a flag; keys come
    // back in first-seen order.
    ParseOptions po = new ParseOptions(new String[] {"-c", "f", "-p1", "-w"}, "c:p:w");
    assertEquals("[c, p, w]", keys(po).toString());
    assertEquals("f", po.getValue(new Character('c')));
    assertEquals("1", po.getValue(new Character('p')));
    assertEquals(null, po.errorOpt);
  }

  @Test
  public void parseOptionsReportsUnknownOptionAndMissingValue() {
    ParseOptions po = new ParseOptions(new String[] {"-w", "-x"}, "c:p:w");
    // -w is kept, then the unknown -x is recorded under '?' and parsing stops.
    assertEquals("[w, ?]", keys(po).toString());
    assertEquals("-x", po.errorOpt);

    po = new ParseOptions(new String[] {"-c"}, "c:p:w");
    // -c has no word after it and so no value, leaving only the error key.
    assertEquals("[?]", keys(po).toString());
    assertEquals("-c", po.errorOpt);
  }

  public static class Echo implements TaskListener {
    public Object twice(String s) throws Exception {
      if (s == null) {
        throw new Exception("no value");
      }
      return s + s;
    }

    public void taskEvent(Object o) {
      JobQueueEntry e = (JobQueueEntry) o;
      synchronized (e) {
        try {
          e.result = e.method.invoke(this, e.args);
        } catch (java.lang.reflect.InvocationTargetException ex) {
          // Unwrapping the InvocationTargetException lets submit rethrow the method's own
          // exception, whose message the test checks.
          e.exception = (Exception) ex.getTargetException();
        } catch (Exception ex) {
          e.exception = ex;
        }
        // Setting done is required, because a synchronous submit waits until done is true;
        // JobQueue wakes it after taskEvent returns.
        e.done = true;
      }
    }
  }

  @Test
  public void synchronousSubmitReturnsResultAndRethrows() throws Exception {
    JobQueue q = new JobQueue("test");
    Echo echo = new Echo();
    java.lang.reflect.Method m = Echo.class.getMethod("twice", new Class[] {String.class});
    // "ab" doubled by twice is "abab".
    assertEquals("abab", q.submit(echo, echo, m, new Object[] {"ab"}, true));
    try {
      q.submit(echo, echo, m, new Object[] {null}, true);
      fail("exception expected");
    } catch (Exception e) {
      assertEquals("no value", e.getMessage());
    }
  }

  @Test
  public void syslogNamesMapToNumbers() {
    assertEquals(24, Syslog.mapFacility("daemon"));
    assertEquals(4, Syslog.mapPriority("warning"));
    assertEquals(-1, Syslog.mapPriority("OFF"));
    try {
      Syslog.mapPriority("loud");
      fail("unknown name accepted");
    } catch (IllegalArgumentException e) {
    }
  }
}
