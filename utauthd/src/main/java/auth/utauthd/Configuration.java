/*
 * Reads the daemon's settings into static fields that other classes of the package read directly.
 * options parses the command line, then calls loadProps, printProps and finally applies any -p
 * port. loadProps loads the properties file and sets up syslog and Log, because later steps log
 * errors through Log. It then fills each setting from its key or keeps the field's default, and
 * loads the smart card files and terminal tokens. It reads the policy file last. Any missing
 * mandatory item prints or logs an error and exits the process with status 1.
 */
package auth.utauthd;

import auth.sdk.Log;
import auth.sdk.ParseOptions;
import auth.sdk.Syslog;
import auth.sdk.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/* --------------------------------------------------------------------------
 * Package auth.utauthd
 * File Configuration.java
 * Desc Configuration data
 * --------------------------------------------------------------------------
 */

public final class Configuration {

    /* Operating system and directory constants */
    static final String lineSeparator = System.getProperty("line.separator");
    /**
     * Default only. loadProps replaces it with the directory of the properties file actually
     * loaded, and that directory is the base for the relative sessionTypesFile, token.equiv,
     * policy and smartcardConfigSource paths.
     */
    static String configDir = File.separator + "etc" + File.separator + "opt"
        + File.separator + "SUNWut";
    /**
     * Replaced by the tokenDir property when it is present.
     */
    static String tokenDir = File.separator + "var" + File.separator + "opt"
        + File.separator + "SUNWut" + File.separator + "tokens";

    static Hashtable terminals;
    /**
     * Holds one Vector per .cfg file, each built by readSmartCardConfig, in sorted file-name
     * order.
     */
    static Vector scConfigData;
    

    /**
     * Keeps every key of the properties file after loadProps, so it can be queried later for keys
     * this class does not copy into fields.
     */
    protected static Properties props = new Properties();
    static File root;
    /**
     * Given in seconds in the file but held in milliseconds after loadProps. For example, the
     * default 60 becomes 60000.
     */
    static int timeout = 60;    // seconds
    static int workers = 5;
    /**
     * Passed to AuthRecord.initTickets as soon as it is parsed.
     */
    static int maxStarting = 3;
    static int controllers = 2;
	
    /**
     * Stays null unless token.equiv is set, in which case it becomes a path under configDir.
     */
    static String namesFileName = null;
	static String policyFileName = null;
        
    static int port = 7009;
    static int cbport = 7010;
    static int gmport = 7009;

    static String deviceManagerHost = "localhost";
    static int deviceManagerPort = 7011;
    static int gmKeepAliveInterval = 20;
    static boolean enableMulticast = true;
    /**
     * Null until loadProps runs. After that, both this and gmSignatureFile are the empty string
     * when their property is absent.
     */
    static String multicastAddress = null;
    static int multicastTTL = 1;
    static String gmSignatureFile = null;
    /**
     * Both this and smtimeout are seconds in the file and milliseconds after loadProps. smtimeout
     * stays 0 unless it is configured.
     */
    static int cbtimeout = 45;	// seconds
    static int smtimeout = 0;	// seconds
    static boolean allowFWLoad = true;
    static boolean waitFlag = false;
    static boolean allowLANConnections = false;
    static boolean terminateEnable = false;
    static boolean allowAnnotations = false;
    static boolean termAddrIsSecret = true;
    static boolean reportAllDesktopEvents = false;
    static boolean forceSessionLocation = true;
    static boolean enableGroupManager = true;
    static boolean enableLoadBalancing = false;
    static int gmDebug = 0;
    static String smartcardConfigSource = null;
    static String terminalTokensProp = null;
    /**
     * Holds the lower-cased names from the terminalTokens property, followed by "pseudo".
     */
    static Vector terminalTokens;

    public final static String msgTagKey = "tag";

    // --------------------------------------------------------------------------
    // Configured SessionManagers
    // --------------------------------------------------------------------------
    static String configFile = configDir + File.separator + "auth.props";
    static String sessionHost = "localhost";
    static int sessionPort = 7007;
    /**
     * Mandatory. loadProps exits if the sessionTypesFile key is missing, and otherwise stores the
     * name prefixed with configDir.
     */
    static String sessionTypesFileName = null;

    // --------------------------------------------------------------------------
    // Configured Security Modules
    // --------------------------------------------------------------------------
    static Vector modules;

    static boolean nonBlockRead = false;

    static {
	// The collections exist before any loading, so loadProps and its helpers can append to them
	// without null checks.
	terminals = new Hashtable(32);
	scConfigData = new Vector();
	modules = new Vector();
	terminalTokens = new Vector();
    }

    // --------------------------------------------------------------------------
    // Syslog support
    // --------------------------------------------------------------------------
    static int logFacility = 24;
    /**
     * These defaults apply only until loadProps replaces every priority with the value
     * Syslog.mapPriority returns for the configured name or its default name.
     */
    static boolean logAddTimeStamp = false;
    static int logPriClientError = 4;
    static int logPriDebug = Syslog.OFF;
    static int logPriNotice = 5;

    static int logPriWarning = 4;
    static int logPriConfigError = 0;
    static int logPriUnexpectedError = 3;

    /**
     * Must run once, before the other fields are read. Its order is fixed: configDir, then the
     * properties, then logging, then every setting, and finally the policy that depends on
     * configDir and Log.
     */
    static void
	loadProps (String configFileName) throws IOException {

	// A null argument means the default path configDir/auth.props.
	if (configFileName == null) {
	    configFileName = configFile;
	}
		
	File f = new File (configFileName);
	if (! f.exists()) {
	    
	    // The IOException message is only the file name, and options reports it as an unreadable
	    // properties file.
	    throw new IOException (configFileName);
	    
	}
        
	InputStream in = new BufferedInputStream (
            new FileInputStream (f));

	// Updating configDir here, before any relative name is resolved, places the session types,
	// token.equiv and policy files next to the properties file. For example, -c /tmp/x/auth.props
	// gives configDir /tmp/x.
	String path = f.getAbsolutePath();
	int lastSlash = path.lastIndexOf (File.separatorChar);
	if (lastSlash != -1) {
	    configDir = path.substring (0, lastSlash);
	}
	// Properties.load adds keys to props or replaces existing ones, so keys from an earlier load
	// stay unless the new file sets them again.
	props.load (in);
        in.close();

	// Parse Syslog configuration
	logAddTimeStamp = Boolean.valueOf(props.getProperty (
            "logAddTimeStamp", (new Boolean(logAddTimeStamp)).toString())
            ).booleanValue();

	// Log is not initialized yet at this point, so a bad facility or priority name can only be
	// reported on stderr before exiting.
	try {
	    logFacility = Syslog.mapFacility (
		props.getProperty ("logFacility", "daemon"));

	    logPriClientError = Syslog.mapPriority (
		props.getProperty ("logPriClientError", "warning"));

	    logPriDebug = Syslog.mapPriority (
		props.getProperty ("logPriDebug", "OFF"));
	    
	    logPriNotice = Syslog.mapPriority (
		props.getProperty ("logPriNotice", "notice"));
 
	    logPriConfigError = Syslog.mapPriority (
		props.getProperty ("logPriConfigError", "emerg"));
	    logPriUnexpectedError = Syslog.mapPriority (
		props.getProperty ("logPriUnexpectedError", "err"));
	    logPriWarning = Syslog.mapPriority (
		props.getProperty ("logPriWarning", "warning"));
	}
	catch (Exception e) {
	    System.err.println (
		"Cannot parse syslog configuration: " + e);
	    System.exit (1);
	}

	// Log.init must succeed before any Log.debug or Log.configError call below.
	try {
	    Log.init ("utauthd", logFacility, logAddTimeStamp,
		logPriDebug, logPriClientError,
		logPriUnexpectedError, logPriNotice, logPriWarning,
		logPriConfigError);
	}
	catch (Exception e) {
	    System.err.println (
		"Cannot initialize logging: " + e);
	    System.exit (1);
	}

	// Defaults to the working directory. A directory that does not exist throws an Error instead
	// of exiting.
	String moduleDir = props.getProperty ("moduleDir",
	    System.getProperty("user.dir"));
        if (moduleDir != null) {
	    root = new File (moduleDir);
	    if (! root.exists()) {
		throw new Error (root + " doesn't exist as server root"); //NOI18N
            }
	}
        // Integer.parseInt throws NumberFormatException on a malformed value, and options does not
        // catch it because it catches only IOException.
        timeout = Integer.parseInt (props.getProperty (
	    "timeout", (new Integer (timeout)).toString()));
	timeout = timeout * 1000;	// convert to ms.
	workers = Integer.parseInt (props.getProperty (
	    "workers", (new Integer (workers)).toString()));
        maxStarting = Integer.parseInt (props.getProperty (
	    "maxStarting", (new Integer (maxStarting)).toString()));
	// This call depends on maxStarting having just been parsed.
	AuthRecord.initTickets (maxStarting);

	controllers = Integer.parseInt (props.getProperty (
	    "controllers", (new Integer (controllers)).toString()));       

	sessionHost = props.getProperty ("sessionHost", sessionHost);
	sessionPort = Integer.parseInt (props.getProperty ("sessionPort",
	    (new Integer (sessionPort)).toString()));
	
	deviceManagerHost = props.getProperty ("deviceManagerHost", 
	    deviceManagerHost);
	
	// Use the utdevmgrd service port if one is registered
	int devMgrPort = Utils.getPortForService ("utdevmgrd", "tcp");
	// deviceManagerPort is not read from the properties. A registered utdevmgrd tcp port above 0
	// replaces the default 7011, and otherwise the default stays.
	if (devMgrPort > 0) {
	    deviceManagerPort = devMgrPort;
	}
	Log.debug ("devMgrPort = " + deviceManagerPort
	    + " port = " + devMgrPort);
	    
	sessionTypesFileName = props.getProperty ("sessionTypesFile", null);
	if (sessionTypesFileName == null) {
	    Log.configError ("sessionTypesFile not specified");
            System.exit (1);
	}
	// For example, sessionTypesFile=types under configDir /tmp/x gives /tmp/x/types.
	sessionTypesFileName = configDir + File.separator
	    + sessionTypesFileName;

	tokenDir = props.getProperty ("tokenDir", tokenDir);
	namesFileName = props.getProperty ("token.equiv");

	namesFileName = (namesFileName != null) ?
	    configDir + File.separator + namesFileName : null;

	policyFileName = props.getProperty ("policy");
        
	// A missing policy key is reported on stderr and in the log, then the process exits.
	if (policyFileName == null) {
	    String error =
		"No policy specified";
	    System.err.print (error + '\n');
	    Log.configError (error);
	    System.exit (1);
	}
     	// The policy file is read from a policy subdirectory of configDir. For example, policy=p1
     	// with configDir /tmp/x gives /tmp/x/policy/p1.
     	policyFileName = configDir + File.separator 
                            + "policy" + File.separator 
                            + policyFileName;

	port = Integer.parseInt (props.getProperty ("port",
	    (new Integer (port)).toString()));
	cbport = Integer.parseInt (props.getProperty ("cbport",
	    (new Integer (cbport)).toString()));
	gmport = Integer.parseInt (props.getProperty ("gmport",
	    (new Integer (gmport)).toString()));
	gmKeepAliveInterval = Integer.parseInt (props.getProperty (
	    "gmKeepAliveInterval", (new Integer (gmKeepAliveInterval)).toString()));
	enableMulticast = Boolean.valueOf (props.getProperty ("enableMulticast", 
	    (new Boolean (enableMulticast)).toString())).booleanValue();
	multicastTTL = Integer.parseInt (props.getProperty ("multicastTTL",
	    (new Integer (multicastTTL)).toString()));
	multicastAddress = props.getProperty ("multicastAddress", "");
	gmSignatureFile = props.getProperty ("gmSignatureFile", "");
	    
    	cbtimeout = Integer.parseInt (props.getProperty ("cbtimeout",
	    (new Integer (cbtimeout)).toString()));       
	
	// For example, the default 45 seconds becomes 45000 ms.
	cbtimeout = cbtimeout * 1000;	// convert to ms.
	smtimeout = Integer.parseInt (props.getProperty ("smtimeout",
	    (new Integer (smtimeout)).toString()));       
        smtimeout = smtimeout * 1000;

	allowAnnotations = Boolean.valueOf (props.getProperty (
            "allowAnnotations", (new Boolean (allowAnnotations)).toString())
            ).booleanValue();       
 
	allowFWLoad = Boolean.valueOf (props.getProperty (
            "allowFWLoad", (new Boolean (allowFWLoad)).toString())
            ).booleanValue();       
	
	allowLANConnections = Boolean.valueOf (props.getProperty (
            "allowLANConnections", 
            (new Boolean (allowLANConnections)).toString())
            ).booleanValue();       

	terminateEnable = Boolean.valueOf (props.getProperty (
            "terminateEnable", 
            (new Boolean (terminateEnable)).toString())
            ).booleanValue();
    
	termAddrIsSecret = Boolean.valueOf (props.getProperty (
	"termAddrIsSecret", 
	(new Boolean (termAddrIsSecret)).toString())
	).booleanValue();
 
	reportAllDesktopEvents = Boolean.valueOf (props.getProperty (
        "reportAllDesktopEvents", 
        (new Boolean (reportAllDesktopEvents)).toString())
        ).booleanValue(); 
    
	forceSessionLocation = Boolean.valueOf (props.getProperty (
        "forceSessionLocation", 
        (new Boolean (forceSessionLocation)).toString())
        ).booleanValue(); 

	enableGroupManager = Boolean.valueOf (props.getProperty (
        "enableGroupManager", 
        (new Boolean (enableGroupManager)).toString())
        ).booleanValue();

	enableLoadBalancing = Boolean.valueOf (props.getProperty (
        "enableLoadBalancing", 
        (new Boolean (enableLoadBalancing)).toString())
        ).booleanValue();

	gmDebug = Integer.parseInt (props.getProperty ("gmDebug",
	(new Integer (gmDebug)).toString()));
	
        smartcardConfigSource = props.getProperty ("smartcardConfigSource");
        // An empty value is treated the same as an absent one, so no smart card directory is
        // scanned.
        if (smartcardConfigSource != null && smartcardConfigSource.length() == 0) {
            smartcardConfigSource = null;
        }
        if (smartcardConfigSource != null) {
            loadSmartCardConfig (smartcardConfigSource);
        }
	terminalTokensProp = props.getProperty ("terminalTokens");
	// Tokens are split on whitespace. For example, "Card1 CARD2" stores "card1" and "card2".
	if (terminalTokensProp != null) {
	    StringTokenizer st 
		= new StringTokenizer (terminalTokensProp);
	    while (st.hasMoreElements()) {

		// Token names are stored in lower case
		terminalTokens.add (
		    st.nextToken().toLowerCase());
		    
	    }

	}
	// "pseudo" is appended every time, whether or not terminalTokens was set.
	terminalTokens.add ("pseudo");
	nonBlockRead = Boolean.valueOf (props.getProperty ("nonBlockRead",
	(new Boolean (nonBlockRead)).toString())).booleanValue();       
	
	// Runs last because policyFileName has just been resolved and Log is ready for the errors
	// loadPolicy reports.
	loadPolicy (policyFileName);
    }

    /**
     * Appends one Hashtable with keys name and param to modules for each line that is neither
     * empty nor starting with '#', in file order. A missing file or any read failure logs the
     * error and exits.
     */
    private static void loadPolicy (String configFileName) {

	String line = null;
	String secmod = null;
	String param = null;
	int spaceIdx = 0;
	BufferedReader br = null;

	File f = new File (configFileName);
	if (! f.exists()) {

	    Log.configError ("Policy file does not exist: " + configFileName);
	    System.exit (1);
	}    

	try {
	    br = new BufferedReader(new FileReader (f));
	}
 	catch (Exception e) {
	    
	    Log.configError ("" + e + ": " + configFileName);
	    System.exit (1);
     	}
	
	try {

	    while ((line = br.readLine()) != null) {
		
		// Lines starting with '#' are ignored in policy
		if (line.length() == 0 || line.startsWith("#")) {
		    
		    continue;
		}
    
		// Check if delim is not space but tab

		if ((spaceIdx = line.indexOf (' ')) != -1) {
		    // The first space wins over any tab. For example, "mod1  a b" gives name "mod1" and
		    // param "a b" after trimming.
		    secmod = line.substring (0, spaceIdx);
		    param = line.substring (spaceIdx).trim();
		}
		else { 
		    
		    int tabIdx;
		    
		    // A tab separator is used only when the line has no space at all.
		    if ((tabIdx = line.indexOf('\t')) != -1) {
			
			secmod = line.substring (0, tabIdx);
			param = line.substring (tabIdx).trim();
		    }
		    else {	// no delim found, at EOL
			// A line without any separator becomes a module with an empty param.
			secmod = line;
			param = "";
		    }
		}
		
		Hashtable mod = new Hashtable (2);
		mod.put ("name", secmod);      
		mod.put ("param", param);
		modules.addElement (mod);      
	    }
	    br.close();

	}
	catch (Exception e) {
	    Log.configError (
		"Error while reading policy file " + configFileName
		+ ": " + e);
	    System.exit (1);
	}
	
    }

    /**
     * Reads the *.cfg files of the directory, in name order, into scConfigData. A relative
     * directory is taken from configDir.
     */
    private static void loadSmartCardConfig (String source) {

	// A relative source is resolved against configDir, so this must run after loadProps has
	// updated configDir.
	File dir = new File (source);
	if (! dir.isAbsolute()) {
	    dir = new File (configDir, source);
	}
	String names[] = dir.list();
	// File.list returns null when the directory is missing or cannot be read. Startup then
	// continues with no smart card data after logging the error.
	if (names == null) {
	    Log.configError ("Smart card configuration not found: " + dir);
	    return;
	}
	// Sorting makes the order of scConfigData follow the file names rather than the order the file
	// system lists them in.
	Arrays.sort (names);
	for (int i = 0; i < names.length; i++) {
	    if (names[i].endsWith (".cfg")) {
		try {
		    scConfigData.addElement (
			readSmartCardConfig (new File (dir, names[i])));
		}
		catch (IOException e) {
		    // A file that fails to read is skipped, and the remaining files are still loaded.
		    Log.configError ("Cannot read " + names[i] + ": " + e);
		}
	    }
	}
    }

    /**
     * One smart card configuration file as SmartCardID reads it: element 0 the labels (label
     * name to the decimal index of the word it labels, and ConfigTokensSourceKey to the file),
     * then the words. A word that names a command is stored as its code; "..." is one data
     * word; name: labels the next word; # starts a comment.
     */
    static Vector readSmartCardConfig (File f) throws IOException {

	// codes starts empty, and only the SmartCardWordsImpl constructor is handed it before it is
	// queried below.
	Hashtable codes = new Hashtable();
	new SmartCardWordsImpl (codes);
	Hashtable labels = new Hashtable();
	Vector words = new Vector();
	// The labels table occupies element 0, so the first real word is at index 1.
	labels.put ("ConfigTokensSourceKey", f.getPath());
	words.addElement (labels);

	BufferedReader br = new BufferedReader (new FileReader (f));
	String line;
	while ((line = br.readLine()) != null) {
	    int i = 0;
	    // A '#' outside quotes ends the line's processing, because this loop stops when it reaches
	    // one.
	    while (i < line.length() && line.charAt (i) != '#') {
		int end = i;
		if (Character.isWhitespace (line.charAt (i))) {
		    i++;
		    continue;
		}
		// A quoted word is stored verbatim without the quotes, so it can hold spaces and '#'.
		if (line.charAt (i) == '"') {
		    end = line.indexOf ('"', i + 1);
		    // A quote with no closing partner runs to the end of the line.
		    end = (end < 0) ? line.length() : end;
		    words.addElement (line.substring (i + 1, end));
		    i = end + 1;
		    continue;
		}
		// A bare word ends at whitespace or '#'. For example, "abc#x" yields "abc", and the rest
		// of the line is a comment.
		while (end < line.length() && line.charAt (end) != '#'
		    && ! Character.isWhitespace (line.charAt (end))) {
		    end++;
		}
		String word = line.substring (i, end);
		i = end;
		// A label maps to the index the next word will take. In a file starting with "start: x",
		// start maps to "1", since element 0 is the labels table. A lone ":" is kept as an
		// ordinary word.
		if (word.length() > 1 && word.endsWith (":")) {
		    labels.put (word.substring (0, word.length() - 1),
			Integer.toString (words.size()));
		}
		else if (codes.containsKey (word)) {
		    words.addElement (codes.get (word));
		}
		else {
		    words.addElement (word);
		}
	    }
	}
	br.close();
	return words;
    }

    /**
     * Logs the loaded settings at debug level, showing timeouts converted back to seconds. It runs
     * before options applies -p, so it shows the port from the file.
     */
    static void printProps() {

	Log.debug ("PROPERTIES:");
	Log.debug ("\tmoduleDir=" + root);
	Log.debug ("\tport=" + port);
	Log.debug ("\ttimeout=" + timeout / 1000);
	Log.debug ("\tsmtimeout=" + smtimeout / 1000);
	Log.debug ("\tcbtimeout=" + cbtimeout / 1000);
	Log.debug ("\tworkers=" + workers);
	Log.debug ("\ttoken.equiv=" + namesFileName);
	Log.debug ("\tsessionHost=" + sessionHost);
	Log.debug ("\tsessionPort=" + sessionPort);
	Log.debug ("\tdeviceManagerHost=" + deviceManagerHost);
	Log.debug ("\tdeviceManagerPort=" + deviceManagerPort);
		
	Log.debug ("\tsessionTypesFileName=" + sessionTypesFileName);
	Log.debug ("\tModules configured =");

        Log.debug ("\tgmSignatureFile=" + gmSignatureFile);

	int count = 0;
	for (Enumeration e = modules.elements(); e.hasMoreElements(); count++) {
	    Hashtable mod = (Hashtable) e.nextElement();
	    String module = (String) mod.get("name");
	    String param = (String) mod.get("param");
	    Log.debug ("\t" + count + ": " + module + " " + param);
	}
    }

    /**
     * Handles -c (properties path), -p (port) and -w (wait flag), then loads the configuration.
     * Any unknown option prints the usage and exits with status 1.
     */
    public static void options (
	String args[]) {

	Character argChar;
	Object argVal = null;
	String portArg = null;

	ParseOptions po = new ParseOptions (args,
	    "c:p:w");

	for (Enumeration e = po.keys(); e.hasMoreElements();) {
	    argChar = (Character) e.nextElement();
	    argVal = po.getValue (argChar);
	    switch (argChar.charValue()) {
	    case 'c':
    		    configFile = (String) argVal;
		break;
	    case 'p':
		    portArg = (String) argVal;
		break;

	    case 'w':
		    waitFlag = true;
		break;

	    // An unexpected option letter prints a notice and then falls through into the '?' case,
	    // which prints the usage and exits.
	    default:
		{
		    System.err.print ("Invalid option '" +
			argChar + "'\n");
		}

	    case '?':

		String helpString = "Invalid option: \"" + po.errorOpt + "\"\n" +
		    "Valid options are:\n" +
		    "\t-c propertiesFileName\n" +
		    "\t-p port" + 
		    "\t-w # wait for debugger attach";

		System.err.print (helpString + '\n');

		System.exit (1);

		break;
	    }

	}

	try {
	    loadProps (configFile);
	}
	catch (IOException e) {
  	    String errorMessage = 
	        "Cannot read properties file: " + e;
	    System.err.println (errorMessage);
	    System.exit (1);
	}

	printProps();	// must wait till after loadProps

	// Applied after loadProps, so -p takes precedence over the port property.
	if (portArg != null) {
	    port = Integer.parseInt(portArg);
	}

    }

    public static int getGMKeepAliveInterval() {

	return gmKeepAliveInterval;
    }

}
