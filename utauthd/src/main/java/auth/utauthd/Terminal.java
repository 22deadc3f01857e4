/*
 * Serves one terminal connection on its own thread. run reads lines, Protocol.parse turns each
 * into a table whose _command entry names the message, and dispatch routes it while the terminal's
 * Mutex is held. Until an AuthRecord is live, only an insert, or smart card words that end in one,
 * is acted on; insert builds the record and offers it to each configured policy module in turn,
 * denying the terminal when none accepts. Once the record is live, every message goes to it. When
 * the stream ends or fails, the record is destroyed under the lock, the socket closed and the cid
 * entry in Configuration.terminals dropped if it still points here.
 */
package auth.utauthd;

import auth.admin.Admin;
import auth.admin.UTDtuGroup;
import auth.protocol.AuthWriter;
import auth.protocol.Protocol;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/** One terminal connection. It reads the terminal's lines, turns an insert into an AuthRecord
* offered to the policy modules, and hands the record the terminal's later messages, holding
* the terminal's lock. As the first line of a connection, "status" and "syncTerminalGroups"
* are admin requests, answered before the connection closes.
*/
public final class Terminal implements Runnable {
  private Socket socket;
  private AuthWriter writer;
  /**
   * Held by each dispatch and by the final destroy, and passed to the AuthRecord at insert so the
   * record works under the same lock.
   */
  private Mutex mutex = new Mutex();
  /**
   * When false, run drops each message after the first without dispatching it; the first is still
   * checked as an admin request.
   */
  private boolean enabled = true;
  private boolean actionPending = false;
  /**
   * Set by close; write refuses to send once it is true, so nothing goes out on a closed socket.
   */
  private boolean closed = false;
  /**
   * A copy of the latest insert's fields, so the currentMod that insert adds to the parsed table
   * does not reach it; the getters below read model, sn, tokenSet and others from here. Empty
   * until an insert arrives.
   */
  private Hashtable storedParams = new Hashtable();
  /**
   * Taken from the first insert that carries a cid and never changed after; it is this terminal's
   * key in Configuration.terminals.
   */
  private String cid = null;
  /**
   * Null before any insert; it counts as live only while not terminated.
   */
  private AuthRecord record = null;
  /**
   * Made on the first message that needs smart card words and kept for the connection, so its
   * progress carries from one message to the next.
   */
  private SmartCardID smartCard = null;
  /**
   * Counts parsed messages, blank and unparsable lines excluded; the count decides which message
   * may be an admin request and is reported by getTerminalStats.
   */
  private int received = 0;
  private int sent = 0;

  public Terminal(Socket socket) throws IOException {
    this.socket = socket;
    writer = new AuthWriter(socket.getOutputStream());
  }

  public void run() {
    String line;
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(
          socket.getInputStream(), "8859_1"));
      // An IOException also leaves the loop and reaches the same cleanup as end of stream.
      while ((line = in.readLine()) != null) {
        if (line.trim().length() == 0)
          continue;
        Hashtable params = Protocol.parse(line);
        // A line Protocol.parse cannot read is skipped without any reply.
        if (params == null)
          continue;
        // Removing the command leaves params holding only the message's fields, which is what
        // dispatch and the record receive.
        String command = (String) params.remove("_command");
        // Only the first parsed message can be an admin request; a status sent later goes to
        // dispatch like any other message. An answered admin request ends the loop and with it the
        // connection.
        if (++received == 1 && adminRequest(command, params))
          break;
        if (!enabled) {
          Log.debug("Terminal: disabled, dropped " + command);
          continue;
        }
        // Holding the lock means dispatch never runs while another thread holds this terminal's
        // Mutex.
        lock();
        try {
          dispatch(command, params);
        } finally {
          unlock();
        }
      }
    } catch (IOException e) {
      Log.debug("Terminal " + getAuthIPAandPortString() + ": " + e);
    } finally {
      // The cleanup takes the lock too, so destroy cannot run in the middle of work another holder
      // is doing on the record.
      lock();
      try {
        if (record != null && !record.isTerminated())
          record.destroy();
      } finally {
        unlock();
      }
      close();
      synchronized (Configuration.terminals) {
        // Removed only if the entry is still this Terminal: a newer connection with the same cid
        // may already have replaced it and must stay registered.
        if (cid != null && Configuration.terminals.get(cid) == this)
          Configuration.terminals.remove(cid);
      }
    }
  }

  /**
   * Returns true only for status and syncTerminalGroups, after answering; any other command
   * returns false and goes on to dispatch.
   */
  private boolean adminRequest(String command, Hashtable params) throws IOException {
    if (command.equals("status")) {
      // The status answer bypasses AuthWriter and must be flushed here, because the connection is
      // closed right after.
      Writer w = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "8859_1"));
      AuthRecord.status(w, (String) params.get("filter"));
      w.flush();
      return true;
    }
    if (command.equals("syncTerminalGroups")) {
      Hashtable ctGrp = new Hashtable();
      Hashtable ctDtuGrp = new Hashtable();
      Admin admin = Admin.getAdmin();
      // Walks a snapshot of the registered cids, so terminals that connect or leave meanwhile do
      // not change the walk.
      Enumeration e = ((Hashtable) Configuration.terminals.clone()).keys();
      // Without an Admin nothing is collected and syncTerminalGroups gets two empty tables.
      while (admin != null && e.hasMoreElements()) {
        String tcid = (String) e.nextElement();
        UTDtuGroup groups[] = admin.getDtuGrpByDtuCID(tcid, "MULTIHEAD");
        // Only the first MULTIHEAD group found for a cid is used; a cid with none is left out of
        // both tables.
        if (groups != null) {
          ctGrp.put(tcid, groups[0].getDtuGroupID());
          ctDtuGrp.put(tcid, groups[0]);
        }
      }
      AuthRecord.syncTerminalGroups(ctGrp, ctDtuGrp);
      write("OK/syncTerminalGroups", null);
      return true;
    }
    return false;
  }

  private void dispatch(String command, Hashtable params) {
    boolean live = record != null && !record.isTerminated();

    if (!live && command.equals("infoReq") && "insert".equals(params.get("event"))) {
      storedParams = new Hashtable(params);
      // The first cid seen is registered, replacing any earlier Terminal under that cid; a later
      // insert with another cid leaves the first in place.
      if (cid == null && (cid = (String) params.get("cid")) != null)
        Configuration.terminals.put(cid, this);
      String type = (String) params.get("type");
      // The type is lowercased before the lookup; a type not among the terminal tokens goes
      // through the smart card words first, while a missing or known type is inserted at once.
      if (type != null && !Configuration.terminalTokens.contains(type.toLowerCase()))
        identify(command, params);
      else
        insert(params);
    } else if (!live && command.equals("infoSmartCard")) {
      identify(command, params);
    } else if (!live) {
      Log.clientError("Terminal " + getAuthIPAandPortString() + ": no token for " + command);
    } else if (command.equals("connRsp")) {
      // The record's Crypto reads the response before the record is given the terminal's UDP port.
      record.getCrypto().processConnRsp(params);
      record.connRsp((String) params.get("port"));
    } else if (command.equals("controlRsp")) {
      record.controlRsp(params);
    } else {
      record.message(command, params);
    }
  }

  /** Runs the smart card words; once they name the token, it is inserted.
  */
  private void identify(String command, Hashtable params) {
    // Made with the cid known at that moment.
    if (smartCard == null)
      smartCard = new SmartCardID(this, Configuration.scConfigData,
          Configuration.terminalTokens, cid);
    try {
      if (smartCard.process(command, params))
        insert(params);
    } catch (SmartCardIDException e) {
      // The terminal is denied but the connection stays open, so a later insert can try again.
      Log.clientError("Terminal " + cid + ": " + e.getMessage());
      deny();
    }
  }

  /** Makes the record for the token and offers it to the policy modules in order.
  */
  private void insert(Hashtable params) {
    try {
      // If this throws, record keeps its old, non-live value.
      record = new AuthRecord(this, cid, (String) params.get("firmware"),
          getClientRandom(), getIPAddressString(), mutex, new Crypto());
    } catch (Exception e) {
      Log.unexpectedError("Terminal " + cid + ": cannot create AuthRecord: " + e);
      deny();
      return;
    }
    // The raw token, e.g. type=pseudo id=0800aa000101 gives pseudo.0800aa000101.
    record.insertToken = params.get("type") + "." + params.get("id");
    record.setTokenState(true);

    // Modules are tried in configuration order, each with a new client; the first whose connReq
    // returns true keeps the record, and currentMod tells it its index.
    for (int i = 0; i < Configuration.modules.size(); i++) {
      Hashtable mod = (Hashtable) Configuration.modules.elementAt(i);
      try {
        AuthenticationClient client = (AuthenticationClient) ((Constructor) mod.get("constructor"))
            .newInstance(new Object[] {record, mod.get("param")});
        record.setClient(client);
        params.put("currentMod", new Integer(i));
        if (record.connReq(params))
          return;
      } catch (Exception e) {
        // A module that throws is logged and the next one is tried.
        Log.unexpectedError("Terminal " + cid + ": module " + mod.get("name") + ": " + e);
      }
    }
    // No module accepted: the terminal is denied and the record destroyed.
    deny();
    record.destroy();
  }

  private void deny() {
    Hashtable params = new Hashtable();
    params.put("access", "denied");
    // Sends discInf access=denied without closing the connection.
    write("discInf", params);
  }

  public void lock() {
    mutex.lock();
  }

  public void unlock() {
    mutex.unlock();
  }

  public void enable() {
    enabled = true;
  }

  public void disable() {
    enabled = false;
  }

  public boolean isActionPending() {
    return actionPending;
  }

  public void setActionPending(boolean pending) {
    actionPending = pending;
  }

  public synchronized void close() {
    closed = true;
    try {
      socket.close();
    } catch (IOException e) { }
  }

  /** Sends one message to the terminal; false once the connection is closed or on failure.
  */
  public synchronized boolean write(String command, Hashtable params) {
    // The closed check and the counter run under this object's lock, which close also takes, so no
    // write starts after close has returned.
    if (closed || !writer.write(command, params))
      return false;
    sent++;
    return true;
  }

  public String getAuthIPAandPortString() {
    return getIPAddressString() + ":" + socket.getPort();
  }

  public String getIPAddressString() {
    return socket.getInetAddress().getHostAddress();
  }

  public InetAddress renderIpa() {
    return socket.getInetAddress();
  }

  public int renderPort() {
    return socket.getPort();
  }

  public String getRealIPString() {
    String ip = (String) storedParams.get("realIP");
    // realIP from the insert wins over the socket's address.
    return ip != null ? ip : getIPAddressString();
  }

  public String getModel() {
    return (String) storedParams.get("model");
  }

  public String getSerialNumber() {
    return (String) storedParams.get("sn");
  }

  public String getTokenSet() {
    String tokenSet = (String) storedParams.get("tokenSet");
    // Empty rather than null when the insert had no tokenSet.
    return tokenSet != null ? tokenSet : "";
  }

  public String getResolution() {
    return (String) storedParams.get("resolution");
  }

  public String getUseReal() {
    return (String) storedParams.get("useReal");
  }

  public String getClientRandom() {
    return (String) storedParams.get("clientRand");
  }

  public int getMTU() {
    try {
      // Integer.parseInt throws NumberFormatException on null too, so a missing or non-numeric mtu
      // gives 0.
      return Integer.parseInt((String) storedParams.get("mtu"));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public String getFirstString() {
    return (String) storedParams.get("firstServer");
  }

  public Hashtable getStoredParams() {
    return storedParams;
  }

  public String getTerminalStats() {
    return "messagesReceived=" + received + Configuration.lineSeparator
        + "messagesSent=" + sent;
  }
}
