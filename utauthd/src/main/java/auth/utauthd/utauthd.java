package auth.utauthd;

import auth.sdk.AccessControl;
import auth.sdk.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;

/** The authentication daemon: reads its configuration, attaches the session and device
* managers, and serves each terminal connection on Configuration.port with a Terminal.
* <pre>utauthd [-c propertiesFileName] [-p port] [-w]</pre>
*/
public final class utauthd {
  static boolean attachInProgress = false;

  public static void main(String args[]) {
    Configuration.options(args);
    // Startup blocks here, polling once a second, until Configuration.waitFlag is cleared from
    // outside the program. An interrupt only ends one sleep early.
    while (Configuration.waitFlag) {
      Log.notice("utauthd: waiting for a debugger to clear Configuration.waitFlag");
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) { }
    }
    // Modules load before any manager starts, so a bad module name exits with status 1 before the
    // port is opened.
    loadModules();
    Crypto.init();
    DeviceManager.init();
    SessionManager.init(Configuration.sessionHost + ":" + Configuration.sessionPort);

    ServerSocket server = null;
    try {
      server = new ServerSocket(Configuration.port);
    } catch (IOException e) {
      Log.configError("utauthd: cannot listen on port " + Configuration.port + ": " + e);
      System.exit(1);
    }
    Log.notice("utauthd: listening on port " + Configuration.port);
    for (;;) {
      try {
        // A failed accept is logged and the loop carries on. Each connection gets its own thread,
        // named after the peer's address and port.
        Socket s = server.accept();
        new Thread(new Terminal(s), "Terminal " + s.getInetAddress().getHostAddress()
            + ":" + s.getPort()).start();
      } catch (IOException e) {
        Log.unexpectedError("utauthd: accept: " + e);
      }
    }
  }

  /** Loads the policy modules' classes from moduleDir, each module's constructor kept
  * in its entry of Configuration.modules.
  */
  private static void loadModules() {
    try {
      // The parent is this class's loader, so classes the daemon already sees are found there
      // before Configuration.root is searched.
      ClassLoader loader = new URLClassLoader(new URL[] {Configuration.root.toURI().toURL()},
          utauthd.class.getClassLoader());
      for (int i = 0; i < Configuration.modules.size(); i++) {
        Hashtable mod = (Hashtable) Configuration.modules.elementAt(i);
        Class c = loader.loadClass((String) mod.get("name"));
        // Each module class needs a public (AccessControl, String) constructor. If it is missing,
        // getConstructor throws and the daemon exits with status 1.
        mod.put("constructor", c.getConstructor(new Class[] {AccessControl.class, String.class}));
      }
    } catch (Exception e) {
      Log.configError("utauthd: cannot load policy module: " + e);
      System.exit(1);
    }
  }
}
