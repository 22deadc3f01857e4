/*
 * Looks up service ports in /etc/services, and makes and compares random hex cookies.
 */
package auth.sdk;

import java.io.BufferedReader;
import java.io.FileReader;
import java.security.SecureRandom;
import java.util.StringTokenizer;

public final class Utils {

  private static SecureRandom random = new SecureRandom();

  /**
   * The port of name/proto in /etc/services, or -1.
   */
  public static int getPortForService( String name, String proto ) {
    try {
      BufferedReader in = new BufferedReader( new FileReader( "/etc/services" ));
      try {
        String line;
        while(( line = in.readLine()) != null ) {
          int hash = line.indexOf( '#' );
          // Text after '#' is dropped before the line is split on whitespace.
          StringTokenizer st = new StringTokenizer( hash < 0 ? line : line.substring( 0, hash ));
          if( st.countTokens() < 2 ) { continue; }
          String service = st.nextToken();
          String portProto = st.nextToken();
          boolean named = service.equals( name );
          // Aliases after the port/proto word count as names: for "smtp 25/tcp mail", name mail
          // with proto tcp gives 25.
          while( !named && st.hasMoreTokens() ) { named = st.nextToken().equals( name ); }
          if( named && portProto.endsWith( "/" + proto )) {
            return Integer.parseInt( portProto.substring( 0, portProto.indexOf( '/' )));
          }
        }
      } finally {
        in.close();
      }
    } catch( Exception e ) {
      Log.debug( "getPortForService " + name + "/" + proto + ": " + e );
    }
    return -1;
  }

  /**
   * A random cookie of 16 bytes in lower-case hex.
   */
  public static String makeCookie() {
    byte b[] = new byte[ 16 ];
    random.nextBytes( b );
    StringBuffer s = new StringBuffer();
    for( int i = 0; i < b.length; i++ ) {
      // The mask drops the sign bits that >> keeps: byte 0xff (-1) shifted is -1, masked is 15, so
      // the byte prints "ff"; 16 bytes give 32 characters.
      s.append( Character.forDigit(( b[ i ] >> 4 ) & 0xf, 16 ));
      s.append( Character.forDigit( b[ i ] & 0xf, 16 ));
    }
    return s.toString();
  }

  public static boolean cookieMatch( String a, String b ) {
    // Null on either side never matches, even when both are null.
    return a != null && b != null && a.equals( b );
  }
}
