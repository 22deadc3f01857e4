/*
 * Keeps a line-based text connection to the session daemon at a host:port, sending requests and
 * pairing each plain reply with the oldest pending request. A caller's request() adds a pending
 * Hashtable to fifo and writes the line, then confirmation() blocks on that Hashtable. The reader
 * thread started by setSocket runs run(), which fills in the reply and wakes the caller.
 * Unsolicited "terminated", "empty" and "callme" lines become jobs on one static JobQueue, whose
 * taskEvent locks the record's terminal around a reflective call. Successful permit, revoke and
 * destroy replies are mirrored into DeviceManager's sid table and forwarded to the device manager.
 */
package auth.utauthd;

import auth.protocol.Protocol;
import auth.sdk.JobQueue;
import auth.sdk.JobQueueEntry;
import auth.sdk.Log;
import auth.sdk.TaskListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/** SessionManager is an instance of DaemonManager handling socket communication 
* protocol with a counterpart session manager in utsessiond.
* @see DaemonManager
* @see CallBack
* @see DeviceManager
*/

public final class SessionManager extends DaemonManager implements Runnable, TaskListener{
  /**
   * Pending request Hashtables in the order their lines were written; run() always takes index 0
   * for each plain reply, so the daemon must answer in the same order.
   */
  private Vector fifo = new Vector();

  /**
   * Set only by cleanup(), so that callers blocked in confirmation() return an empty string
   * instead of waiting for a reply that will not come.
   */
  private boolean exitFlag = false;

  // the following is required for multiple instances of SessionManagers
  private static int smcount = 0;    

  // use static Method objects in AuthRecord class
  private static Method m_terminate = null;
  /**
   * Handle for AuthRecord.send(String, Hashtable), used by callme jobs; resolved once in the
   * static block below.
   */
  private static Method m_send = null;
  /**
   * Shared by every instance: terminate() and callme() each submit to it with a fresh
   * SessionManager(null) as listener, so taskEvent runs on that throwaway instance.
   */
  private static JobQueue jobQueue = null;
  private static String devMgrId = DeviceManager.getDefaultId();
  private AuthRecord authRecord = null;
  //
  // synchronize some operations
  private static Object monitor = new Object();

  static {
    // Method handles are resolved once at class load; if either is missing the process exits,
    // since neither terminate nor callme jobs could run.
    Log.debug("Initializing Terminator");
    try {
      jobQueue = new JobQueue("Terminator");
      m_terminate = AuthRecord.class.getMethod(
	  "terminate", new Class[]{Integer.TYPE, Boolean.TYPE});
      m_send = AuthRecord.class.getMethod(
	  "send", new Class[]{String.class, Hashtable.class});
    } catch (NoSuchMethodException e) {
      Log.configError("Cannot get AuthRecord.terminate method" + e);
      System.exit(1);
    }
    Log.debug("Terminator Initialized");
  }
  
  public String toString(){
    return super.toString() + " { fifo=" + fifo + "}";
  }

  /**
   * Runs one queued job: the record's terminal is locked before the reflective call so the job
   * cannot interleave with other terminal-locked work such as init's forced disconnect. With no
   * terminal the job is skipped and done is never set. Result, exception and done are written
   * while holding the job's monitor.
   */
  public void taskEvent(Object obj){
    JobQueueEntry job = (JobQueueEntry) obj;
    Log.debug("SessionManger.taskEvent:: locking terminal");
    Terminal terminal = ((AuthRecord)job.param).getTerminal();
    if(terminal == null)
      return;
    terminal.lock();
    synchronized(job) {
      try {
	// The lock is released in finally, so a failing method still leaves the terminal unlocked.
	job.result = job.method.invoke(job.param, job.args);
      } catch (IllegalAccessException e) { 
	Log.unexpectedError("Sessionmanager:taskEvent " + 
	    job.method + " " + job.args + " " + e);
	System.exit(1);
      } catch (InvocationTargetException e) { 
	Log.unexpectedError("Sessionmanager:taskEvent: " + 
	    job.method + " " + job.args + " " + e);
	// The invoked method itself threw; the cause is kept on the job and the daemon continues,
	// unlike access or class-loading errors, which exit.
	job.exception = e;
      } catch (NoClassDefFoundError e) {
	Log.unexpectedError("Sessionmanager:taskEvent: " + 
	    job.method + " " + job.args + " " + e);
	System.exit(1);
      } catch (Exception e) { 
	job.exception = e;
	// Asynchronous jobs have no waiter to read job.exception, so the error is logged here instead;
	// both submitters in this class pass sync=false.
	if (!job.sync)
	  Log.unexpectedError("Sessionmanager:taskEvent: " + e);
      } finally {
	Log.debug("SessionManger.taskEvent:: releasing terminal");
	terminal.unlock();
      }
      job.done = true;
    }
  }

  /**
   * Clears the attach flag, then gets or creates the manager; if that fails, it returns with the
   * sid table untouched. Otherwise it force-disconnects every session listed in
   * DeviceManager.sidTbl whose record still exists, and then empties the table.
   */
  public static void init(String addr) {
    Terminal terminal;

    Enumeration e;
    AuthRecord record;

    utauthd.attachInProgress = false;

    /* may initiate callback */
    if (getSessionManager(addr) == null)
      return;
    /* disconnect all sessions */
    for (e = DeviceManager.sidTbl.keys() ; e.hasMoreElements() ;) 
      if ((record = AuthRecord.getBySid((SessionId) e.nextElement())) != null) {
	terminal = record.getTerminal();
	if(terminal != null) {
	  terminal.lock();
	  try {
	    // Unlock sits in finally so an exception from disconnect does not leave the terminal
	    // locked for later jobs.
	    record.disconnect("Force disconnect", true);
	  } finally {
	    terminal.unlock();
	  }
	}
      }
    DeviceManager.sidTbl.clear();
  }

  /** use thread :: terminate
  @see AuthRecord
  */
  private static void terminate(AuthRecord record, int cause, boolean terminated)
  {
    try {
      // The terminate call is only queued here and runs later on the job queue's thread; a failure
      // to submit is logged and the record is left as it was.
      jobQueue.submit(new SessionManager(null), 
	    	      record, m_terminate, 
		      new Object[]{new Integer(cause), new Boolean(terminated)}, 
                      false);
    } catch( Exception e ) {
      Log.unexpectedError("SessionManager.terminate: " + e );
    }
  }

  /** Retrieves a SessionManager associated with the address <tt>addr</tt>.
  * If an instance does not exist, one will be created.
  * @param addr host:port
  */

  public static SessionManager getSessionManager(String addr) {
    Log.debug("Getting session manager ..");

    // Finds a manager already registered for addr by an earlier successful handshake.
    SessionManager sm = (SessionManager) getManager(addr);
    if (sm == null) {      // if null, create one
      // The creation process requires the following steps:
      // (1) instantiate a DaemonManager, 
      // (2) register CallBack handler by setupCallBack() 
      // (3) initiateCallback on the remote side
      // (4) addManager() to the newly created manager
      //
      try {
        // A constructor failure makes this method return null.
        sm = new SessionManager(addr);
      } catch (Exception e) { 
	return null; 
      }

      // The check-and-set of attachInProgress is serialized on monitor, so only one handshake runs
      // at a time; a concurrent caller gets null at once instead of waiting, and its new instance
      // is dropped.
      synchronized(monitor) {
	if(utauthd.attachInProgress == true) { /* somebody got it */
	  return null;
	}
	else {
	  utauthd.attachInProgress = true;
	}
      }

      synchronized(sm) {
        Log.notice("SessionManager.getSessionManager: Initiate callback to utsessiond at " + addr);
	CallBack.setupCallBack(sm);
	// When the callback cannot be initiated, the flag is cleared so a later call can try again,
	// and null is returned.
	if (sm.initiateCallback()) {
	  /* wait for the connection to be established */
	  while (!sm.isConnected()) {
	    try {
	      Log.debug("SessionManager.getSessionManager: wait 5 mins"); 
	      // wait releases sm's monitor, letting the synchronized setSocket run and call notifyAll;
	      // 300000 ms is five minutes. The loop only ends once connected, so it waits through
	      // repeated timeouts.
	      sm.wait(300000L);
	    } catch (InterruptedException e) {
	      Log.unexpectedError("SessionManager.getSessionManager: " + e);
	    }
	    if (sm.isConnected()) {
	      Log.debug("SessionManager.getSessionManager: socket connected : "
			 + sm.socket);
	      // The manager is registered only after its socket is up, so later lookups never find a
	      // half-built instance.
	      DaemonManager.addManager(addr, sm);
	      utauthd.attachInProgress = false;
              break;
	    } else {
	      Log.notice("SessionManager connection Not established yet..Continuing to wait for this connection");
	    }
	  }
	} else {
          Log.debug("SessionManager: Session Mgr connection failed");
	  utauthd.attachInProgress = false;
	  return null;
	}
      }
    }
    // A registered manager may have lost its socket through cleanup(); callers then get null
    // rather than a dead connection.
    if (!sm.isConnected())
      return null;
    return sm;
  }

  private SessionManager(String addr) {
    super("SessionManager",addr, 
	Configuration.sessionHost, Configuration.sessionPort);
  }

  /**
   * A session id already stored in the user's token file takes priority. Otherwise it sends
   * "create <userId>" and blocks for the reply; for a reply "OK/create abc" the second token "abc"
   * becomes the SessionId. Any send, reply or parse failure gives null.
   */
  public SessionId sessionFactory(String userId)
  {
    String request, line;
    StringTokenizer st;
    SessionId sessionId=null;

    if ((sessionId = readActiveSessionId(userId)) != null)
      return sessionId;
    request = "create " + userId;
    Log.debug("SessionManager.sessionFactory: sending: " + '"' + request + '"');
    try { 
      // request() throws IOException when there is no writer, which is caught below.
      line = confirmation(request(null, request));
    } catch (Exception e) {
      Log.unexpectedError("SessionManager.sessionFactory: Cannot send create: " + e);
      return null;
    }
    if (!line.startsWith("OK/create")) {
      Log.unexpectedError("SessionManager.sessionFactory: unable to create new session: \""+
	line+'"'); 
      return null;
    }
    st = new StringTokenizer(line, " ");
    st.nextToken();          // OK/create
    line = st.nextToken();   // sessionId
    try {
      sessionId = new SessionId(line);
    } catch (Exception e) {
      Log.unexpectedError("SessionManager.sessionFactory:invalid SID from utsessiond: " 
	+ e);
      return null;
    }
    Log.debug("SessionManager.sessionFactory: CORONA_SESSION="+sessionId);
    return sessionId;
  }

  /**
   * Maps the user id to a file under tokenDir with each dot turned into a path separator, e.g.
   * "a.b" becomes tokenDir/a/b on a '/' platform. The first line, read as ISO-8859-1, is parsed as
   * the id. Any exception yields null after closing the reader.
   */
  public static SessionId readActiveSessionId(String userId) {
    BufferedReader in=null;
    File file;
    SessionId sessionId=null;
    try {
      file =  new File(Configuration.tokenDir + File.separator + 
		        userId.replace('.', File.separatorChar));
      if (file.exists()) {
	in = new BufferedReader(new InputStreamReader(
                 new FileInputStream(file), "8859_1"));
	sessionId = new SessionId(in.readLine()); 
	in.close(); 
        in = null;
      }
    } catch (Exception e) {
      if(in != null) { 
        try { in.close(); in = null; } catch(Exception e1) { } 
      }
    }
    Log.debug("readActiveSessionId " + userId + " " + sessionId);
    return sessionId;
  }

  /** Sends request to the utsessiond session manager.
  * @return the Hashtable tracking the pending transaction.
  */

  private Hashtable request(SessionId sid, String request) throws IOException {
    // Keys: optional "sid", "message", "thread", and "done"; run() later adds "result".
    Hashtable ho = new Hashtable(2);
    // mout is null before setSocket succeeds and after cleanup().
    if (mout == null) {
      throw new IOException("Session Manager connection not available..");
    }
    if (sid != null) 
      ho.put("sid", sid); 
    ho.put("message", request);
    ho.put("thread", Thread.currentThread());
    ho.put("done", new Boolean(false));
    // Queueing and writing under mout's lock keep fifo order the same as wire order when several
    // threads send at once; otherwise two callers could queue in one order and write in the other,
    // and each would get the other's reply.
    synchronized(mout) {
      fifo.addElement(ho);
      Log.debug("SessionManager.request: " + '"' + request + '"');
      mout.write(request); mout.newLine(); mout.flush();
    }
    return ho;
  }

  /** Checks the status key of the outgoing request Hashtable for completion.
  * If not yet finished, then wait for the completion.
  */

  private String confirmation(Hashtable ho) {
    // Waits on the Hashtable that run() notifies after storing "result". The loop re-checks done
    // after each wakeup. After cleanup() it returns "", which fails every "OK/..." prefix test in
    // the callers, so they report failure.
    synchronized (ho) {
      while (!((Boolean) ho.get("done")).booleanValue()) {
	try {
	  ho.wait();
	} catch (InterruptedException e) {
	  Log.unexpectedError("SessionManager.confirmation: " + e);
	}
	if (exitFlag) {
	  Log.unexpectedError("SessionManager.confirmation: Exiting...");
	  return "";
	}
      }
      String line = (String) ho.get("result");
      Log.debug("SessionManager.confirmation: " + '"' + line + '"');
      return line;
    }
  }

  /**
   * Expects "<word> <sid> [cause]"; a missing cause token means 0. An active record is handed to
   * terminate() only when Configuration.terminateEnable is set.
   */
  private void empty(String line, boolean terminated) {
    SessionId sid;
    String sidstr;
    int cause;
    StringTokenizer st = new StringTokenizer(line, " ");
    st.nextToken();   // "empty" OR "terminated"
    sidstr = st.nextToken(); // sessionId
    try {
      cause = Integer.parseInt(st.nextToken());
    } catch (NoSuchElementException e) {
      cause = 0;
    }
    if (sidstr != null) {
      try {
	sid = new SessionId(sidstr);
      } catch (Exception e) {
        Log.unexpectedError("SessionManager " + (terminated ? "terminate": "empty")
	    + "(\"" + line + "\"): invalid SessionId");
        return; 
      }
      // is there an active record?
      AuthRecord record = AuthRecord.getBySid(sid);
      if (record == null)
	Log.notice((terminated ? "TERMINATE" : "EMPTY") + ": inactive session");
      // if it is active, forcefully close the connection
      else {
	Log.notice((terminated ? "TERMINATE" : "EMPTY") + ": ACTIVE session");
	// The terminated flag passes through to AuthRecord.terminate, so "terminated" and "empty"
	// lines differ only in that flag.
	if (Configuration.terminateEnable)
	  terminate(record, cause, terminated);
	else
	  Log.notice((terminated ? "TERMINATE" : "EMPTY") + ": empty session cleanup is disabled");
      }
    } else
      Log.unexpectedError("SessionManager.empty: bad argument: " + '"'+line+'"');
  }

  /** Sends the remote SessionId the extra message(s) in the line.
  */

  private void callme(String line) {
    // Forwards the line's extra protocol entries to the active record for the given sid, via the
    // job queue, as AuthRecord.send("callme", entries).
    SessionId sid;
    String sidstr;
    StringTokenizer st = new StringTokenizer(line, " ");
    st.nextToken();   // "callme"
    sidstr = st.nextToken(); // sessionId
    // The parsed table holds the command and the sid token as well as the extras; both are removed
    // so that only the extra entries are sent.
    Hashtable cmds = Protocol.parse(line);
    cmds.remove("_command");
    if (sidstr != null) {
      cmds.remove(sidstr);
      try {
	sid = new SessionId(sidstr);
      } catch (Exception e) {
        Log.unexpectedError("SessionManager.callme invalid SessionId: " + line);
        return;
      }
    } else {
      Log.unexpectedError("SessionManager.callme: bad argument: " + line);
      return;
    }
    AuthRecord record = AuthRecord.getBySid(sid);
    if (record == null) {
      Log.notice("callme: inactive session " + line);
      return;
    }
    try {
      // The table is copied before queueing, so the job gets its own Hashtable.
      jobQueue.submit(new SessionManager(null), 
      		      record, m_send, 
		      new Object[]{"callme", new Hashtable(cmds)}, 
                      false);
    }
    catch( Exception e ) {
      Log.unexpectedError("SessionManager.callme: " + e );
    }
  }

  /** Checks if <tt>userId</tt> can be offered service for
  * the terminal device at <tt>loc</tt>.
  * @param sid session id
  * @param userId user login ID
  * @param loc login location
  * @param extra optional ACL specification
  */

  public boolean permit(SessionId sid, String userId, String loc, String extra) {
    String stem_request, request, line;
    Hashtable req;
    // The stem is "permit <sid> <userId> <loc>"; extra is appended with no separator, so a
    // non-empty extra needs its own leading space, and an empty extra sends the stem alone.
    stem_request = "permit " + sid.getId() + " " + userId + " " + loc;
    Log.debug("SessionManager.permit: request \"" + stem_request + "\"");
    request = stem_request + extra;
    Log.debug("SessionManager.permit: request \"" + request + "\"");
    try {
      req = request(sid, request);
    } catch (IOException e) {
      Log.unexpectedError("SessionManager.permit: " + e);
      return false;
    }
    line = confirmation(req);
    // Only the stem is recorded for the device manager. sendRevokeAllToDevMgr later turns a stored
    // "permit S U L" into "revoke S U".
    if (line.startsWith("OK/permit")) {
      /* send stem_request without extra to Device Mgr
	(must send successful permit info to Device Mgr) */
      sendMsgToDeviceManager(sid, stem_request, true);
      return true;
    } else {
      Log.unexpectedError("SessionManager.permit: line=\""+ line + "\"");
      return false;
    }
  }

  public boolean revoke(SessionId sid, String service) {
    String line, request;
    Hashtable req;
    // Sends "revoke <sid> <service>"; on OK the sid leaves the device table and the same text is
    // forwarded.
    request = "revoke " + sid.getId() + " " + service;
    Log.debug("revoke request: " + request);
    try {
      req = request(sid, request);
    } catch (Exception e) {
      Log.unexpectedError("revoke error: " + e);
      return false;
    }
    line = confirmation(req);
    if (line.startsWith("OK/revoke")) {
      sendMsgToDeviceManager(sid, request, false);
      return true;
    }
    else
      return false;
  }

  /** Destroys the session with the SessionId = sid.
  */

  public boolean destroySession(SessionId sid) {
    String line, request;
    Hashtable req;

    // The Throwable is never thrown; it only captures the caller's stack so it can be written to
    // the debug log.
    Throwable caller = new Throwable("SessionManager.destroySession: ");
    caller.fillInStackTrace();

    ByteArrayOutputStream bao = new ByteArrayOutputStream();
    PrintWriter pw = new PrintWriter(bao);
    caller.printStackTrace(pw);
    pw.flush();
    Log.debug(bao.toString());

    // On OK the sid is removed from the device table and "destroy <sid>" is forwarded to the
    // device manager.
    request = "destroy " + sid.getId();
    try {
      req = request(sid, request);
    } catch (Exception e) {
      Log.unexpectedError("sm destroy error: " + e);
      return false;
    }
    line = confirmation(req);
    if (line.startsWith("OK/destroy")) {
      sendMsgToDeviceManager(sid, request, false);
      return true;
    }
    else
      return false;
  }
 
  /**
   * Synchronized on this, the same monitor getSessionManager waits on, so the notifyAll at the end
   * wakes that waiter. Streams use ISO-8859-1 to match the daemon's text protocol.
   */
  public synchronized void setSocket(Socket socket) {
    this.socket = socket;

    try {
       // With this timeout, an idle read throws SocketTimeoutException, which is not a
       // SocketException, so run() handles it in its general catch and drops the connection.
       this.socket.setSoTimeout(Configuration.smtimeout);
       } catch (SocketException e) {
        Log.unexpectedError("Cannot set socket timeout: " + e);
       }
       try {
	min = new BufferedReader(new InputStreamReader(
	                         this.socket.getInputStream(), "8859_1"));
	} catch (IOException e) {
	  // If the reader cannot be built, the socket is closed and nulled so no writer is created for
	  // it.
	  Log.unexpectedError("Cannot derive BufferedReader: " + e);
	  min = null;
	  try { this.socket.close(); } catch (IOException e2) { }
	  this.socket = null;
	}
	try {
	  if (this.socket != null) {
	    mout = new BufferedWriter(new OutputStreamWriter(
	           this.socket.getOutputStream(), "8859_1"));
	  }
	} catch (IOException e) {
	  Log.unexpectedError("Cannot derive BufferedOutputStream: " + e);
	  min = null;
	  try { this.socket.close(); } catch (IOException e2) { }
	}

       // allow multiple threads to be spawned
       new Thread(this, "SessionManager"+(smcount++)).start();
       Log.debug("SessionManager.setSocket ready: " + socket);
       // Wakes getSessionManager, which then checks isConnected() itself.
       this.notifyAll();
  }

  /**
   * Sends request to the corresponding DeviceManager and keeps the
   * DeviceManager sid table up to date.
   */
   private void sendMsgToDeviceManager (SessionId sid, String request, 
                                        boolean forAdd) {
      // For an add, a sid already in the table is neither re-recorded nor re-sent, so a second
      // successful permit for the same sid is not forwarded. Removals always update the table. The
      // table changes even when no device manager is registered; a failed send is only logged.
      DeviceManager devMgr =
        (DeviceManager) DaemonManager.getManager(devMgrId);

      if (forAdd) {
	 if (DeviceManager.existsSid (sid))         // exists in the table
           return;                                  // just return
	 DeviceManager.addSidToTbl (sid, request);  // doesn't exist in table 
      }
      else { // must be a revoke or destroy request from session manager
	 DeviceManager.rmSidFromTbl (sid);          // remove from table
      }

      if (devMgr != null) {
         try {
	   devMgr.sendMsg(request);
	 } catch (Exception e) {
	   Log.debug("SM.sendMsgToDeviceManager(): devMgr request failed: e = "+e);
         }
      }
   }
 
  /** Reads responses from the session manager connection and dispatches them.
  */

  public void run() {
    String line;
    Hashtable ho;

    // Each line is either an unsolicited event or the reply to the oldest pending request; the
    // loop ends only when the connection fails or closes.
    for (;;) {
      // read responses from utsessiond
      try {
        line = min.readLine();
	Log.debug("SessionManager.run(): readLine() = " + line);
      } catch (SocketException e) {
        Log.unexpectedError("SessionManager.run: " + e);
        cleanup();
	DaemonManager.wakeup(Configuration.sessionHost+":"+
	  Configuration.sessionPort, SESSION_MANAGER);
        return;
      } catch (Exception e) {
        Log.unexpectedError("SessionManager.run: " + e); 
	cleanup(); 
	return;
      }
      // A null line means the daemon closed the stream: pending callers are released, and the
      // device manager is told to revoke every recorded permit.
      if (line == null) {
	Log.unexpectedError("SessionManager.run: readLine returns null");
	cleanup();   

	// when lose connection, must tell DeviceManager to revoke all
	// clients
	sendRevokeAllToDevMgr();
        
	return;
      }
      Log.debug("SessionManager.run: <" + line + ">");
      // Event lines are recognised by prefix; any other line is taken as a reply.
      if (line.startsWith("terminated"))
	empty(line, true);
      else if (line.startsWith("empty"))
	empty(line, false);
      else if (line.startsWith("callme"))
	callme(line);
      else {
	try {
	  // Replies are matched by position only; an unmatched reply stops the process.
	  ho = (Hashtable) fifo.elementAt(0);    // ASSUME IN-ORDER !!!
	  fifo.removeElementAt(0);
	} catch (ArrayIndexOutOfBoundsException e) {
          Log.unexpectedError("SessionManager.run: No job to match with \"" +
			      line  +"\" " +e);
	  System.exit(1);
	  continue;
	}
	// result is stored before done, both under ho's lock, so confirmation never sees done without
	// a result.
	synchronized (ho) {
	  ho.put("result", line);
	  ho.put("done", new Boolean(true));
	  ho.notifyAll();
	}
      }
    }
  }

   /**
    * Sends the device manager a revoke for every entry in the sid table, built from the second and
    * third tokens of each stored request. The table itself is not changed here.
    */
   private void sendRevokeAllToDevMgr () {

      DeviceManager devMgr = (DeviceManager) DaemonManager.getManager (devMgrId);
      if (devMgr == null)
	return;

      Enumeration e = DeviceManager.sidTbl.keys();
      SessionId sess;
      String str;
      for (; e.hasMoreElements (); ) {
         try {
            sess = (SessionId) e.nextElement ();
         } catch (NoSuchElementException ee) {
            continue;
         }

         str = (String) DeviceManager.sidTbl.get(sess);
         if (str == null)
           continue;

         String svc = null;
         String loc = null;
         StringTokenizer st = new StringTokenizer (str, " ");
         if (st.hasMoreTokens())
           {
            try {
                // An entry with fewer than three tokens is skipped.
                st.nextToken(); svc = st.nextToken(); loc = st.nextToken();
            } catch (NoSuchElementException ee) {
                  continue;
            }
         }

         // For a stored "permit S U L" this is "revoke S U".
         String revokeReq = "revoke " + svc + " " + loc;
         try {
	    devMgr.sendMsg(revokeReq);
            Log.debug("SM.sendMsgToDeviceManager(): " + revokeReq);
         } catch (Exception ex) {
	    Log.debug("SM.sendMsgToDeviceManager(): devMgr request failed: e = "+ex);
         }
      }
  }

  /** Drops the connection and wakes up every pending request.
  */

  private void cleanup() {
    // Nulling the streams first makes later request() calls throw IOException. The pending entries
    // stay in fifo but are all woken with exitFlag set, so each confirmation() returns an empty
    // string.
    min = null; mout = null; 
    try { socket.close(); } catch (Exception e) { }
    socket = null;
    for (int i = 0; i < fifo.size(); i++) {
      Hashtable ho = (Hashtable) fifo.elementAt(i);
      synchronized (ho) {
        exitFlag = true;
        ho.notifyAll();
      }
    }
  }
}
