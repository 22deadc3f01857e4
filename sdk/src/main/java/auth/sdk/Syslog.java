/*
 * Maps names without regard to case, and an unknown name throws IllegalArgumentException.
 */
package auth.sdk;

/**
 * Syslog facility and priority names to their numbers. OFF is -1, which silences a Log category.
 */
public final class Syslog {

  public static final int OFF = -1;

  private static final String facilities[] = {
    "kern", "user", "mail", "daemon", "auth", "syslog", "lpr", "news",
    "uucp", "cron", "authpriv", "ftp" };

  private static final String priorities[] = {
    "emerg", "alert", "crit", "err", "warning", "notice", "info", "debug" };

  public static int mapFacility( String name ) {
    String s = name.toLowerCase();
    for( int i = 0; i < facilities.length; i++ ) {
      // The facility code is its index times 8: daemon, at index 3, gives 24.
      if( facilities[ i ].equals( s )) { return i * 8; }
    }
    if( s.length() == 6 && s.startsWith( "local" ) && s.charAt( 5 ) >= '0' && s.charAt( 5 ) <= '7' ) {
      // local0 to local7 follow at indexes 16 to 23, so local3 gives (16 + 3) * 8 = 152.
      return ( 16 + s.charAt( 5 ) - '0' ) * 8;
    }
    throw new IllegalArgumentException( "unknown syslog facility: " + name );
  }

  public static int mapPriority( String name ) {
    String s = name.toLowerCase();
    if( s.equals( "off" )) { return OFF; }
    for( int i = 0; i < priorities.length; i++ ) {
      // A priority is its index, from emerg 0 to debug 7.
      if( priorities[ i ].equals( s )) { return i; }
    }
    throw new IllegalArgumentException( "unknown syslog priority: " + name );
  }
}
