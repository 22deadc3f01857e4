/*
 * Keeps the state of each authenticated terminal and drives it through registration, session
 * creation, connect, redirect, disconnect and destroy. Each record is entered in static tables
 * keyed by the terminal's socket string, its terminal id and its session id, and the constructor
 * replaces any older record that holds the same socket or id. Most instance methods require the
 * caller to own the shared Mutex, and callers that reach another record first lock that record's
 * Terminal; once a record is destroyed, most calls do nothing. In a multihead group the primary
 * holds an array of secondaries, and disconnect, destroy and redirect reach each secondary under
 * that secondary's terminal lock. A secondary's connect response is passed to the primary through
 * a static job queue, which runs primaryConnect through taskEvent; session start commands run as
 * child processes, limited by a ticket pool that initTickets fills.
 */
package auth.utauthd;

import auth.admin.Admin;
import auth.admin.UTDtuGroup;
import auth.admin.UTPolicyAttributes;
import auth.protocol.RegisterKeys;
import auth.sdk.AccessControl;
import auth.sdk.AuthenticationClient;
import auth.sdk.JobQueue;
import auth.sdk.JobQueueEntry;
import auth.sdk.Log;
import auth.sdk.LogicalToken;
import auth.sdk.RawToken;
import auth.sdk.TaskListener;
import auth.sdk.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

final public class AuthRecord implements AccessControl, TaskListener {
    /**
     * Values returned by gotTerminal.
     */
    private static final int TERMINAL_DOES_NOT_EXIST = 0;
    private static final int TERMINAL_EXISTS = 1;

    /**
     * Set only by terminate; isTerminated reports it together with destroyed.
     */
    private boolean terminated = false;
    /**
     * Set near the end of destroy; most methods check it first and return early, so a destroyed
     * record ignores later calls.
     */
    private boolean destroyed = false;

    private String terminalId = null;
    private String name;
    private String udpPort = null;
    private Terminal terminal;
    private AuthenticationClient client;
    private Session session;
    private String ipAddress = null;
    private Crypto crypto;

    /**
     * Session type used when crypto reports NO_SESSION: its ".start" entry in the session types
     * file becomes the command, and it is put in front of tokenName.
     */
    private final String sessionRefused = "sessionrefused";

    /**
     * Set only after the service command exits with 0, so later createClient calls return true
     * without running it again; destroy clears it.
     */
    private boolean clientCreated = false;
    private boolean reapable = false;
    private boolean connected = false;

    /**
     * While true, connect counts one more expected connRsp and connRsp may start the session.
     */
    private boolean tokenIn = false;

    /**
     * Count of connRsp replies still expected: connect adds one when the token is in and takes it
     * back if connInf cannot be sent; connRsp takes one per reply and resets to 0 on a reply it
     * did not expect.
     */
    private int expecting = 0;
    private long createTime = 0;
    private long connectTime = 0;
    private String firmware = null;
    private String lastExist = null;
    /**
     * Tag to Controller, filled by setController, used by controlRsp to route responses, and each
     * entry is destroyed by destroy before the table is dropped.
     */
    private Hashtable taggedControllers = new Hashtable();
    /**
     * Free-form annotations; keys starting with "x_" appear in status output, and isIdle reads
     * "x_idle".
     */
    private Hashtable annotations  = new Hashtable();
    private Mutex mutex = null;
    /**
     * The group's primary: a primary points to itself, and a secondary gets it from a successful
     * addSecondary; it stays null for a terminal outside any group.
     */
    private AuthRecord primary  = null;
    private UTDtuGroup groupInfo = null;
    /**
     * Slots in the same order as the group's DTU CID list, allocated only when this record
     * connects as primary and group info is found; the primary fills its own slot.
     */
    private AuthRecord[] secondaries  = null;
    private boolean isPrimary = false;
    /**
     * Primary's terminal id for every member of a multihead group; doSync tells members from
     * non-members by whether it is null.
     */
    private String groupTerminalId = null;
    /**
     * Last "currentMod" value taken from a connReq parameter table.
     */
    private int currentMod = 0;

     /**
      * Returns 0 until a connReq carries "currentMod".
      */
     public int getCurrentMod(){
	return currentMod;
     }
    /**
     * Controls whether connect counts an expected connRsp and whether connRsp starts the session.
     */
    public void setTokenState(boolean tokenIn) {
	this.tokenIn = tokenIn;
    }

    public Terminal getTerminal() {
	return terminal;
    }

    public
    Crypto
    getCrypto()
    {
	return this.crypto;
    }

    public
    String
    getTerminalId()
    {
	return this.terminalId;
    }

    /**
     * Shared by every record and created once, by the first primary that connects; m_connRsp is
     * the reflected primaryConnect method that the queue runs.
     */
    private static JobQueue jobQueue = null;
    private static Method m_connRsp = null;
    private static boolean jobQGroup = false;

    /**
     * bySocket uses the terminal's auth address-and-port string as its key, byTerminalId the
     * terminal id, and bySid the session id string. The constructor fills the first two,
     * createClient fills bySid, and destroy removes the record from all three.
     */
    private static Hashtable bySocket = new Hashtable(16);
    private static Hashtable byTerminalId = new Hashtable(16);
    private static Hashtable bySid = new Hashtable(16);

    /**
     * The prefix is built once from the "prefix" system property and the time of first use; the
     * number grows on each call.
     */
    private static String uniquePrefix = null;
    private static long uniqueNumber = 0;

    /**
     * Caches for the names file and the session types file; refreshProperties replaces a cache
     * only when the file's modification time has changed.
     */
    private static Properties nameMappings = null;
    private static File nameFile = null;

    private static Properties sessionTypes = null;

    /**
     * Pool of placeholder objects. createClient takes one before it runs a service command and
     * puts it back afterwards, so the pool size bounds how many commands run at once.
     */
    private static Vector tickets = null;

    /**
     * Fresh random cookie for each createClient run; it is passed to the child process and checked
     * by compareCookie.
     */
    private String callbackCookie = null;
    public String insertToken = null;
    public String tokenName = null;

    /**
     * Must run before any createClient, which synchronizes on the pool. For example, a maxSessions
     * of 4 lets four service commands run together, and a fifth waits until one of them returns
     * its ticket.
     */
    public static
    void
    initTickets(int maxSessions)
    {
	tickets = new Vector(maxSessions);
	for(int i = 0; i < maxSessions; i++) {
	    tickets.addElement(new Object());
	}
    }

    /**
     * Creates the shared job queue and looks up primaryConnect once; later calls return at once.
     * The process exits if the method cannot be found, because connRsp and disconnect submit it to
     * the queue.
     */
    private static
    void
    startJobQGroup()
    {
	if(jobQGroup)
	    return;

	Log.debug("Initializing JobQGroup");
	jobQueue=new JobQueue("JobQGroup");
	try {
	    m_connRsp = AuthRecord.class.getMethod("primaryConnect",
				new Class[] {AuthRecord.class});
	}
	catch(NoSuchMethodException e) {
	    Log.configError("Cannot get AuthRecord.primaryConnect method" + e);
	    System.exit(1);
	}
	jobQGroup = true;
	Log.debug("JobQGroup Initialized");
    }

    /**
     * Run by the job queue for each entry, whose param is the primary record. The primary's
     * terminal is locked around the reflective call and released in finally. An exception thrown
     * by the invoked method reaches this code wrapped in InvocationTargetException and ends the
     * process. Only other exceptions, such as a bad argument, are stored in the entry, and they
     * are logged only for asynchronous entries.
     */
    public
    void
    taskEvent(Object task)
    {
	JobQueueEntry e = (JobQueueEntry)task;

	Log.debug("AuthRecord.taskEvent:: locking terminal");
	Terminal term = ((AuthRecord)e.param).getTerminal();
	// The record may already be destroyed, which sets its terminal to null; then the job is
	// dropped and done is never set.
	if(term == null) {
	    Log.unexpectedError("AuthRecord.taskEvent: " +
		"Terminal is null. returning.");
	    return;
	}
	term.lock();
	// The result, exception and done flag are written under the entry's monitor, so a thread that
	// synchronizes on the entry sees all of them together.
	synchronized(e) {
	    try {
		e.result = e.method.invoke(e.param, e.args);
	    }catch(IllegalAccessException ex) {
		Log.unexpectedError("AuthRecord:taskEvent " + e.method +
		" " + e.args + " " + ex + ""); 
		System.exit(1);
	    } catch (InvocationTargetException ex) {
		System.out.println(ex.getTargetException());
		Log.unexpectedError("AuthRecord:taskEvent: " + e.method +
		" " + e.args + " " + ex.getTargetException());
		System.exit(1);
	    } catch (NoClassDefFoundError ex) {
		Log.unexpectedError("AuthRecord:taskEvent: " + e.method +
		" " + e.args + " " + ex + ""); 
		System.exit(1);
	    } catch (Exception ex) {
		e.exception = ex;
		if (!e.sync) {
		    Log.unexpectedError("AuthRecord:taskEvent: " + ex);
		}
	    } finally {
		Log.debug("AuthRecord.taskEvent:: releasing terminal");
		term.unlock();
	    }

	    e.done = true;
	}
    }

    // Used as the task listener when queueing primary connects
    private
    AuthRecord()
    {
    }

    /**
     * Registers a new record for a terminal. Any record already holding the same socket string or
     * terminal id is torn down under its own terminal lock, and then the lookup is repeated until
     * neither key is taken. The check and the insert share one lock on byTerminalId, so two
     * constructors cannot both register the same key. Afterwards the admin is told that the
     * terminal exists with no session.
     */
    public
    AuthRecord(
          Terminal    term,
          String      id,
          String      firmware,
          String      clientRandom,
          String      ipaddr,
	  Mutex		  mutex,
	  Crypto	  crypt) throws Exception
    {
	int repeat = 0;
	AuthRecord oldAr = null;
	Terminal oldTerminal = null;
	String duplicate = "";

	// repeat stays 0 until this record has been inserted into both tables.
	while(repeat == 0) {	
	    if(oldAr != null) {
		Log.debug("AuthRecord:: oldar is not null.. " + 
			  "destroying old terminal");
		oldTerminal = oldAr.terminal;
		if(oldTerminal != null) {
		    oldTerminal.lock();
		    try {
			// Between reading the old terminal and locking it, another thread may have destroyed
			// the old record, which sets its terminal to null; then nothing is torn down and the
			// lookup runs again.
			if(oldAr.terminal == null) {
			    Log.debug("AuthRecord:: oldar.terminal is null");
			    duplicate = "";
			    oldAr = null;
			    continue;
			}
			// The old record was given a different terminal after the read, so the lock held is
			// the wrong one; oldAr is kept and the next pass locks the current terminal.
			if(oldTerminal != oldAr.terminal) {
			    repeat = 0;
			    continue;
			}
			oldTerminal.disable();
			// The reason records which key collided, for example "reauthenticatingDuplicateIPA".
			oldAr.disconnect("reauthenticating" + duplicate, false);
			oldAr.destroy();
			oldTerminal.close();
		    }finally {
			oldTerminal.unlock();
		    }
		} else {
		    Log.unexpectedError("AuthRecord:: oldar terminal exists..");
		}
		duplicate = "";
	    }

	    String socket = term.getAuthIPAandPortString();

	    // Locks are taken in the order this, then byTerminalId.
	    synchronized(this) {
		synchronized(byTerminalId) {
		    // The socket string is checked first, so when both keys collide the reason says
		    // DuplicateIPA.
		    oldAr = getBySocket(socket);
		    if(oldAr != null) {
			repeat = 0;
			duplicate = "DuplicateIPA";
		    } else {
			oldAr = getByTerminalId(id);
			if(oldAr != null) {
			    repeat = 0;
			    duplicate = "DuplicateTID";
			} else {
			    createTime = System.currentTimeMillis();
			    terminalId = id;
			    this.firmware = firmware;
			    terminal = term;
			    crypto = crypt;
			    client  = null;
			    name = uniqueTransientName();
			    this.mutex = mutex;
			    this.ipAddress = ipaddr;
			    bySocket.put(socket, this);
			    byTerminalId.put(id, this);
			    repeat = 1;
			}
		    }
		} // synchronized byTerminalId
	    } // synchronized
	} // while
	
	// The returned value is kept as lastExist, so an unchanged existence state is not reported
	// again.
	lastExist = adminEvent("exist=true,session=false", lastExist, this.firmware);
    }

    /**
     * Reports a desktop event to the admin when one is present and returns the parsed "exist="
     * value for the caller to keep as lastExist. Without an admin, lastExist comes back unchanged.
     * For example, with lastExist "true" and desc "exist=true,session=true" the parsed value is
     * "true", so nothing is reported unless all events are configured to be reported; destroy's
     * "exist=false,..." differs and is reported. A desc without "exist=" is always reported and
     * returns null.
     */
    private
    String
    adminEvent(String desc, String lastExist, String firmware)
    {
	Admin a;
	String exists;
	int ei;
	final String ekey = "exist=";
	final String etrue = "exist=true";
	final String efalse = "exist=false";

	a = Admin.getAdmin();

	if(a == null) {
	    return lastExist;
	}

	exists = null;

	ei = desc.indexOf(ekey);
	if(ei >= 0) {
	    // regionMatches compares the text starting at the key's position, so "exist=true" and
	    // "exist=false" are told apart in place.
	    if(desc.regionMatches(ei, etrue, 0, etrue.length())) {
		exists = "true";
	    } else if(desc.regionMatches(ei, efalse, 0, efalse.length())) {
		exists = "false";
	    } else {
		Log.unexpectedError(
		    "adminEvent strange event=" + desc + 
		    " lastExist=" + lastExist +
		    " exists=" + exists +
		    " ei=" + ei +
		    " etrue<" + etrue + ">" + etrue.length());
		exists = "unknown";
	    }
	}

	if((Configuration.reportAllDesktopEvents) ||
	   lastExist == null ||
	   exists == null ||
	   !exists.equals(lastExist)) {

	    String tmodel = terminal.getModel();
	    String tserial = terminal.getSerialNumber();
	    a.desktopEvent(tmodel, tserial, tserial, desc,
	    	firmware,
	    	System.currentTimeMillis());
	}

	return(exists);
    }

    public
    void
    finalize() throws Throwable
    {
	super.finalize();
    }

    /**
     * Builds a one-line summary for logs: "defunct" after destroy, the terminal id, the token name
     * and each controller tag. Newlines become '/', for example
     * "terminalId=X/tokenName=Y/Controller : a/". A destroyed record has no controller table and
     * gets "No tagged controllers", and any write failure returns a fixed marker.
     */
    public
    String
    toString()
    {
	Enumeration controllerEnum;
	StringWriter sw = new StringWriter();
	BufferedWriter w = new BufferedWriter(sw);

	try {
	    if (destroyed) {
		w.write("defunct");
		w.newLine();
	    }

	    w.write("terminalId=" + terminalId);
	    w.newLine();

	    w.write("tokenName=" + tokenName);
	    w.newLine();

	    if (taggedControllers == null) {
		w.write("No tagged controllers");

	    } else {
		controllerEnum = taggedControllers.keys();
		while (controllerEnum.hasMoreElements()) {
		    String key = (String)controllerEnum.nextElement();
		    w.write("Controller : " + key);
		    w.newLine();
		}
	    }
	    w.flush();
	} catch (Exception e) {
	    return("AuthRecord--cannot-toString!");
	}
	return(sw.toString().replace('\n', '/'));
    }

    /**
     * Called on the primary while its terminal is locked. It stores secAr in the slot whose index
     * matches sec's position in the group's DTU CID list. It returns false when the primary has no
     * group info or sec is not a member. The secondaries array must already exist; connect
     * allocates it when the primary connects.
     */
    private
    boolean
    setSecondary(String sec, AuthRecord secAr)
    {
	int index = -1;
	String[] grpIds;

	if (groupInfo == null) {
	    return false;
	}
		    
	grpIds = groupInfo.getDtuCIDs();
	for (int i=0; i < grpIds.length; i++) {
	    if (sec.equals(grpIds[i]) ) {
		index = i;
		break;
	    }
	}
	if (index == -1) {
	    return false;
	}
	secondaries[index] = secAr;
	return true;
    }

    /**
     * Called on a secondary's record: it finds the primary by id, loads this record's group info
     * from the admin, and then registers itself in the primary's secondaries while holding the
     * primary's terminal lock. Only on success does it take the primary, the group id and the
     * primary's token name. It throws when the primary has no terminal or is terminated, so the
     * caller can drop the secondary.
     */
    public synchronized
    boolean
    addSecondary(String primaryId, String secId) throws Exception
    {
	AuthRecord primAr;
	Terminal    term;
	boolean     status = false;

	/* get the primary AR by terminal Id */
	Log.debug("AuthRecord::addSecondary: Primaryid = " + primaryId +
	          ", Secondary Id = " + secId);

	if((primAr = getByTerminalId(primaryId)) == null) {
	    return(false);
	}

	// Get group Information for the primary..
	Admin admin = Admin.getAdmin();
	UTDtuGroup[] grpInfo;
	
	if(admin != null) {
	    grpInfo = admin.getDtuGrpByDtuCID(primaryId,
					      "MULTIHEAD");
	    if (grpInfo != null) {
		// Only the first group returned is used.
		groupInfo = grpInfo[0];
	    }
	}
	term = primAr.getTerminal();
	if (term == null) {
	    throw new
		Exception("Primary disconnected before Secondary could connect..disconnecting secondary now !");
	}

	term.lock();
	try {
	    // Checked again after locking, because the primary may have been destroyed while this
	    // thread waited for the lock.
	    if(primAr.isTerminated()) {
		throw new 
		    Exception("Primary destroyed before Secondary could get lock");
	    }
	    status = primAr.setSecondary(secId, this);
	} finally {
	    term.unlock();
	}
	if (status) {
		primary = primAr;
		groupTerminalId = primaryId;
		tokenName = primAr.tokenName;
        } 
	return status;
    }

    /**
     * Asks the admin for the primary CID of this terminal's MULTIHEAD group; returns null when
     * there is no admin.
     */
    public synchronized
    String
    getPrimaryId()
    {
	Admin admin;
	String primaryCid;

	admin = Admin.getAdmin();
	if (admin != null) {
	    primaryCid = admin.getDtuGrpPrimByDtuCID(terminalId, "MULTIHEAD");
	    return primaryCid;
	}
	return null;
    }

    /**
     * Counts every registered terminal id, including records that have not finished connecting.
     */
    public
    static
    int
    numberOfConnections()
    {
	return byTerminalId.size();
    }

    /**
     * Writes one "begin" to "end" block of key=value lines for this record; a destroyed record
     * writes nothing and returns false. The caller holds the terminal lock, and term is that
     * terminal.
     */
    private
    boolean
    putStatus(Writer                w,
	      Terminal              term)
	throws IOException
    {
	Enumeration ae;

	if (destroyed) {
	    return false;
	}

	w.write("begin" + Configuration.lineSeparator);

	w.write("terminalId=" + term.getModel() + "." +
			      term.getSerialNumber() + Configuration.lineSeparator);
	w.write("terminalCID=" + terminalId + Configuration.lineSeparator);
	w.write("terminalModel=" + term.getModel() + Configuration.lineSeparator);
	// The firmware string is split at ",Boot:": "1.2,Boot:3.4" gives firmware=1.2 and boot=3.4,
	// and without the marker boot=unknown.
	if (firmware != null) {
	    int bi;
	    final String bs = ",Boot:";
	    w.write("firmware=");
	    bi = firmware.indexOf(bs);
	    if (bi == -1) {
		w.write(firmware);
		w.write(Configuration.lineSeparator);
		w.write("boot=unknown");
	    } else {
		w.write(firmware.substring(0, bi));
		w.write(Configuration.lineSeparator);
		w.write("boot=" + firmware.substring(bi + bs.length()));
	    }
	    w.write(Configuration.lineSeparator);
	}
	w.write("connected=" + connected + Configuration.lineSeparator);
	w.write("createTime=" + createTime + Configuration.lineSeparator);
	w.write("connectTime=" + connectTime + Configuration.lineSeparator);
	w.write("terminalIPA=" + term.getIPAddressString() + Configuration.lineSeparator);
	w.write("realIP=" + term.getRealIPString() + Configuration.lineSeparator);
	// The UDP port is left out when terminal addresses are configured as secret.
	if(!Configuration.termAddrIsSecret)
	    w.write("udpPort=" + udpPort + Configuration.lineSeparator);
	w.write("terminalPort=" + term.renderPort() + Configuration.lineSeparator);
	if (client != null) {
	    w.write("LocalName=" + client.getLocalName() + Configuration.lineSeparator);
	    w.write("GlobalName=" + client.getGlobalName() + Configuration.lineSeparator);
	    w.write("ModuleName=" + client.getModuleName() + Configuration.lineSeparator);
	    w.write("SessionManagerId=" + client.getSessionManagerId() + Configuration.lineSeparator);
	    // With no session allowed, the command shown is the refused-session start command from the
	    // session types file, the same one createClient runs in that case.
	    if (crypto.getSessionType() == crypto.NO_SESSION )
	    {
		w.write("ServiceInitCommand=" +
			
		getServiceStartCommand(sessionRefused) );
	    }else{
		w.write("ServiceInitCommand=" +
			client.getServiceInitCommand() );
	    }

	    w.write(Configuration.lineSeparator);

	}
	w.write("tokenName=" + tokenName + Configuration.lineSeparator);
	w.write("clientCreated=" + clientCreated + Configuration.lineSeparator);
	w.write("lifetime=" + (System.currentTimeMillis() - createTime) +
		Configuration.lineSeparator);

	ae = annotations.keys();
	while(ae.hasMoreElements()) {
	    String ann = (String)ae.nextElement();
	    String val = (String)annotations.get(ann);

	    // Only annotations whose keys start with "x_" are printed.
	    if(ann.startsWith("x_")) {
		w.write("annotation." + ann + "=" + val + 
			Configuration.lineSeparator);
	    }
	}

	if (destroyed) {
	    w.write("destroyed=" + destroyed + Configuration.lineSeparator);
	}
	// Now get the stats
	w.write(term.getTerminalStats() + Configuration.lineSeparator);

	// Group lines are written only for multihead members, using the group info taken when this
	// record joined or connected as primary.
	if (groupTerminalId != null) {
	    w.write("MultiheadGroupName=" + groupInfo.getDtuGroupID() +  Configuration.lineSeparator);
	    w.write("MultiheadTerminalIndex=" +  groupInfo.getTerminalIndex(terminalId) +  Configuration.lineSeparator);
	    w.write("MultiheadData=" +  groupInfo.getPrivateData() + Configuration.lineSeparator);
	    w.write("MultiheadPrimary=" + isPrimary + Configuration.lineSeparator);
	}
	// crypto session details
	if (crypto != null) {
	    w.write(crypto.getSessionInfo()+ Configuration.lineSeparator);
	}

	w.write("firstServer=" + term.getFirstString() + Configuration.lineSeparator);
	w.write("end" + Configuration.lineSeparator);

	return true;
    }

    /**
     * Locks the record's terminal around putStatus; null records and records whose terminal is
     * gone are skipped.
     */
    private
    static
    void
    statusImpl(Writer w, AuthRecord ar)
	throws IOException
    {
	Terminal           term;

	if (ar == null) {
	    return;
	}

	term = ar.getTerminal();
	if (term != null) {
	    term.lock();
	    try {
		ar.putStatus(w, term);
	    } finally {
		term.unlock();
	    }
	}
    }

    /**
     * Iterates over a copy of byTerminalId, so records added or removed meanwhile do not disturb
     * the enumeration. A filter has the form key=value: "terminalCID=X" prints that record, and
     * "tokenName=T" prints each record with that token. The token search stops at the first match
     * outside a multihead group, but it goes on through group members, which share the primary's
     * token. A null filter prints every record. Exceptions are logged, not thrown.
     */
    public
    static
    void
    status(Writer                w,
	   String                filter)
	throws IOException
    {

	Hashtable            authRecordTable;
	authRecordTable = (Hashtable)byTerminalId.clone();

	if (filter != null) {
	    StringTokenizer st = new StringTokenizer(filter, "=");
	    String key = st.nextToken();
	    String value = st.nextToken();
	    try {
		if (key.equalsIgnoreCase("terminalCID")) {
		    statusImpl(w, (AuthRecord)authRecordTable.get(value));
		}
		else if (key.equalsIgnoreCase("tokenName")) {
		    Enumeration ae;

		    ae = authRecordTable.elements();
		    while (ae.hasMoreElements()) {
			AuthRecord ar = (AuthRecord)ae.nextElement();

			if (value.equals(ar.tokenName) ) {
			    statusImpl(w, ar);
			    if (!ar.isPrimary && ar.primary == null ) {
				break;
			    }
			}
		    }
		} 
	    } catch (Exception e) {
		Log.unexpectedError("AuthRecord:status " + e + " key " + key + " value " + value);
	    }
	 } else {  // Need all the record so do it here 
	    try {
		Enumeration ae;

		ae = authRecordTable.elements();
		while (ae.hasMoreElements()) {
		    AuthRecord ar = (AuthRecord)ae.nextElement();
		    statusImpl(w, ar);
		}
	    } catch (Exception e) {
		Log.unexpectedError("AuthRecord:status " + e );
	    }
	}
    }

    /**
     * For each registered record, taken from a copy of the table, locks its terminal and lets
     * doSync compare it with fresh group tables. ht_ctGrp maps a terminal id to a group name, and
     * ht_ctDtuGrp maps a terminal id to its UTDtuGroup.
     */
    public
    static
    void
    syncTerminalGroups(
	Hashtable        ht_ctGrp, 
	Hashtable        ht_ctDtuGrp) 
	throws IOException
    {
        Enumeration ae;

        ae = ((Hashtable)byTerminalId.clone()).elements();
        while (ae.hasMoreElements()) {
            AuthRecord ar = (AuthRecord)ae.nextElement();
            Terminal term = ar.getTerminal();
            if (term != null) {
                term.lock();
                try {
                     ar.doSync(ht_ctGrp, ht_ctDtuGrp);
                } finally {
                     term.unlock();
                }
            }
        }
    }

    /**
     * Disconnects, and through that destroys, a record whose multihead membership has changed.
     * That covers a non-member whose id now appears in a group, and a primary whose group
     * appeared, vanished or differs when the two groups are compared through toString. Secondaries
     * are not checked here; they are reached when their primary is disconnected.
     */
    private
    void
    doSync(
	Hashtable        ht_ctGrp, 
	Hashtable        ht_ctDtuGrp) 
    {
        String groupName;
	UTDtuGroup  grpInfo;

        groupName = (String)ht_ctGrp.get(terminalId);
        if (groupTerminalId == null) {
            if (groupName != null) {
                //Reset Non-multihead to multihead
                Log.debug("Resetting new terminal added to a group : " + groupName);
                disconnect("syncing terminal groups", true);
            }
        }
        else if (terminalId.equals(groupTerminalId)) {
            grpInfo = (UTDtuGroup) ht_ctDtuGrp.get(terminalId);
            if (grpInfo==null && groupInfo != null  ||
                grpInfo!=null && groupInfo == null  ||
                grpInfo!=null &&
                    grpInfo.toString().equals(groupInfo.toString()) ==
                     false)
            {
                Log.debug("Resetting old primary : " + terminalId);
                disconnect("syncing terminal groups", true);
            } 
        }
    }


    /**
     * The null check is needed because Hashtable.get throws on a null key.
     */
    public
    static
    AuthRecord
    getBySocket(String s)
    {
	if(s == null) {
	    return(null);
	}
	return((AuthRecord)bySocket.get(s));
    }

    public
    static
    AuthRecord
    getByTerminalId(String s)
    {
	if(s == null) {
	    return(null);
	}
	return((AuthRecord)byTerminalId.get(s));
    }

    /**
     * Returns TERMINAL_EXISTS when a record is registered under the id, TERMINAL_DOES_NOT_EXIST
     * otherwise.
     */
    public
    static
    int
    gotTerminal(String terminalId)
    {
	if(getByTerminalId(terminalId) == null) {
	    return(TERMINAL_DOES_NOT_EXIST);
	} else {
	    return(TERMINAL_EXISTS);
	}
    }

    /**
     * Records are stored under the session id's string form, which createClient puts in.
     */
    public
    static
    AuthRecord
    getBySid(SessionId sessionId)
    {
	if(sessionId == null) {
	    return(null);
	}
	return((AuthRecord)bySid.get(sessionId.toString()));
    }

    /**
     * Requires the mutex; after destroy the client is left as it is.
     */
    public
    void
    setClient(AuthenticationClient client)
    {	
	if(!mutex.assertOwner()){
	    Log.unexpectedError("setClient:: Assertion failed.");
	    System.exit(1);
	}
	if(destroyed) {
	    return;
	}
	this.client = client;
    }

    public
    String
    mapModuleToGlobalName(String module)
    {
	if (!mutex.assertOwner()) {
	    Log.unexpectedError("mapModuleToGlobalName::Assertion failed.");
	    System.exit(1);
	}
	if (destroyed) {
	    return null;
	}
	return (mapModuleToGlobalNameImpl(module));
    }

    /**
     * Two steps: first the names file may map the module name to a raw token id, then the admin
     * may map that raw id to a logical token id. For example, "m1" mapped by the file to "raw.7",
     * which the admin knows, gives the logical id; if the admin knows none, "raw.7" is returned.
     */
    private
    static
    String
    mapModuleToGlobalNameImpl(String module)
    {
	String globalName;
	String logicalName;

	globalName = rawTokenEquiv(module);

	Admin admin = Admin.getAdmin();

	if(admin != null) {
	    logicalName = admin.rawTokenIDtoLogicalTokenID(globalName);

	    if(logicalName != null) {
		globalName = logicalName;
	    }
	}
	return globalName;
    }

    /**
     * Returns the module name unchanged when no names file is configured, when the file cannot be
     * read, or when it has no entry for the module.
     */
    private
    static
    String
    rawTokenEquiv(String module) 
    {
	if (Configuration.namesFileName != null) {
	 
	    nameMappings = refreshProperties(Configuration.namesFileName, nameMappings);

	    if (nameMappings == null) {	
		return module;
	    }

	    String mapped = (String)nameMappings.get(module);
	    
	    if (mapped == null) {
		return module;
	    } else {
		return mapped;
	    }
	} 
        return module;

    }

    /**
     * An Integer carried under "currentMod" is stored first, and then the table is passed to the
     * client, which must already be set.
     */
    public
    boolean
    connReq(Hashtable params)
    {
	if (!mutex.assertOwner()) {
	    Log.unexpectedError("connReq:: Assertion failed.");
	    System.exit(1);
	}
	if (destroyed) {
	    return false;
	}

	if (params.get("currentMod") != null) {
	    currentMod = ((Integer)params.get("currentMod")).intValue();
        }

	return(client.connReq(params));
    }

    public
    boolean
    message(String command, Hashtable params)
    {
	if(!mutex.assertOwner()) {
	    Log.unexpectedError("message:: Assertion failed.");
	    System.exit(1);
	}
	if(destroyed) {
	    return false;
	}
        Log.debug("AuthRecord.message(): command = " + command);
        Log.debug("AuthRecord.message(): param = " + params);
	return (client.message(command, params));
    }

    /**
     * Removes this record from the terminal id and socket tables without destroying it, so a new
     * registration for the same terminal is not treated as a duplicate. Its session id entry stays
     * in place.
     */
    public
    void
    cleanUpOnRedirect()
    {
	String socket;

	if(!mutex.assertOwner()) {
	    Log.unexpectedError("cleanUpOnRedirect::Assertion failed");
	    System.exit(1);
	} 
	
	socket  = terminal.getAuthIPAandPortString();
	byTerminalId.remove(terminalId);
	bySocket.remove(socket);
    }

    public
    String
    getIPAddress()
    {
	return ipAddress;
    }

    /**
     * Returns the terminal's auth address-and-port string, which is also the record's bySocket
     * key; null after destroy.
     */
    public
    String
    getName()
    {
	Terminal t;

	if(destroyed) {
	    t = null;
	}
	else {
	    t = terminal;
	}
	if(t != null) {
	    return(t.getAuthIPAandPortString());
	} else {
	    return(null);
	}
    }

    /**
     * Starts the user session for this terminal. It chooses the session manager and command,
     * creates a Session, and replaces a previous record that owns the same session id when the
     * token set allows that. Next it registers the session id, takes a ticket, and runs the
     * command with parameters on its standard input. It returns true only when the command exits
     * with 0, and the ticket goes back to the pool on every path after it was taken.
     */
    public
    boolean
    createClient()
    {
	String command = null;
	// Read before the ownership check, so the terminal must still be present.
	String tokenSet = terminal.getTokenSet();

	if(!mutex.assertOwner()) {
	    Log.unexpectedError("createClient:: Assertion failed.");
	    System.exit(1);
	}
	
	if(destroyed) {
	    return false;
	}
	
	if(clientCreated) {
	    return(true);
	}
	
	// While the daemon reports an attach in progress, nothing is created and false is returned.
	if(utauthd.attachInProgress) {
	    Log.debug("AuthRecord:: attach in progress..");
	   return(false);
	}
	
	try {
	    String managerId;
	    // A configured session host and port override the client's own session manager id,
	    // formatted as "host:port".
	    if(Configuration.forceSessionLocation) {
	      managerId = Configuration.sessionHost + ":" + 
				Configuration.sessionPort;
	    }
	    else {
		managerId  = client.getSessionManagerId();
	    }
	    if (crypto.getSessionType() == crypto.NO_SESSION ) {

	    command = getServiceStartCommand(sessionRefused);
	    // For example, token "card.42" becomes "sessionrefused.card.42", which the Session and the
	    // child process then see.
	    tokenName = sessionRefused+"."+tokenName;
	    }else{
	    command = client.getServiceInitCommand();
	    }	

	    if(command == null) {
	      Log.notice("Null command for client: " + client);
	    }
	    this.session = new Session(tokenName, managerId);
	    // A session without an id fails before anything is registered under bySid.
	    if (this.session.getSid() == null ) {
		session = null;
		return false;
	    }
	    Log.debug("bySid: sid = " + session.sessionId.toString());

	    Log.debug("insertToken = " + insertToken);
	    Log.debug("tokenName = " + tokenName);
	    Log.debug("tokenSet = " + tokenSet);

	    // The token set is searched as text, so any set containing "mobile", "asc" or "auth" lets
	    // the new record take over the session.
	    if(bySid.get(session.sessionId.toString()) != null &&
		 ( tokenSet.indexOf("mobile") != -1 ||
		     tokenSet.indexOf("asc") != -1 ||
		     tokenSet.indexOf("auth") != -1 )) {
		    Terminal term;
		    AuthRecord oldAr;

		    Log.debug("createClient:bySid.get :: " + bySid.get(session.sessionId.toString()) + ", sid = " + session.sessionId.toString());
		    oldAr = (AuthRecord)bySid.get(session.sessionId.toString());
		    
		    term = oldAr.getTerminal();
		    // An old record without a terminal is already being destroyed; then this record
		    // registers nothing and returns false.
		    if(term == null) {
			return(false);
		    }
		    term.lock();
		    try {
			// The old record's disconnect also destroys it, which removes its bySid entry. That
			// has to finish before this record is stored under the same id, or the removal would
			// delete the new entry.
			oldAr.disconnect("old session");	
		    } finally {
			term.unlock();
		    }
		    Log.notice("Disconnected session by token: "+
				insertToken +
				" , on terminal: "+terminalId); 
	    } else {
	    Log.debug("createClient: New Session..no previous session");
	    }
	    	bySid.put(session.sessionId.toString(), this);
	} catch (NullPointerException e) {
	    Log.unexpectedError("createClient: " + e );
	    ByteArrayOutputStream s = new ByteArrayOutputStream();
	    PrintWriter pw = new PrintWriter(s);
	    e.printStackTrace(pw);
	    pw.flush();
	    Log.unexpectedError(s.toString());
	    System.exit(1);
	}
	if(session == null) {
	    return(false);
	}
	/*
	 * Set up the ticket to allow use of a limited number of resources
	 */
	Object ticket = null;
	// Takes the first ticket. On an empty pool elementAt throws, and the thread waits on the pool
	// until a returning caller calls notifyAll. Tickets are never null, so the loop ends after one
	// successful take.
	synchronized( tickets ) {
	    while( ticket == null ) {
		try{
		    ticket = tickets.elementAt( 0 );
		    if ( ticket!=null ) {
			tickets.removeElementAt( 0 );
		    }
		} catch ( NoSuchElementException nsee ) {
		    try{
			tickets.wait();
		    } catch ( InterruptedException ie ) {}
		} catch ( ArrayIndexOutOfBoundsException aioobe ) {
		    try{
			tickets.wait();
		    } catch ( InterruptedException ie ) {}
		}
	    }
	}

	try {
	    Log.debug(getName() + " createClient running: <" + command + ">");
	    // exec splits the command at whitespace. A null command throws inside this try block and
	    // goes the error path, which returns the ticket and gives false.
	    Process p = Runtime.getRuntime().exec(command);
	    PrintWriter pw = new PrintWriter(p.getOutputStream());

	    // The child reads KEY=value lines from standard input; the blank line and the close mark
	    // the end of its input.
	    String param1 = "CORONA_SESSION=" + session.getSid();
	    Log.debug(getName() + " createClient param1: <" + param1 + ">");
	    pw.println(param1);

	    String param2 = "TOKEN_IDENTITY=" + tokenName;
	    Log.debug(getName() + " createClient param2: <" + param2 + ">");
	    pw.println(param2);

	    String param3 = "INSERT_TOKEN=" + insertToken;
	    Log.debug(getName() + " createClient param3: <" + param3 + ">");
	    pw.println(param3);

	    pw.println("TERMINAL_ID=" + terminalId);

	    pw.println("MODEL_ID=" + terminal.getModel());

	    // token set 
	    pw.println("TOKEN_SET=" + tokenSet);

	    // Resolution and group data are passed only when known.
	    String res = terminal.getResolution();
	    if (res != null) {
		    String param4 = "CURRENT_RESOLUTION=" + res;
		    Log.debug(getName() + " createClient param4: <" + param4 + ">");
		    pw.println(param4);
	    }

 	    if (groupInfo != null) {
		String param5 = "GROUP_PRIVATE_DATA=" + groupInfo.getPrivateData();
	    	Log.debug(getName() + " createClient param5: <" + param5 + ">");
    		pw.println(param5);
	    }

	    callbackCookie = Utils.makeCookie();
	    // the cookie value itself is kept out of the log
	    Log.debug(getName() + " createClient param6: <CALLBACK_COOKIE=...>");
	    pw.println("CALLBACK_COOKIE=" + callbackCookie);

            pw.println();
            pw.close();

            // Output and errors are logged as they come, so a child that writes more than a pipe
            // holds still runs to its exit.
            logChild(p.getInputStream(), "AuthRecord::CreateClient:" + command + " :child output: ", false);
            logChild(p.getErrorStream(), "AuthRecord::CreateClient:" + command + " :child error: ", true);
            // Blocks this thread until the child exits; the two logging threads keep draining its
            // output in the meantime.
            int exitValue = p.waitFor();
	    Log.debug(getName() + " createClient: exitValue=" + exitValue);
	    // clientCreated stays false after a failure, so a later call runs the command again.
	    if (exitValue != 0) {
		Log.unexpectedError("SESSION_ERROR " + tokenName + " exitCode=" + exitValue);
		synchronized( tickets ) {
		    tickets.addElement( ticket );
		    tickets.notifyAll();
		}
		return false;
	    } else {
		Log.notice("SESSION_OK " + tokenName);
	    }
	} catch(Exception e) {
	    Log.unexpectedError("SESSION_ERROR " + tokenName + " " + e + " <" + command + ">" + " Client = " + client);
	    synchronized( tickets ) {
		tickets.addElement( ticket );
		tickets.notifyAll();
	    }
	    return false;
	}
	clientCreated = true;
	synchronized( tickets ) {
	    tickets.addElement( ticket );
	    tickets.notifyAll();
	}
	return(true);
    }

    /** Logs each read of the child's stream on a thread of its own, which ends with the stream.
    */
    private
    static
    void
    logChild(final InputStream in, final String prefix, final boolean error)
    {
	Thread t = new Thread(new Runnable() {
	    public void run() {
		byte buf[] = new byte[4096];
		int n;
		try {
		    while ((n = in.read(buf)) > 0) {
			if (error) {
			    Log.unexpectedError(prefix + new String(buf, 0, n));
			} else {
			    Log.notice(prefix + new String(buf, 0, n));
			}
		    }
		    in.close();
		} catch (IOException e) {
		}
	    }
	}, "child output");
	t.setDaemon(true);
	t.start();
    }

    /**
     * Sends the terminal a redirectInf. The target address and port always go in, the token and
     * forceInsert only when given. For a trusted host, the token name is sent split into type and
     * id, with the token set and any stored auth value in redirectProps and roamInitiated false.
     * Otherwise auth=false is sent and roamInitiated is true. Stored username, quicklogin and a
     * sub-cause are appended either way. After a successful send, a trusted primary redirects each
     * secondary.
     */
    public
    boolean
    redirect(Hashtable attributes, boolean trusted)
    {
	Hashtable params = null;
	Hashtable storedParams;
	String props = null;
	String vstr;
	Log.debug("AuthRecord::Doing Redirect");
	if(destroyed) {
	    return(false);
	}
	
	params = new Hashtable();
	storedParams = terminal.getStoredParams();
	params.put("authipa", attributes.get("authipa"));
	params.put("authport", attributes.get("authport"));
	if(attributes.get("authtoken") != null ) {
	  params.put("authtoken", attributes.get("authtoken"));
	} 
	if(attributes.get("forceInsert") != null) {
	  params.put("forceInsert",  attributes.get("forceInsert"));
	}

	if(trusted) {
	    Log.notice(
		       "AuthRecord:redirect:: Redirecting terminal " + 
		       terminalId + " to a trusted host " + 
		       attributes.get("authipa"));
	    if (tokenName != null) {
		params.put("authtoken", tokenName);
		// The token name is expected to contain a dot: "card.12ab" gives realType "card" and
		// realId "12ab".
		params.put("realType", tokenName.substring(0,tokenName.indexOf("."))); 
		params.put("realId", tokenName.substring(tokenName.indexOf(".")+1,tokenName.length())); 
	    }

	    // redirectProps is a space-separated list of key=value pairs, for example
	    // "<tokenSetKey>=set <authKey>=v".
	    props = RegisterKeys.tokenSetKey + "=" + getTokenSet();
	    if (storedParams != null) {
	      vstr = (String)storedParams.get("auth");
	      if(vstr != null) {
		props += " " + RegisterKeys.authKey + "=" + vstr;
	      }
	    }

	    params.put("roamInitiated", "false");
	}
	else {
	    Log.notice(
		       "AuthRecord:redirect:: Redirecting terminal " + 
		       terminalId + " to a non-trusted host " + 
		       attributes.get("authipa"));
	    props = RegisterKeys.authKey + "=false";

	    params.put("roamInitiated", "true");
	}
	if (storedParams != null) {
	    vstr = (String)storedParams.get("username");
	    if((vstr != null) && (!vstr.equals(""))) {
		props += " " + RegisterKeys.usernameKey + "=" + vstr;
	    }
	    vstr = (String)storedParams.get("quicklogin");
	    if((vstr != null) && (!vstr.equals(""))) {
		props += " " + RegisterKeys.quickloginKey + "=" + vstr;
	    }
	}

	if(attributes.get(RegisterKeys.subCauseKey) != null) {
	    props += " " + RegisterKeys.subCauseKey + "=" + 
	    attributes.get(RegisterKeys.subCauseKey);
	}

	if(props != null) {
	    params.put("redirectProps", props);
	}
	Log.notice("Redirecting with params: " + params);
	if(!send("redirectInf", params)) {
	    return(false);
	}
	
	if (isPrimary && trusted ) {
            for (int i=0; i<secondaries.length; i++) {
                AuthRecord   secAR = secondaries[i];
                Terminal     secTerm;
		if (secAR == null || secAR == this) {
			//ignore this since this is already redirected.
			continue;
		}
		
		    // The secondary's terminal is read again after locking; if it has changed, continue
		    // first runs the finally block that unlocks, and then the loop locks the new terminal.
		    // A missing terminal makes the whole redirect return false, and later secondaries are
		    // not visited.
		    for(;;) {
			secTerm = secAR.getTerminal();
			if(secTerm == null) {
			    Log.notice("redirect: terminal object is null.");
			    return(false);
			}
			secTerm.lock();
			try {
			    if(secTerm != secAR.getTerminal()) {
				// terminal or stale 
				continue;
			    }
			    secAR.redirect(attributes, trusted);
			} finally {
			    secTerm.unlock();
			}
			break;
		    }
	    }
	}
	// A terminal left disabled while an action was pending is enabled again once the redirect has
	// gone out.
	if(terminal.isActionPending()) {
	    terminal.setActionPending(false);
	    terminal.enable();
	}
	return(true);
    }

    /**
     * Writes the command and its parameters to the terminal; after destroy nothing is sent and
     * false is returned.
     */
    public
    boolean
    send(String command, Hashtable params)
    {
	if(destroyed) {
	    return false;
	}
	return terminal.write(command, params);
    }

    /**
     * Sends a controlInf. A non-primary record, or a request without "cid" and "head", goes to
     * this record's own terminal. A primary with either key forwards it to secondaries chosen by
     * slot index equal to head, by terminal id equal to cid, or all of them when cid is "all". The
     * loop stops after the first matching secondary that has a terminal, unless cid is "all". The
     * result is false in every case.
     */
    public
    boolean
    load(Hashtable params)
    {
	String controller = (String)params.get("cid");
	String head = (String)params.get("head");
	
	if (destroyed) {
	    return false;
	}

	if ((controller == null && head == null) || isPrimary == false) {
	    Log.debug("AuthRecord::load " + params);
	    send("controlInf", params);
 	} else {
	    int    headIdx =  -1;
	    if(head != null) {
		// Integer.decode accepts "1" as well as "0x1"; the index counts slots in the group's DTU
		// CID order.
		headIdx = Integer.decode(head).intValue();
	    }
	    if (controller == null) {
		controller = "";
	    }
	    Log.debug("AuthRecord::load secondary " + controller + " or " + head );
	    for(int i=0; i<secondaries.length; i++) {
		AuthRecord secAR = secondaries[i];
		Terminal   secTerm;
		if (secAR == null ) {
			continue;
		}
		if (secAR.terminalId != null) {
		    Log.debug("secAR.cid " + secAR.terminalId);
		    if (headIdx == i || controller.equals("all") || secAR.terminalId.equals(controller)) {
			secTerm = secAR.getTerminal();
			Log.debug("secAR.cid found " + secAR.terminalId);
			if(secTerm != null) {
			    secTerm.lock();
			    try {
				if(secTerm == secAR.getTerminal()) {
				    secAR.send("controlInf", params);
				    Log.debug("AuthRecord::load " + params);
				}
				if (!controller.equals("all")) {
				    break;
				}
			    } finally {
				secTerm.unlock();
			    }
			}
		    }
		}
	    }
	}
	return false;
    }

    /**
     * Uses the terminal's rendered address and the UDP port from the last connRsp(String).
     */
    public
    boolean
    connect(String detail)
    {
	return(connect(detail, terminal.renderIpa(), udpPort));
    }

    /**
     * Builds and sends connInf for this terminal. The token name falls back to the client's global
     * name, and crypto is set up for that token; if that fails, nothing is sent and false is
     * returned. The parameters carry the module, the token, access=allowed and each crypto and
     * useReal value that exists. When multihead policy is enabled and this terminal is its group's
     * primary, the job queue is started and the secondaries array is allocated. If the send fails,
     * the session is disconnected at ipa.
     */
    public
    boolean
    connect(String detail, InetAddress ipa, String port)
    {	
	Hashtable params;

	if(!mutex.assertOwner()) {
	    Log.unexpectedError("connect:: Assertion failed.");
	    System.exit(1);
	}
	
	if(destroyed) {
	    return false;
	}

	params = new Hashtable(6);

	if(tokenName == null) {
	    tokenName = client.getGlobalName();
	}

	params.put("module", client.getModuleName());
		
	if(connected) {
	    Log.unexpectedError("AuthRecord.connect: " + tokenName + " already connected");
	}
	// connected is set only later, in connRsp, once session.connect succeeds; a successful send
	// leaves it false.
	connected = false;
	
	if(tokenName != null) {
	    params.put("token", tokenName);
	
	    if(!setupCrypto(tokenName)) {	
		return false;
	    }
	}
	// Each connect made while a token is in expects one more connRsp, and the count is taken back
	// below if the send fails.
	if (tokenIn) {
	    expecting++;
	}
	params.put("access", "allowed");  
	String str;
	if ((str = crypto.getMyDHMsg()) != null) {
	    params.put("serverDH", str);
	}
	if ((str = crypto.getServerRandom()) != null) {
	    params.put("serverRand", str);
	}
	if ((str = crypto.getSignature()) != null) {
	    params.put("signature", str);
	}
	if ((str = crypto.getEncUpType()) != null) {
	    params.put("encUpType", str);
	}
	if ((str = crypto.getEncDownType()) != null) {
	    params.put("encDownType", str);
	}
	if((str = terminal.getUseReal()) != null) {
	    params.put("useReal", str);
	} 

	Admin admin = Admin.getAdmin();

	if( admin!=null ) {
	  admin.getPolicyAttributes();
	  if( UTPolicyAttributes.isMultiheadEnabled() ) {

	    String primaryId;
	    UTDtuGroup[] grpInfo;

	    // Find the primary, Multihead group ...
	    primaryId = admin.getDtuGrpPrimByDtuCID(terminalId,
			"MULTIHEAD");

	    if (primaryId!=null && primaryId.equals(terminalId)) { // Primary connects
		startJobQGroup(); //Create job queue when primary connects only if multiheaded
		primary = this;
		isPrimary = true;
		groupTerminalId = terminalId;
		grpInfo = admin.getDtuGrpByDtuCID(primaryId,
					    "MULTIHEAD");
		if (grpInfo != null) {
		    groupInfo = grpInfo[0];
		    // One slot for each terminal in the group; the primary takes its own slot when the
		    // group's list has its id at the primary index.
		    secondaries = new AuthRecord[groupInfo.getNDtus()] ; 
		    Log.debug("AuthRecord:: Num of Secondaries = " + secondaries.length);
		    String[] terminalIds = groupInfo.getDtuCIDs();
		    int primIdx = groupInfo.getPrimaryIdx();
		    if (terminalId.equals(terminalIds[primIdx])) {
			secondaries[primIdx] = this;
		    }
		}
            }
          }
        }

	if(send("connInf", params)) {
	    lastExist =
		adminEvent("exist=true,session=true", lastExist, firmware);
	    if(detail == null) {
		Log.notice("CONNECT " + terminalId + ", " +
			tokenName); 
	    }
	    else {
		Log.notice("CONNECT " + terminalId + ", " + 
			tokenName + ", " + detail);
	    }
	    return(true);
	}
	if (tokenIn) {
	    expecting--;
	}
	connected = false;

	if(session != null) {
		session.disconnect(ipa.getHostAddress());
	}
	Log.unexpectedError(getName() + " cannot send connInf, " +
				"disconnecting session");
	    Log.unexpectedError(tokenName + " connect failed: " +
					"cannot send connInf");
	return(false);
    }

    /**
     * Disconnects without the destroyClient flag; the record is still destroyed afterwards.
     */
    public
    void
    disconnect(String reason)
    {
	disconnect(reason, false);
    }

    public
    void
    disconnect(String reason,  boolean destroyClient)
    {
	disconnect(reason, destroyClient,  false);
    }

    /**
     * Secondaries are disconnected first, each under its own terminal lock, with drop set when
     * this record has a session. A discInf then goes to the terminal when drop is set or a session
     * exists, and the session is ended. A secondary without a session instead queues
     * primaryConnect on its primary, passing itself. The record is then destroyed, except when the
     * reason is "destroy".
     */
    public
    void
    disconnect( String reason,
		boolean destroyClient,
		boolean drop)				// simple disc msg to term
    {				
	Hashtable  params;

	if (!mutex.assertOwner()) {
	    Log.unexpectedError("disconnect:: Assertion failed.");
	    System.exit(1);
	}
	if (destroyed) {
	    return;
	}

	// Disconnect all secondaries first.
	if (isPrimary) {
            for (int i=0; i<secondaries.length; i++) {
                AuthRecord   secAR = secondaries[i];
                Terminal     secTerm;
		if (secAR == null || secAR == this) {
			//ignore this since this is already destroyed.
			continue;
		}
		
		    for(;;) {
			secTerm = secAR.getTerminal();
			if(secTerm == null) {
			    break;
			}
			secTerm.lock();
			try {
			    if(secTerm != secAR.getTerminal()) {
				// terminal or stale 
				continue;
			    }
			    secAR.disconnect(reason, destroyClient, //destroyClient 
					       session != null   //drop
					    );
			} finally {
			    secTerm.unlock();
			}
			break;
		    }
	    }
	}
	if (reason != null) {
	    Log.notice("DISCONNECT " + terminalId + ", " + tokenName + " " +
		    reason);
	} else {
	    Log.notice("DISCONNECT " + terminalId + ", " + tokenName );
	}
	if(drop ||  (session != null) ) {
	    params = new Hashtable();
	    if(client != null) {
		params.put("module", client.getModuleName());
	    }
	    else {
		Log.unexpectedError("AuthRecord.disconnect: Null Client");
	    }
	    params.put("access", "denied");
	    send("discInf", params);
	    connected = false;
	    udpPort = null;
	    if(session != null) {
	      session.disconnect(ipAddress);
	    }else {
		try {
		    // Failures to submit are only logged.
		    jobQueue.submit(new AuthRecord(), primary, m_connRsp,
			   new Object[] {this}, false);
	        }
		catch (Exception e) {
	   	    Log.unexpectedError("AuthRecord:: disconnect : " + e);
		}
	    }
	} 
	// destroy calls this method with reason "destroy" before it sets destroyed; without this check
	// the two would call each other again and again.
	if(!"destroy".equals(reason)) {
	    destroy();
	}
    }

    /**
     * cause is only logged. A busy record whose token still has an active session id with the
     * session manager is left alone. Otherwise a terminal with a pending action is enabled, the
     * record is disconnected, which destroys it, and the record is marked terminated.
     */
    public
    void
    terminate(int cause, boolean dontDisconnect)
    {
	Log.debug("terminate: " + tokenName +
		" join=" + cause);	
	if (!mutex.assertOwner()) {
	    Log.unexpectedError("terminate:: Assertion failed.");
	    System.exit(1);
	}
	if (destroyed) {
	    return;
	}

	if (!isIdle() &&
	    SessionManager.readActiveSessionId(tokenName) != null) {
	    Log.debug("terminate: session still configured: " + tokenName);
	    return;
	}

	if (terminal.isActionPending()) {
	    terminal.enable();
	}
	disconnect("session terminated", true);
	terminated = true;
    }

    /**
     * Idle only when the "x_idle" annotation is exactly "true"; it needs the mutex, as
     * getAnnotation does.
     */
    private
    boolean
    isIdle()
    {
	String vstr;

	vstr = (String)getAnnotation("x_idle");
	if(vstr != null && (vstr.equals("true"))) {
	    return(true);
	} else {
	    return(false);
	}
    }

    public
    boolean
    isTerminated()
    {
	return destroyed || terminated;
    }

    /**
     * Destroys the secondaries first, each under its own terminal lock. A connected record is then
     * disconnected, and an unconnected record with a session still sends discInf. Next the record
     * is marked destroyed, the admin is told the terminal is gone, controllers are destroyed, and
     * the record leaves all three tables. The token file is rewritten for some token types, and
     * the fields are cleared.
     */
    public
    void
    destroy()
    {
	Hashtable params;
	Controller controller;

	if(!mutex.assertOwner()) {
	    Log.unexpectedError("destroy:: Assertion failed.");
	    System.exit(1);
	}

	if(destroyed) {
	    return;
	}

	// Destroy all secondaries first.
	if (isPrimary) {
            for (int i=0; i<secondaries.length; i++) {
                AuthRecord   secAR = secondaries[i];
                Terminal     secTerm;
		if (secAR == null || secAR == this) {
			//ignore this since this is already destroyed.
			continue;
		}
		    for(;;) {
			secTerm = secAR.getTerminal();
			if(secTerm == null) {
			    break;
			}
			secTerm.lock();
			try {
			    if(secTerm != secAR.getTerminal()) {
				// terminal or stale 
				continue;
			    }
			    secAR.destroy(); 
			} finally {
			    secTerm.unlock();
			}
			break;
		    }
	    }
	}

	if(connected) {
	   // A secondary passes drop so its terminal gets discInf even without a session; a primary
	   // sends it only when it has a session.
	   disconnect("destroy", false, !isPrimary); //Do this only if connected
	}
	/* We are destroying this.. Send discInf */
	else if(session != null) {
	    params = new Hashtable();
	    if(client != null) {
		params.put("module", client.getModuleName());
	    }
	    else {
		Log.unexpectedError("AuthRecord.destroy: Null Client");
	    }
	    params.put("access", "denied");
	    send("discInf", params);
	}

	// Set only after disconnect, which returns at once on a destroyed record.
	destroyed = true;

	Log.notice("DESTROY " + tokenName + " lifetime=" + 
		(System.currentTimeMillis() - createTime));
	lastExist = adminEvent("exist=false,session=false", lastExist, firmware);


	for(Enumeration ctrlEnum = taggedControllers.keys(); ctrlEnum.hasMoreElements();) {
	    String tag = (String)ctrlEnum.nextElement();
	    Log.debug("AuthRecord:: destorying controller: " + tag);
	    controller = (Controller)taggedControllers.get(tag);
	    if (controller != null) {
		controller.destroy();
            }
	}

	// The socket key is read from the terminal here, before the terminal reference may be cleared
	// below.
	if(terminal.getAuthIPAandPortString() != null) {
	    bySocket.remove(terminal.getAuthIPAandPortString());
	}
	if(terminalId != null) {
	    byTerminalId.remove(terminalId);
	}
	if(session != null) {
	    bySid.remove(session.sessionId.toString());
	}

	String tName;
	if (tokenName != null) {
	  // The type is the text before the first dot, for example "mobile.abc" gives "mobile". The
	  // non-short-circuit '|' evaluates all three tests but yields the same result as '||'.
	  tName=tokenName.substring(0,tokenName.indexOf("."));
	  if (tName.equals("mobile")|tName.equals("escape")|tName.equals("auth")) { 
	    dpyTokReplace(tokenName);
	  }
	}

	// Clear everything !!
	terminalId = null;
	name = null;
	tokenName = null;
	udpPort = null;
	// The terminal reference is kept while the terminal reports a pending action.
	if(!terminal.isActionPending()) {
	    terminal = null;
	}
	firmware = null;
	taggedControllers = null;
	client = null;
	session = null;

	clientCreated = false;

	lastExist = null;

        // Entries are removed before the table is dropped, and each annotation accessor returns
        // null after destroy anyway.
        if(annotations!=null) {	
	    Enumeration keys = annotations.keys();
	    while( keys.hasMoreElements() ) {
	        Object o = keys.nextElement();
	        annotations.remove(o);
	    }
	    annotations = null;
	}
	
	Log.debug("AuthRecord.destroy completed");
    }

    /**
     * Rewrites the token file named after currToken under a fixed directory. Each line is split at
     * '='. TOKEN and DISPLAY lines are kept and remembered, INSERT_TOKEN and TOKEN_SET lines are
     * replaced by the TOKEN value read so far, and other lines are copied. For example,
     * TOKEN=card.9 followed by INSERT_TOKEN=mobile.x gives INSERT_TOKEN=card.9. The file is then
     * written back, and the modification time of the session process file named after DISPLAY is
     * set to now.
     */
    private static void dpyTokReplace(String currToken)
    {

        File f;
        BufferedReader br = null;
        PrintWriter pw;
        String sessionProcPath = null;
        String token = null;
        String display = null;
        String key;
        String value;

        String filePath = "/var/opt/SUNWut/ctokens/" + currToken;
        f = new File(filePath);

    	if(!f.exists()) {
            Log.debug("AuthRecord::dpyTokReplace:ctoken file" + filePath + " doesnot exist");
            return;
        }

        //read ctokens file to obtain token and display #
        try {
	    br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
	    String line = null;
	    StringTokenizer st = null;
	    StringBuffer sb = new StringBuffer("");

	    while(( line = br.readLine() ) != null)
	    {
	        // A line without a value makes nextToken throw; the exception handler logs it and the
	        // file is not rewritten.
	        st = new StringTokenizer(line,"=");
	        key = st.nextToken();
	        value = st.nextToken();
	        if(key.equals("TOKEN")){
	            token = value;
		    sb.append(line+"\n");
	            continue;
	        } else if(key.equals("DISPLAY")) {
	            display = value;
		    sb.append(line+"\n");
		    continue;
	        } else if(key.equals("INSERT_TOKEN")) {
		    sb.append("INSERT_TOKEN="+token+"\n");
		     continue;
	        } else if(key.equals("TOKEN_SET")) {
		    sb.append("TOKEN_SET="+token+"\n");
		     continue;
	        }
	       sb.append(line+"\n");
	    }
	    br.close();

	    //truncate to zero length
	    pw = new PrintWriter(new FileOutputStream(f));

	    //write out the buffer
	    pw.print(sb);
  	    pw.close();

            //check for sessionProc file
            sessionProcPath = "/tmp/SUNWut/session_proc/" + display;
            File sesProFile = new File(sessionProcPath);
            if(!sesProFile.exists()) {
                Log.unexpectedError("Error: AuthRecord::dpyTokReplace:sessionProc file" + sessionProcPath + " doesnot exist");
            	return;
            }
            // setLastModified works like a touch of the file, giving it the current time.
            if(!sesProFile.setLastModified(System.currentTimeMillis())) {
		Log.unexpectedError("Error: AuthRecord::dpyTokReplace:touch failed for sessionProc file " + sessionProcPath);
            }
	} catch(Exception e) {
	    Log.unexpectedError("AuthRecord::dpyTokReplace: " + e);
	    try { if (br != null) br.close(); } catch (IOException ie) { }
	}
    }

    public
    String
    getDefaultSessionHost()
    {
        return (Configuration.sessionHost);
    }

    public
    int
    getDefaultSessionPort()
    {
        return (Configuration.sessionPort);
    }

   /**
    * Returns the cached Properties unchanged unless the file's modification time differs from the
    * time stored in it under "=lastReadTime". Otherwise the file is read again and the new time is
    * stored. For example, a cache holding 1000 with the file still at 1000 is returned without
    * reading. A missing name, a missing file or a read error returns null, and callers store that
    * null, so the next call reads the file again.
    */
   private
   static
   Properties
   refreshProperties(String fileName, Properties oldProperties)
   {
	File f;
	long ltm;
	InputStream fs = null;
	boolean reload = false;
	Long li;


	if (fileName == null) {
	    Log.configError("refreshProperties: no filename");
	    return null;
	}

    	f = new File (fileName);
	if (!f.exists()) {
	   Log.configError("refreshProperties: file non-existent: " + fileName);
	   return null;
	}

	ltm = f.lastModified();

   	if (oldProperties != null) {
      	    li = (Long) oldProperties.get("=lastReadTime");

	    if (li.longValue() != ltm) {
	        reload = true;
	    }
        } else {
            reload = true;
        }

        if (reload) {
	    Log.debug ("refreshProperties: rereading " + fileName);
	    try {
                fs = new BufferedInputStream(new FileInputStream(f));
		oldProperties = new Properties();
		oldProperties.load(fs);
		fs.close();
	    } catch (Exception e) {
		Log.configError("cannot read properties file:" + fileName);
		try { if (fs != null) fs.close(); } catch (IOException ie) { }
		return null;
	    }
	    oldProperties.put("=lastReadTime", new Long(ltm));
	}

	return oldProperties;
    }

   /**
    * Looks up "<type>.start" in the session types file, for example "sessionrefused.start", and
    * returns null when there is no such entry. The process exits if the file cannot be read.
    */
   public
   String
   getServiceStartCommand(String sType)
   {

        sessionTypes = refreshProperties(Configuration.sessionTypesFileName, sessionTypes);
        if (sessionTypes == null) {
                Log.configError("Cannot read session types");
                System.exit(1);
        }

	return (String)sessionTypes.get(sType+".start");

   }

   /**
    * Same lookup with the ".stop" suffix.
    */
   public
   String
   getServiceStopCommand(String sType)
   {

        sessionTypes = refreshProperties(Configuration.sessionTypesFileName, sessionTypes);
        if (sessionTypes == null) {
                Log.configError("Cannot read session types");
                System.exit(1);
        }

	return (String)sessionTypes.get(sType+".stop");

   }

    /**
     * Names have the form prefix.startMillis.counter, for example "a.5000.1", then "a.5000.2";
     * without a prefix property they are "5000.1" and so on. The method is static synchronized, so
     * the counter gives distinct names within this JVM.
     */
    private static synchronized String uniqueTransientName()
    {
	if(uniquePrefix == null) {
	    String prefix = (String)System.getProperties().get("prefix");
	    
	    if(prefix != null) {
		prefix += ".";
	    } else {
		prefix = "";
	    }
	    uniquePrefix = prefix + System.currentTimeMillis() + ".";
	}
	uniqueNumber++;

	return uniquePrefix + uniqueNumber;
    }

    /**
     * A null controller removes the tag; a null tag throws. After destroy the call is ignored.
     */
    public
    void
    setController(String tag, Controller control)
			    throws Exception
    {
	if (destroyed) {
	    return;
	}

	if (tag == null) {
	    Exception e = new Exception("Controller is not tagged.");
	    e.fillInStackTrace();
	    throw e;
	} 
	if (control != null) {
	    taggedControllers.put(tag, control);
	    Log.debug("AR: controller added: tag = " + tag + " control = " + control);
	} else {
	    taggedControllers.remove(tag);
	}

    }

    /**
     * Passes a controller response to the controller registered under the response's "tag".
     * Without a tag, the last key the enumeration returns is used, and Hashtable order is
     * unspecified, so which of several controllers gets the response is not defined.
     */
    public
    void
    controlRsp(Hashtable params)
    {
	String tag;
	Controller controller = null;


	if(!mutex.assertOwner()) {
	    Log.unexpectedError("controlRsp:: Assertion failed.");
	    System.exit(1);
	}
	
	if (destroyed) {
	    return;
	}

        tag = (String) params.get("tag");
	if (tag == null) {
	   for (Enumeration ctrlEnum = taggedControllers.keys();
                ctrlEnum.hasMoreElements(); ) {
                tag = (String)ctrlEnum.nextElement();
           }
	    Log.debug("Get the last tag from hash. Old firmare");
	}
	if (tag != null) {
	    controller = (Controller)taggedControllers.get(tag);
            if (controller != null) {
		controller.response(params);
            } else {
                Log.notice("No tagged controller  available to handle message: " + params);
	    }
	} else {
		Log.notice("No controller available to handle message: " + params);
	}
    }
    /**
     * Admin lookup; null after destroy or when there is no admin.
     */
    public 
    RawToken
    getRawToken(String tokenId) {

	if (destroyed) {
	    return null;
	}

	RawToken rawToken = null;

	Admin admin = Admin.getAdmin();

	if(admin != null) {
	    rawToken = admin.getRawToken(tokenId);
	}

        return rawToken;

    }

    /**
     * Admin lookup; null after destroy or when there is no admin.
     */
    public 
    LogicalToken
    getLogicalToken(String tokenName) {

	if (destroyed) {
	    return null;
	}

	LogicalToken logicalToken = null;

	Admin admin = Admin.getAdmin();

	if(admin != null) {
	    logicalToken = admin.getLogicalToken(tokenName);
	}

        return logicalToken;

    }

    /**
     * Runs on the primary through the job queue, with the primary's terminal locked by taskEvent.
     * It repeats the primary's connect so the new secondary's address is included. If the primary
     * has been destroyed meanwhile, connRsp returns true and the secondary's terminal is closed.
     */
    public
    boolean
    primaryConnect(AuthRecord secAr)
    {
	boolean flag;

	Log.debug("AuthRecord::Primary connected:: " + connected);
	flag = connRsp(true);
	if(!flag) {
	    return(flag);
	}

	/* If a secondary queued this on a destroyed primary then recycle its DTU. Else return true */
	if(destroyed && (secAr != null) && (secAr.terminal != null)) {
	    Log.debug("AuthRecord::primary destroyed. Recycle DTU ");
	    secAr.terminal.close();
	}  

	return(true);
    }

    /**
     * Records the UDP port the terminal reported, then handles the reply as a normal connect
     * response.
     */
    public
    boolean
    connRsp(String port)
    {
	udpPort = port;
	return(connRsp(false));
    }

    /**
     * Handles a connect response. A primary builds multihead parameters from every secondary slot,
     * and a record outside a group adds its own key and MTU. A secondary counts down its expected
     * replies and, at zero, queues primaryConnect on the primary instead of starting a session.
     * Other records create the client; if that fails, a discInf goes out or the session is
     * disconnected. When the count reaches zero with the token in, the session connects. A session
     * that cannot connect destroys this record.
     */
    public
    boolean
    connRsp(boolean connectPrimary)
    {
	boolean      connect = false;
	Hashtable    parameters;
	AuthRecord   secAr;
	StringBuffer mhParams = new StringBuffer("");

	parameters = new Hashtable(6);

	if(!mutex.assertOwner()) {
	    Log.unexpectedError("AuthRecord::connRsp:: Assertion failed.");
	    System.exit(1);
	}
    /*If connectPrimary then this is a call from primary
       (recycled or destroyed in which case can ignore)
    */
	if ((connectPrimary && !connected) || (destroyed)) {
	   //Primary connected later, secondaries already got the conn msg
	   Log.debug("AuthRecord:: connRsp returning as primary not connected");
	   return(true);
	}

	// If primary then put all secondaries info for primary on secondary
	if (isPrimary) {
	   for (int i=0; i<secondaries.length; i++) {
	       secAr = secondaries[i];
	       if (secAr != null && secAr.udpPort != null) {
		   String          key;
		   Crypto          secCrypto;
		   Terminal        secTerm;

		   secCrypto = secAr.getCrypto();
		   secTerm = secAr.getTerminal();

		   mhParams.append(" ip" + i + "=" + secAr.ipAddress +
			  " port" + i + "=" + secAr.udpPort);
		   key = null;
		   if(secCrypto != null && (key = secCrypto.getMasterKey()) != null) {
                       mhParams.append(" key" + i + "=" + key);
		   } 
		   if(secTerm != null) {
		       int sockMtu = secTerm.getMTU();
		       if(sockMtu != 0 && sockMtu != 1500) {
			   mhParams.append(" mtu" + i + "=" + sockMtu);
		       }
		   }
	       } else {  // Display UDP port = for all
	   		// An empty slot still adds its ip and port keys with empty values, so every index
	   		// appears in the list.
	   		mhParams.append(" ip" + i + "=" + " port" + i + "= ");
	       }
	   }
		
	   //Primary's crypto goes
	   String          key = null;
	   if (crypto != null && (key = crypto.getMasterKey()) != null) {
               mhParams.append(" encUp="   + crypto.getEncUpType());
               mhParams.append(" encDown=" + crypto.getEncDownType());
	   }
	   mhParams.append(" " + groupInfo.getPrivateData());
	} else {  //secondary also need key info
	   if (primary == null) {
		String          key = null;
		if (crypto != null && (key = crypto.getMasterKey()) != null) {
               	    mhParams.append(" key="   + key);
               	    mhParams.append(" encUp="   + crypto.getEncUpType());
               	    mhParams.append(" encDown=" + crypto.getEncDownType());
	        }
		if(terminal != null) {
		   int sockMtu = terminal.getMTU();
		   Log.notice("MTU = " + sockMtu);
		   if(sockMtu != 0 && sockMtu != 1500) {
		       mhParams.append(" mtu=" + sockMtu);
		   }
		}
	   }
	}

	if(!isPrimary && primary != null) {
	    Log.debug("AuthRecord::connRsp of secondary,  calling primary: " + primary);
	    // A duplicate or unexpected reply resets the count to zero and goes no further for a
	    // secondary.
	    if(expecting <= 0) {
		Log.debug("AuthRecord::Protocol error:unexpected connRsp");
		expecting = 0;
	    } else {
		expecting--;
		if(expecting == 0) {

		    // The secondary is marked connected here, because its session runs through the
		    // primary.
		    connected = true;
		    if(primary.isTerminated()) {
                       Log.debug("AuthRecord::Primary has been terminated.. do not queue secondary");
			return(false);
		    }
		    try {
			jobQueue.submit(new AuthRecord(),
			    primary,
			    m_connRsp,
		            new Object[] {this},
			    false);
			    
	            } catch (Exception e) {
		        Log.unexpectedError("AuthRecord:: connRsp : " + e);
		    }
		}
	    }
	    return(true);
	}
	    
	parameters.put("module", client.getModuleName());

	// createClient returns true at once when the client already exists, so repeated responses do
	// not run the command again.
	if(!createClient()) {
	    String cause;

	    if(tokenName != null) {
		parameters.put("token", tokenName);
	    }

	    cause = "cannot init session";
	    parameters.put("cause", cause);
	    parameters.put("access", "denied");

	    if (session != null) {
	       disconnect(cause);
	    } else {
	       send("discInf", parameters);
	    }
	    
	    return(false);
	}

	// From primaryConnect, the session is connected again only if the primary is already
	// connected, so it picks up the new multihead parameters.
	if(connectPrimary) {
	    if(tokenIn && connected) {
		connect = true;
	    }
	}
	else {
	    if(expecting <= 0) {
		Log.debug("AuthRecord::Protocol error:unexpected connRsp");
		expecting = 0;
	    }
	    else {
		expecting--;
		
		if(expecting == 0) {
		    if(tokenIn && !connected) {
			connect = true;
		    }
		}
	    }
	}

	if(connect) {
	    Log.debug("Invoking session.connect");
	    // The session is connected with this record's address, the last reported UDP port and the
	    // multihead parameter string.
	    if(!session.connect(ipAddress, udpPort, mhParams.toString())) {
		Log.unexpectedError("Cannot connect on port change");
		destroy();
	    }
	    else {
		if(!connected) {
		    connectTime = System.currentTimeMillis();
		    connected = true;
		}
	    }
	}

	return(true);
    }
	
	
    /**
     * A null value removes the key; requires the mutex and is ignored after destroy.
     */
    public
    void
    annotate(String key, Object  val)
    {
	if(!mutex.assertOwner()) {
	    Log.unexpectedError("annotate:: Assertion failed.");
	    System.exit(1);
	}
	if(destroyed) {
	    return;
	}

	if(val == null) {
	    annotations.remove(key);
	} else {
	    annotations.put(key, val);
	}
    }

    public
    Object
    getAnnotation(String key)
    {
	if(!mutex.assertOwner()) {
	    Log.unexpectedError("getAnnotation:: Assertion failed.");
	    System.exit(1);
	}
	if(destroyed) {
	    return(null);
	}
	
	return(annotations.get(key));
    }

    /**
     * Returns the table's own key enumeration, so later annotate calls change the table it
     * enumerates.
     */
    public
    Enumeration
    getAnnotationKeys()
    {
	if(!mutex.assertOwner()) {
	    Log.unexpectedError("getAnnotationKeys:: Assertion failed.");
	    System.exit(1);
	}

	if(destroyed) {
	    return(null);
	}
	
	return(annotations.keys());
    }

    public
    boolean
    isGroupManagerEnabled()
    {
	return(Configuration.enableGroupManager);
    }

    public
    Integer
    getAuthPort()
    {
	return(new Integer(Configuration.port));
    }

    /**
     * Compares the cookie a service presents with the one made by the last createClient; before
     * any createClient the stored cookie is null.
     */
    public
    boolean
    compareCookie(String serverCookie)
    {
	boolean match;

	match = Utils.cookieMatch(serverCookie, callbackCookie);
	Log.debug("compareCookie: match = " + match);
	return(match);
    }

    public
    String
    getTokenSet()
    {
	return(terminal.getTokenSet());
    }

    /**
     * Called by connect for each token. Crypto is reset, then the token's configuration is read,
     * and a failed read returns false. The session type is then set from the terminal's client
     * random, which may be null, and the challenge is processed only when that random exists.
     */
    public
    boolean
    setupCrypto(String tokenName)
    {
	String clientRandom;

	clientRandom = terminal.getClientRandom();

	crypto.resetCrypto();
	if(!crypto.readConfig(tokenName)) {	
	    return(false);
	}
	crypto.setSessionType(clientRandom);

	if(clientRandom != null) {
	    crypto.processChallenge(clientRandom);
	}

	return(true);
    }
}
