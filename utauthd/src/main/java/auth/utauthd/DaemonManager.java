package auth.utauthd;

import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.Hashtable;

/** A connection to a peer daemon (session manager, device manager), registered by its
* address host:port.
* @see SessionManager
* @see DeviceManager
*/
public class DaemonManager {
  public static final int SESSION_MANAGER = 1;

  /**
   * Keyed by host:port. getManager locks the map so its check and removal happen as one step;
   * single puts and removes rely on Hashtable's own locking.
   */
  private static Hashtable managers = new Hashtable();

  protected String name;
  protected String addr;
  protected String host;
  protected int port;
  protected Socket socket = null;
  protected BufferedReader min = null;
  protected BufferedWriter mout = null;

  protected DaemonManager(String name, String addr, String host, int port) {
    this.name = name;
    this.addr = addr;
    this.host = host;
    this.port = port;
  }

  public String toString() {
    return name + "(" + addr + ") socket=" + socket;
  }

  public boolean isConnected() {
    return socket != null;
  }

  /** Takes the connection to the peer.
  */
  public synchronized void setSocket(Socket socket) throws IOException {
    // The socket is assigned only after both streams exist, so a failure making either stream
    // leaves the manager unconnected.
    min = new BufferedReader(new InputStreamReader(socket.getInputStream(), "8859_1"));
    mout = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "8859_1"));
    this.socket = socket;
  }

  /** Asks the peer at host:port to connect back to our CallBack port.
  * @return false when the peer cannot be reached
  */
  public boolean initiateCallback() {
    try {
      Socket s = new Socket(host, port);
      Writer w = new OutputStreamWriter(s.getOutputStream(), "8859_1");
      // The peer gets one line naming our callback port and is expected to connect back there.
      // This socket carries nothing else and is closed at once.
      w.write("callback " + Configuration.cbport + "\n");
      w.flush();
      s.close();
      return true;
    } catch (IOException e) {
      Log.notice("DaemonManager.initiateCallback: " + name + " at " + host + ":" + port + ": " + e);
      return false;
    }
  }

  /** The connected manager registered for addr, or null. A manager whose connection has
  * ended is dropped.
  */
  public static DaemonManager getManager(String addr) {
    synchronized (managers) {
      DaemonManager dm = (DaemonManager) managers.get(addr);
      if (dm != null && !dm.isConnected()) {
        managers.remove(addr);
        dm = null;
      }
      return dm;
    }
  }

  public static void addManager(String addr, DaemonManager dm) {
    managers.put(addr, dm);
  }

  /** Drops the manager registered for addr. A session manager is attached again on a
  * thread of its own, which disconnects the sessions it knew.
  */
  public static void wakeup(final String addr, int type) {
    // The entry is removed first so SessionManager.init, through getSessionManager, finds none and
    // builds a new connection instead of reusing the dead one.
    managers.remove(addr);
    if (type == SESSION_MANAGER) {
      new Thread(new Runnable() {
        public void run() {
          SessionManager.init(addr);
        }
      }, "wakeup " + addr).start();
    }
  }
}
