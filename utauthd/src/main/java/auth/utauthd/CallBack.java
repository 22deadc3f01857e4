package auth.utauthd;

import auth.sdk.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/** The listener on Configuration.cbport where a daemon asked by initiateCallback connects
* back. The next connection goes to the manager that waits for it.
*/
public final class CallBack implements Runnable {
  private static ServerSocket server = null;
  private static DaemonManager waiting = null;

  /** Makes dm the manager that the next connection goes to, starting the listener once.
  */
  public static synchronized void setupCallBack(DaemonManager dm) {
    // A later call replaces a manager still waiting; only the latest one gets the next connection.
    waiting = dm;
    if (server != null)
      return;
    try {
      server = new ServerSocket(Configuration.cbport);
    } catch (IOException e) {
      Log.configError("CallBack: cannot listen on port " + Configuration.cbport + ": " + e);
      System.exit(1);
    }
    Thread t = new Thread(new CallBack(), "CallBack");
    t.setDaemon(true);
    t.start();
  }

  public void run() {
    for (;;) {
      Socket s;
      DaemonManager dm;
      try {
        s = server.accept();
      } catch (IOException e) {
        Log.unexpectedError("CallBack.accept: " + e);
        continue;
      }
      // Each setupCallBack arms exactly one connection: the manager is taken and cleared under the
      // class lock, so a second connection before the next call finds none and is closed.
      synchronized (CallBack.class) {
        dm = waiting;
        waiting = null;
      }
      Log.debug("CallBack: connection from " + s + " for " + dm);
      try {
        if (dm == null)
          throw new IOException("no manager is waiting");
        dm.setSocket(s);
      } catch (IOException e) {
        Log.unexpectedError("CallBack: " + e);
        try { s.close(); } catch (IOException e2) { }
      }
    }
  }
}
