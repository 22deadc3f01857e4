package auth.utauthd;

import auth.sdk.Log;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;

/** The connection to the device manager, which is told of each permit, revoke and destroy.
* sidTbl keeps the permit line of each session the device manager knows.
*/
public final class DeviceManager extends DaemonManager {
  /**
   * Maps each SessionId to the permit line sent for it. SessionManager reads it to send revokes
   * when its connection ends, and clears it on re-attach.
   */
  static Hashtable sidTbl = new Hashtable();

  private DeviceManager() {
    super("DeviceManager", getDefaultId(),
        Configuration.deviceManagerHost, Configuration.deviceManagerPort);
  }

  public static String getDefaultId() {
    return Configuration.deviceManagerHost + ":" + Configuration.deviceManagerPort;
  }

  /** Connects to the configured device manager and registers it under getDefaultId().
  */
  static void init() {
    DeviceManager dm = new DeviceManager();
    try {
      // On failure the manager is never registered, so getManager(getDefaultId()) stays null and
      // messages to the device manager are skipped.
      dm.setSocket(new Socket(dm.host, dm.port));
      addManager(getDefaultId(), dm);
      Log.notice("DeviceManager connected at " + getDefaultId());
    } catch (IOException e) {
      Log.notice("DeviceManager not available at " + getDefaultId() + ": " + e);
    }
  }

  static boolean existsSid(SessionId sid) {
    return sidTbl.containsKey(sid);
  }

  static void addSidToTbl(SessionId sid, String request) {
    sidTbl.put(sid, request);
  }

  static void rmSidFromTbl(SessionId sid) {
    sidTbl.remove(sid);
  }

  /** Writes one line to the device manager.
  */
  public void sendMsg(String msg) throws IOException {
    // Locking on mout keeps lines from concurrent callers whole. mout is set only once the manager
    // is connected.
    synchronized (mout) {
      mout.write(msg);
      mout.newLine();
      mout.flush();
    }
  }
}
