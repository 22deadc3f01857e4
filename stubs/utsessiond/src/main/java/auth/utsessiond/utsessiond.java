/*
 * Stand-in for the session manager daemon. The real one, which starts and keeps the users'
 * sessions, cannot be had here: this one keeps a table of sessions and answers utauthd's requests
 * from it. It takes "callback <port>" on its own port and connects back to the caller at that port;
 * on that connection it answers create, permit, revoke and destroy in order, writes and removes the
 * token files, and sends each line typed on its standard input (terminated, empty, callme). At start
 * it takes into its table the sessions that the token files already there name.
 *
 * java -cp stubs/utsessiond/target/classes auth.utsessiond.utsessiond [-p port] [-t tokenDir]
 */
package auth.utsessiond;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class utsessiond implements Runnable {

  private ServerSocket server;
  private File tokenDir;
  private PrintStream out;
  private String host;
  private static int next = 0;   // session numbers go on across instances in one JVM
  private Hashtable tokens = new Hashtable();     // sid -> token
  private Socket peer = null;
  private Writer peerOut = null;

  public utsessiond( int port, File tokenDir, PrintStream out ) throws IOException {
    this.tokenDir = tokenDir;
    this.out = out;
    load( tokenDir, "" );
    server = new ServerSocket();
    server.setReuseAddress( true );
    server.bind( new java.net.InetSocketAddress( InetAddress.getLoopbackAddress(), port ));
    try {
      host = InetAddress.getLocalHost().getHostName();
    } catch( IOException e ) {
      host = "localhost";
    }
  }

  /**
   * Takes into the table the session that each token file under dir names (the token from the
   * file's path, the session id from its first line), and numbers new sessions after the highest.
   */
  private void load( File dir, String prefix ) {
    File files[] = dir.listFiles();
    for( int i = 0; files != null && i < files.length; i++ ) {
      String token = prefix + files[ i ].getName();
      if( files[ i ].isDirectory() ) {
        load( files[ i ], token + "." );
        continue;
      }
      try {
        BufferedReader in = new BufferedReader( new FileReader( files[ i ] ));
        String sid = in.readLine();
        in.close();
        if( sid == null ) { continue; }
        tokens.put( sid, token );
        next = Math.max( next, Integer.parseInt( sid.substring( sid.lastIndexOf( ':' ) + 1 )));
      } catch( Exception e ) {
        out.println( "token file " + files[ i ] + ": " + e );
      }
    }
  }

  public static void main( String args[] ) throws IOException {
    int port = 7007;
    File dir = new File( "/var/opt/SUNWut/tokens" );
    for( int i = 0; i + 1 < args.length; i += 2 ) {
      if( args[ i ].equals( "-p" )) { port = Integer.parseInt( args[ i + 1 ] ); }
      else if( args[ i ].equals( "-t" )) { dir = new File( args[ i + 1 ] ); }
    }
    utsessiond sm = new utsessiond( port, dir, System.out );
    new Thread( sm, "accept" ).start();
    sm.out.println( "utsessiond on port " + port + ", tokens in " + dir );

    BufferedReader in = new BufferedReader( new InputStreamReader( System.in ));
    String line;
    while(( line = in.readLine()) != null ) {
      if( line.trim().length() > 0 ) { sm.send( line.trim() ); }
    }
  }

  /**
   * Takes callback requests, and serves each connection it makes back.
   */
  public void run() {
    for( ;; ) {
      try {
        Socket s = server.accept();
        BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream(), "8859_1" ));
        String line = in.readLine();
        s.close();
        out.println( "< " + line );
        StringTokenizer st = new StringTokenizer( line == null ? "" : line );
        if( st.countTokens() != 2 || !st.nextToken().equals( "callback" )) { continue; }
        final Socket back = new Socket( s.getInetAddress(), Integer.parseInt( st.nextToken() ));
        synchronized( this ) {
          peer = back;
          peerOut = new BufferedWriter( new OutputStreamWriter( back.getOutputStream(), "8859_1" ));
        }
        new Thread( new Runnable() {
          public void run() { serve( back ); }
        }, "utauthd" ).start();
      } catch( Exception e ) {
        if( server.isClosed() ) { return; }
        out.println( "callback failed: " + e );
      }
    }
  }

  private void serve( Socket s ) {
    try {
      BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream(), "8859_1" ));
      String line;
      while(( line = in.readLine()) != null ) {
        out.println( "< " + line );
        String answer = answer( line );
        synchronized( this ) {
          if( s == peer ) { write( answer ); }
        }
      }
    } catch( IOException e ) {
      out.println( "connection ended: " + e );
    }
  }

  private synchronized String answer( String line ) {
    StringTokenizer st = new StringTokenizer( line );
    String request = st.hasMoreTokens() ? st.nextToken() : "";
    String arg = st.hasMoreTokens() ? st.nextToken() : null;

    if( request.equals( "create" ) && arg != null ) {
      String sid = host + ":" + ( ++next );
      tokens.put( sid, arg );
      try {
        File f = tokenFile( arg );
        f.getParentFile().mkdirs();
        Writer w = new FileWriter( f );
        w.write( sid + "\n" );
        w.close();
      } catch( IOException e ) {
        tokens.remove( sid );
        return "ERR/create " + e;
      }
      return "OK/create " + sid;
    }
    if( arg == null || !tokens.containsKey( arg )) {
      return "ERR/" + request + " unknown session or request";
    }
    if( request.equals( "permit" ) && st.countTokens() >= 2 ) { return "OK/permit"; }
    if( request.equals( "revoke" ) && st.countTokens() >= 1 ) { return "OK/revoke"; }
    if( request.equals( "destroy" )) {
      forget( arg );
      return "OK/destroy";
    }
    return "ERR/" + request + " bad request";
  }

  private File tokenFile( String token ) {
    return new File( tokenDir, token.replace( '.', File.separatorChar ));
  }

  private void forget( String sid ) {
    String token = (String)tokens.remove( sid );
    if( token != null ) { tokenFile( token ).delete(); }
  }

  /**
   * Sends an unsolicited line to utauthd. For "terminated <sid>" the session is forgotten and its
   * token file removed first, as a real end of session does.
   */
  public synchronized void send( String line ) {
    StringTokenizer st = new StringTokenizer( line );
    if( st.countTokens() >= 2 && st.nextToken().equals( "terminated" )) { forget( st.nextToken() ); }
    write( line );
  }

  private void write( String line ) {
    out.println( "> " + line );
    try {
      if( peerOut == null ) { throw new IOException( "utauthd not connected" ); }
      peerOut.write( line + "\n" );
      peerOut.flush();
    } catch( IOException e ) {
      out.println( "cannot send: " + e );
    }
  }

  /**
   * Stops taking callbacks and drops the connection to utauthd.
   */
  public synchronized void stop() throws IOException {
    server.close();
    if( peer != null ) { peer.close(); }
    peer = null;
    peerOut = null;
  }
}
