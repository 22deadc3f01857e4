package auth.sdk;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * getopt-style options. In the spec a letter followed by ':' takes a value, given as "-c file" or
 * "-cfile". Parsing stops at the first word that is not an option, or after "--". An unknown option
 * or a missing value is reported under the key '?', with errorOpt holding the option.
 */
public class ParseOptions {

  public String errorOpt = null;

  private Vector keys = new Vector();
  private Hashtable values = new Hashtable();

  public ParseOptions( String args[], String spec ) {
    for( int i = 0; i < args.length; i++ ) {
      String arg = args[ i ];
      // A lone "-" or any word not starting with '-' stops parsing. "--" itself is not recorded.
      if( arg.equals( "--" ) || !arg.startsWith( "-" ) || arg.length() < 2 ) { break; }

      for( int j = 1; j < arg.length(); j++ ) {
        char c = arg.charAt( j );
        int at = spec.indexOf( c );
        // ':' only marks value-taking letters in the spec and is never an option.
        if( c == ':' || at < 0 ) {
          error( "-" + c );
          return;
        }
        // A value-taking letter takes the rest of the word, so "-cp1" gives c the value "p1".
        if( at + 1 < spec.length() && spec.charAt( at + 1 ) == ':' ) {
          String value;
          if( j + 1 < arg.length() ) {
            value = arg.substring( j + 1 );
          } else if( i + 1 < args.length ) {
            // The next word is taken even if it starts with '-', so "-c -w" gives c the value
            // "-w".
            value = args[ ++i ];
          } else {
            error( "-" + c );
            return;
          }
          put( c, value );
          break;
        }
        put( c, "" );
      }
    }
  }

  private void put( char c, String value ) {
    Character key = new Character( c );
    // Keys keep first-seen order. A repeated option keeps its place and takes the last value.
    if( !values.containsKey( key )) { keys.addElement( key ); }
    values.put( key, value );
  }

  private void error( String opt ) {
    errorOpt = opt;
    put( '?', opt );
  }

  public Enumeration keys() {
    return keys.elements();
  }

  public Object getValue( Character key ) {
    return values.get( key );
  }
}
