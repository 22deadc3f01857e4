/*
 * Converts between a one-line text message and a Hashtable of properties. format writes the
 * command, then space-separated key=value pairs escaped by putCanonical, then a newline; parse
 * splits a line back into "_command" plus pairs and unescapes values through getCanonical and
 * getOctal. The redirectProps key carries a nested list of pairs: it is capped at 512 characters
 * on output, and on input addRedirectPropsValues and processEscapes flatten it into the result.
 * All methods are static and share no state.
 */
package auth.protocol;

import auth.sdk.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PushbackReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Protocol {

  /**
   * Writes each of = space tab newline and carriage return as a backslash plus three octal digits,
   * and doubles a backslash, so a value never holds a raw separator that parse splits on. Any
   * exception, such as one from a null string, is only logged.
   */
  private static void putCanonical( BufferedWriter out, String s ) {

    try {
      for( int i=0; i < s.length(); i++ ) {

        char c = s.charAt( i );

        switch( c ) {
          case '=': out.write( '\\' ); out.write( '0' ); out.write( '7' ); out.write( '5' ); break;
          case ' ': out.write( '\\' ); out.write( '0' ); out.write( '4' ); out.write( '0' ); break;
          case '\t':out.write( '\\' ); out.write( '0' ); out.write( '1' ); out.write( '1' ); break;
          case '\n':out.write( '\\' ); out.write( '0' ); out.write( '1' ); out.write( '2' ); break;
          case '\r':out.write( '\\' ); out.write( '0' ); out.write( '1' ); out.write( '5' ); break;
          case '\\':out.write( '\\' ); out.write( '\\' ); break;
          default:  out.write( c );
        }
      }
    } catch( Exception e ) {
      Log.unexpectedError( "Impossible error in putCanonical" );
    }
  }

  /**
   * Reads up to three octal digits and returns their value as a one-character ISO-8859-1 string.
   * The first non-octal character is pushed back for the caller. The value is kept in a byte, so
   * it wraps modulo 256.
   */
  private static String getOctal( PushbackReader in ) {

    byte token[] = new byte[ 1 ];
    token[ 0 ] = 0x0;

    int i = 1;
    int c;

    while( i <= 3 ) {

      try {
        c = in.read();
      } catch( IOException e ) { c = -1; }

      if( c == -1 ) { break; }

      switch( c ) {
        case '0': case '1': case '2': case '3':
        case '4': case '5': case '6': case '7':
          // For \075 the value goes 0, then 7, then 7*8+5 = 61.
          token[ 0 ] = (byte)( token[ 0 ] * 8 +
                               Character.digit( (char)c, 8 ));
          i++;
          break;
        default :
          try {
            in.unread( c );
          } catch( IOException e ) {
            Log.unexpectedError( "cannot pushback" );
          }
          i = 4;
      }
    }

    // Write a zero value like "\000" as a space
    if( token[ 0 ] == 0 ) { token[ 0 ] = ' '; }
    
    try { return new String( token, "8859_1" );
    } catch( Exception e ) { return null; }
  }

  /**
   * Unescapes one value. A backslash followed by digits becomes one character from getOctal. A
   * doubled or trailing backslash becomes one backslash. A backslash followed by any other
   * character drops both. Reading stops at the first CR or LF.
   */
  private static String getCanonical( String s ) {

    if( s == null ) { return null; }

    PushbackReader in  = new PushbackReader( new StringReader( s ));
    StringWriter     out = new StringWriter();

    try {
      int c;
      loop:
        while(( c = in.read()) != -1 ) {
          switch( c ) {


            case '\\':

              int nextChar = in.read();

              if(( nextChar == -1 ) ||
                 ( nextChar == '\\' )) {

                out.write( '\\' );
                break;
              }

              char next = (char)nextChar;

              // Character.isDigit also accepts 8 and 9, which getOctal pushes back, so \8 yields a
              // space followed by 8.
              if( Character.isDigit( next )) {
                in.unread( nextChar );
                String token = getOctal( in );
                if( token != null ) { out.write( token.charAt( 0 )); }
              }

              break;

            case '\r' :
            case '\n' :
              break loop;

            default :
              out.write( c );
          }
        }
    } catch( Exception e ) {
      Log.unexpectedError( "Impossible error in putCanonical" );
      return null;
    }
    out.flush();

    return out.toString();
  }

  /**
   * Builds the line from the command, then " key=value" for each entry in the table's enumeration
   * order, then a newline, encoded as ISO-8859-1. Keys and values must be Strings. Any failure,
   * including a cast error, is rethrown as an IOException without the original cause.
   */
  public static ByteArrayOutputStream format( String command,
                                              Hashtable props )
    throws IOException {

    ByteArrayOutputStream baos = new ByteArrayOutputStream( 1500 );
    BufferedWriter out;

    try {
      out = new BufferedWriter( new OutputStreamWriter( baos, "8859_1" ));
      out.write( command );

      if( props != null ) {
        for( Enumeration e = props.keys(); e.hasMoreElements(); ) {

          String key   = (String)e.nextElement();
          String value = (String)props.get( key );

          if( key.equals("redirectProps")) {
            // The limit counts characters before escaping. A longer value is sent as empty instead
            // of failing the whole message.
            if (value.length() > 512) {
              value = "";
              Log.unexpectedError("protocolViolation: The length of the redirectProps is exceeded 512 bytes, hence redirectProps is set to NULL");
            }
          }

          out.write( " " );
          putCanonical( out, key );
          out.write( "=" );
          putCanonical( out, value );

          if( !e.hasMoreElements() ) { break; }
        }
      }
      // The newline ends the message; when parsing, getCanonical drops it from the last value.
      out.write( "\n" );
      out.flush();
    } catch( Exception e ) {
      throw new IOException( "format failed" );
    }
    return baos;
  }

  /**
   * Returns the first token under "_command". A key with no "=" maps to "true". The result is null
   * for a token starting with "=" or for a repeated key, and empty for a blank line.
   */
  public static Hashtable parse( String s ) {
    Hashtable h = new Hashtable();

    if( s == null ) { return h; }

    // Tabs as well as spaces separate tokens, so neither may appear raw inside a value.
    StringTokenizer st = new StringTokenizer( s, " \t" );
    if( !st.hasMoreTokens() ) { return h; }

    String command = st.nextToken();
    h.put( "_command", command );

    while( st.hasMoreTokens() ) {

      String token = st.nextToken();
      String key   = null;
      String value = "true";

      int eq = token.indexOf( '=' );

      if( eq < 0 ) {

        key   = token;
        value = "true";

      } else if( eq == 0 ) {

        //Protocol violation
        //key not found
        Log.clientError( "invalid key: " + token );
        return null;

      } else {

        key   = token.substring( 0, eq);
        value = getCanonical( token.substring( eq + 1 ));

        // The unescaped redirectProps value is itself a list of pairs. Those pairs go into the
        // result instead of a redirectProps entry and skip the duplicate check below.
        if( key.equals("redirectProps")) {
          addRedirectPropsValues(value, h);

          continue;
        }
      }
      if( h.containsKey( key )) {
        //Protocol violation
        //duplicate keys
        Log.clientError( "duplicate key: " + key );
        return null;
      }

      h.put( key, value );
    }
    return h;
  }

    /**
     * Runs processEscapes on the value, splits it on spaces and unescapes each value with
     * getCanonical. The pairs are then merged into h with putAll, which replaces any entry of the
     * same name, including _command. Within the list a repeated key keeps its last value.
     */
    private static void addRedirectPropsValues( String s, Hashtable h ) {
      Hashtable aHash = new Hashtable();
      s = processEscapes(s);

      StringTokenizer st = new StringTokenizer( s, " " );

      String token = null;
      String key   = null;
      String value = null;
      int eq = 0;

      while( st.hasMoreTokens() ) {

        token = st.nextToken();
        key   = null;
        value = "true";
        eq = token.indexOf( '=' );
        if( eq < 0 ) {
          key   = token;
          value = "true";
        } else if( eq == 0 ) {
          Log.clientError("invalid key: " + token );
          // Returning before putAll discards every pair in this list, while parse goes on with its
          // remaining tokens.
          return;
        } else {
          key   = token.substring( 0, eq);
          value = getCanonical( token.substring( eq + 1 ));
        }
        aHash.put( key, value );
      }
      h.putAll( aHash );
    }

  /**
   * Turns a backslash and up to three octal digits into one character. An escape stops early at a
   * non-octal character or when another digit would push the value past 255. Other text is copied
   * unchanged.
   */
  private static String processEscapes( String str ) {

    StringBuffer out = new StringBuffer();
    for (int i = 0; i < str.length(); i++) {
      char ic = str.charAt(i);

      if( ic == '\\' ) { // handle escapes; anything but an octal value becomes a space
        int val = 0;
        int count = 0;
        char nic = ++i < str.length() ? str.charAt(i) : 0; // 0 past the end stops the escape
        if (nic >= '0' && nic <= '7') {
          do {
            int temp = val * 8 + nic - '0';
            // For \777 the value goes 7, then 63, and 511 is refused, so 63 is kept and the third
            // 7 stays as text.
            if (temp > 0xff) {
              break;
              }
            val = temp;
            count++;
            if (count >= 3) {
              break;
            }
            nic = ++i < str.length() ? str.charAt(i) : 0;
          } while (nic >= '0' && nic <= '7');
          // With fewer than three digits, i sits on the character that ended the escape. Stepping
          // back lets the loop's increment return to that character so it is copied.
          if (count < 3) { i--; } // keep the character that ended the escape
        }
        // A backslash with no octal digit after it, or \000, becomes a space, and the character
        // after such a backslash is consumed.
        if (val == 0) {
          val = ' ';
        }
        ic = (char)val;
      }
      out.append(ic);
    }
    return out.toString();
  }



}
