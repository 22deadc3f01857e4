/*
 * Stand-in for the admin datastore. The real datastore cannot be had here: this one answers the
 * daemon's queries from a Java properties file named by the system property auth.admin.datastore,
 * read again whenever the file changes on disk.
 */
package auth.admin;

import auth.sdk.Log;
import auth.sdk.LogicalToken;
import auth.sdk.RawToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class Admin {

  public static final String datastoreProperty = "auth.admin.datastore";

  private static Admin admin = null;

  private File file;
  private long lastModified = -1;
  private Properties props = new Properties();

  private Admin( File file ) {
    this.file = file;
  }

  /**
   * The Admin for the datastore file, or null when the property is unset or the file is missing.
   */
  public static synchronized Admin getAdmin() {
    String name = System.getProperty( datastoreProperty );
    if( name == null || !new File( name ).exists() ) { return null; }

    if( admin == null || !admin.file.getPath().equals( name )) {
      admin = new Admin( new File( name ));
    }
    admin.refresh();
    return admin;
  }

  private void refresh() {
    long modified = file.lastModified();
    if( modified == lastModified ) { return; }
    Properties p = new Properties();
    try {
      InputStream in = new FileInputStream( file );
      try {
        p.load( in );
      } finally {
        in.close();
      }
      props = p;
      lastModified = modified;
    } catch( Exception e ) {
      Log.configError( "Admin: cannot read " + file + ": " + e );
    }
  }

  private synchronized String get( String key ) {
    return props.getProperty( key );
  }

  /**
   * The crypto settings of a token as "key=value" words, or null when it has none.
   */
  public String[] getCryptoEntByTokenID( String token ) {
    String ent = get( "crypto." + token );
    if( ent == null ) { return null; }
    StringTokenizer st = new StringTokenizer( ent );
    String words[] = new String[ st.countTokens() ];
    for( int i = 0; i < words.length; i++ ) { words[ i ] = st.nextToken(); }
    return words;
  }

  public String rawTokenIDtoLogicalTokenID( String raw ) {
    return get( "logical." + raw );
  }

  public RawToken getRawToken( String id ) {
    return get( "logical." + id ) == null ? null : new RawToken( id );
  }

  public synchronized LogicalToken getLogicalToken( String name ) {
    for( Enumeration e = props.keys(); e.hasMoreElements(); ) {
      String key = (String)e.nextElement();
      if( key.startsWith( "logical." ) && name.equals( props.getProperty( key ))) {
        return new LogicalToken( name );
      }
    }
    return null;
  }

  public UTPolicyAttributes getPolicyAttributes() {
    return new UTPolicyAttributes( "true".equals( get( "policy.multihead" )));
  }

  /**
   * The groups of the given type that hold the terminal, or null.
   */
  public synchronized UTDtuGroup[] getDtuGrpByDtuCID( String cid, String type ) {
    Vector found = new Vector();
    for( Enumeration e = props.keys(); e.hasMoreElements(); ) {
      String key = (String)e.nextElement();
      if( !key.startsWith( "group." ) || !key.endsWith( ".type" )
          || !type.equals( props.getProperty( key ))) {
        continue;
      }
      String id = key.substring( "group.".length(), key.length() - ".type".length());
      StringTokenizer st = new StringTokenizer( props.getProperty( "group." + id + ".terminals", "" ), "," );
      String cids[] = new String[ st.countTokens() ];
      for( int i = 0; i < cids.length; i++ ) { cids[ i ] = st.nextToken().trim(); }
      UTDtuGroup group = new UTDtuGroup( id, cids,
          Integer.parseInt( props.getProperty( "group." + id + ".primary", "0" )),
          props.getProperty( "group." + id + ".data", "" ));
      if( group.getTerminalIndex( cid ) >= 0 ) { found.addElement( group ); }
    }
    if( found.isEmpty() ) { return null; }
    UTDtuGroup groups[] = new UTDtuGroup[ found.size() ];
    found.copyInto( groups );
    return groups;
  }

  /**
   * The CID of the primary of the terminal's group of that type, or null.
   */
  public String getDtuGrpPrimByDtuCID( String cid, String type ) {
    UTDtuGroup groups[] = getDtuGrpByDtuCID( cid, type );
    if( groups == null ) { return null; }
    return groups[ 0 ].getDtuCIDs()[ groups[ 0 ].getPrimaryIdx() ];
  }

  public void desktopEvent( String model, String serial, String serial2, String desc,
                            String firmware, long time ) {
    Log.notice( "desktopEvent model=" + model + " serial=" + serial + " serial2=" + serial2
        + " desc=" + desc + " firmware=" + firmware + " time=" + time );
  }
}
