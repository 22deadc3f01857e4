/*
 * Writes each message as one line on standard error: an optional timestamp, then the program name,
 * then the category. The priority fields only gate output, because write drops a message whose
 * priority is negative and otherwise ignores the number. init replaces every setting in one call.
 */
package auth.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One line per message on standard error, tagged with the program name and the category. Each
 * category has a syslog priority; a negative one silences it. Before init debug is off.
 */
public final class Log {

  private static String name = "auth";
  private static boolean addTimeStamp = false;
  private static int priDebug = Syslog.OFF;
  private static int priClientError = 4;
  private static int priUnexpectedError = 3;
  private static int priNotice = 5;
  private static int priWarning = 4;
  /**
   * Zero still passes the check in write, so config errors print under the defaults.
   */
  private static int priConfigError = 0;

  public static synchronized void init( String name, int facility, boolean addTimeStamp,
                                        int priDebug, int priClientError,
                                        int priUnexpectedError, int priNotice,
                                        int priWarning, int priConfigError ) {
    Log.name = name;
    Log.addTimeStamp = addTimeStamp;
    Log.priDebug = priDebug;
    Log.priClientError = priClientError;
    Log.priUnexpectedError = priUnexpectedError;
    Log.priNotice = priNotice;
    Log.priWarning = priWarning;
    Log.priConfigError = priConfigError;
  }

  public static void debug( String msg )           { write( priDebug, "debug", msg ); }
  public static void notice( String msg )          { write( priNotice, "notice", msg ); }
  public static void clientError( String msg )     { write( priClientError, "clientError", msg ); }
  public static void unexpectedError( String msg ) { write( priUnexpectedError, "unexpectedError", msg ); }
  public static void configError( String msg )     { write( priConfigError, "configError", msg ); }

  /**
   * Synchronized with init, so a line never mixes settings from before and after an init, and
   * lines from different threads do not interleave.
   */
  private static synchronized void write( int priority, String category, String msg ) {
    if( priority < 0 ) { return; }
    StringBuffer line = new StringBuffer();
    if( addTimeStamp ) {
      // A new formatter is made for each line, and the pattern ends in a space that separates the
      // time from the name.
      line.append( new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS " ).format( new Date() ));
    }
    line.append( name ).append( " " ).append( category ).append( ": " ).append( msg );
    System.err.println( line );
  }
}
