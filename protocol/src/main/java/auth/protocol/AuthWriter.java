/*
 * Sends one protocol line per call: write formats a command and its properties with
 * Protocol.format, logs the text underlined with ANSI escapes, copies it to the wrapped stream and
 * flushes. Any failure is logged and reported as false rather than thrown.
 */
package auth.protocol;

import auth.sdk.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class AuthWriter {

  OutputStream out = null;

  public AuthWriter(OutputStream out) {
    this.out = out;
  }

  public boolean write( String command, Hashtable props ) {
    try {
      ByteArrayOutputStream b = Protocol.format( command, props );
      Log.debug( underline() + b.toString() + normal() );
      b.writeTo( out );
      // Flushing makes the whole line leave the stream before write reports success.
      out.flush();
      return true;
    } catch( Exception e ) {
      Log.unexpectedError( "during send to: " + out + " error=" + e );
      return false;
    }
  }

  //
  // ANSI escape sequences
  //
  private String normal()       { return "\u001b[0m"; }
  private String bold()         { return "\u001b[1m"; }
  private String underline()    { return "\u001b[4m"; }
  private String inverse()      { return "\u001b[7m"; }
  

}
