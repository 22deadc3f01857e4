/*
 * Holds one connection's security negotiation. Settings are loaded per token from the admin
 * database, and the chosen mode and the client's reply decide whether the session is secure,
 * insecure or refused. For a secure session, processChallenge produces the server random, the
 * local DH message and an optional signature. processConnRsp then derives the master key from the
 * client's DH value. The random and key work is done by native methods in the utcrypto library,
 * which is loaded when the class initializes; init loads the private key once.
 */
package auth.utauthd;

import auth.admin.Admin;
import auth.sdk.Log;

import java.util.Hashtable;
import java.util.StringTokenizer;

/*
 * ---------------------------------------------------------------------------
 * Class	Crypto
 * Package	utauthd
 * File		Crypto.java
 * Desc		Crypto class for utauthd
 * ---------------------------------------------------------------------------
 */

public class Crypto {

    /**
     * Each of these three holds a type name, where "none" (in any case) means off. setSecurity,
     * readConfig and setSessionType assign them.
     */
    private String authDownType;
    private String encUpType;
    private String encDownType;
    
    /**
     * Never null: the constructor sets "soft", and readConfig replaces it only with a present mode
     * value. setSessionType relies on that.
     */
    private String securityMode;
    private Hashtable param;
    private int sessionType; 
    
    /**
     * These values are filled during the challenge and response, and resetCrypto clears them.
     */
    private String clientRandom;
    private String serverRandom;
    private String myDHMsg;
    private String masterKey;
    private String signature;

    public final int SECURE_SESSION = 0;
    public final int INSECURE_SESSION = 1;
    public final int NO_SESSION = 2;

    private final int LOW	= 0;
    private final int HIGH	= 1;
	
    /**
     * Starts out as an insecure session with every type set to "none".
     */
    public Crypto () {

	param = new Hashtable();

	sessionType = INSECURE_SESSION;
	clientRandom = null;
	serverRandom = "";
	myDHMsg = "";
	masterKey = null;
	signature = null;
	setSecurity (LOW);	/* default no security */
    }

    /**
     * Each admin entry is a key=value pair. When the database has no entry for the token, the high
     * security settings apply. When no admin database exists, the current settings stay unchanged.
     */
    public boolean readConfig (String tokId) {

	Admin admin = Admin.getAdmin();
	if (admin != null) {

	    String args[] = admin.getCryptoEntByTokenID (tokId);
	    Log.debug ("CryptoConfigData:: tokenId=" + tokId);
	    if (args != null) {

		for (int i = 0; i < args.length; i++) {

		    // A missing value becomes an empty string. For "a=b=c", only "a" and "b" are kept,
		    // because the tokenizer splits on each '='.
		    StringTokenizer st = new StringTokenizer (args[i], "=");
		    String key = st.nextToken();
		    String value = st.hasMoreTokens() ? st.nextToken() : "";
		    param.put (key, value);
		    Log.debug ("CryptoConfigData::" + key + " = "  + value);
		}

		if (param.get ("mode") != null) {
		    securityMode  = (String)param.get ("mode");
		}
		// Unlike mode, these are overwritten even when their key is absent, which leaves them
		// null. null then counts as off in the checks below.
		authDownType = (String)param.get 
		    ("auth_down_type");

		encUpType = (String)param.get ("enc_up_type");
		encDownType = (String)param.get ("enc_down_type");
	    }
	    else {
		Log.notice ("Crypto.readConfig: " + 
		    "config values are not found in the admin database, "
		    + "defaulting to high security options.");
		setSecurity (HIGH);
	    }
	}
	else {
	    Log.debug ("Crypto.readConfig: admin database not found");
	}
	// The result is true in every branch.
	return true;
    }

    public static void init () {

	loadPrivateKey ();
    }

    /**
     * Clears the per-session values but keeps the configured types and mode.
     */
    public void resetCrypto () {

	sessionType = INSECURE_SESSION;
	clientRandom = null;
	serverRandom = "";
	myDHMsg = "";
	masterKey = null;
	signature = null;
    }

    /**
     * When any type is on, a non-null retcode gives SECURE_SESSION. A null retcode gives
     * NO_SESSION in "hard" mode and INSECURE_SESSION otherwise. For example, hard mode with
     * enc_up_type ARCFOUR and a null retcode is refused, and the types are then forced to "none".
     */
    public void setSessionType (Object retcode) {

	if (((authDownType != null) && 
	    (! authDownType.equalsIgnoreCase ("none"))) ||
	    ((encUpType != null) && (! encUpType.equalsIgnoreCase ("none"))) || 	
	    ((encDownType != null) &&
	    (! encDownType.equalsIgnoreCase ("none")))) {

	    if (securityMode.equalsIgnoreCase ("hard")) {
		if (retcode == null) {
		    sessionType = NO_SESSION;
		}
		else {
		    sessionType = SECURE_SESSION;
		}
	    }
	    else {
		if (retcode == null) {
		    sessionType = INSECURE_SESSION;
		}
		else {
		    sessionType = SECURE_SESSION;
		}
	    }
	}
	else {
	    sessionType = INSECURE_SESSION;
	}
	/* If it is not a secure session don't supply any keys */
	if (sessionType != SECURE_SESSION) {
	    authDownType = "none";
	    encUpType = "none";
	    encDownType = "none";
	}
    }

    /**
     * Does nothing unless the session is secure. Encryption setup must come before authentication,
     * because the signature covers the serverRandom and myDHMsg that the setup produces.
     */
    public void processChallenge (String pass) {

    	if ((sessionType == NO_SESSION) 
		|| (sessionType == INSECURE_SESSION)) {

	    return;
	}
    
	if (((encUpType != null) &&
	    (! encUpType.equalsIgnoreCase ("none"))) || 
	    ((encDownType != null) &&
	    (! encDownType.equalsIgnoreCase ("none")))) {
    
	    doEncryptionInit (pass);
	}

	if ((authDownType != null) && 
	    (! authDownType.equalsIgnoreCase ("none"))) {
    
	    doAuthentication (pass);
	}

    }


    /**
     * Returns early only for an insecure session. A refused session still skips key generation,
     * because setSessionType has set its types to "none". This must follow processChallenge, since
     * it uses the randoms set there.
     */
    public void processConnRsp (Hashtable input) {
    
    	if (sessionType == INSECURE_SESSION) {
    
	    return;
	}
	if (((encUpType != null) && 
	    (! encUpType.equalsIgnoreCase ("none"))) ||
	    ((encDownType != null) &&
	    (! encDownType.equalsIgnoreCase ("none")))) {
    
	    genDHKey (input);
	}
    }

    /**
     * Builds newline-separated key=value lines with no trailing newline. Upstream authentication
     * is always reported as none.
     */
    public String getSessionInfo () {

	StringBuffer sessionKeys = new StringBuffer("");
	sessionKeys.append ("encryptUpType=" + encUpType + '\n');
	sessionKeys.append ("encryptDownType=" + encDownType + '\n');
	sessionKeys.append ("authenticateUpType=none\n");
	sessionKeys.append ("authenticateDownType=" + authDownType + '\n');
	sessionKeys.append ("securityMode=" + securityMode);
	return sessionKeys.toString();
    }

    public String getSecurityMode () {

	return securityMode;
    }

    /**
     * myDHMsg stays empty until doEncryptionInit runs, so callers get null when no DH exchange
     * took place.
     */
    public String getMyDHMsg () {

	if (myDHMsg.length() != 0) {	/* empty string ==> no DH */
	    return myDHMsg;
	}
	return null;
    }

    public String getServerRandom () {

	if (serverRandom.length() != 0) {
	    return serverRandom;
	}
	return null;
    }

    public String getSignature () {
    
    	return signature;
    }

    public String getMasterKey () {
    
    	return masterKey;
    }

    public int getSessionType () {

	return sessionType;
    }

    public String getEncUpType () {

	return encUpType;
    }

    public String getEncDownType () {

	return encDownType;
    }

    /* Private Methods */
    private void doAuthentication (String pass) {
    
	/* sign r:d:a:b:c */
	signature = sign (pass  + ":" + serverRandom + ":"
	    + myDHMsg + ":" + encUpType + ":" + encDownType);
        
	Log.debug ("Authentication done");
    
    }

    /**
     * The client's pass is kept as the client random for the later master key derivation.
     */
    private void doEncryptionInit (String pass) {
    
	clientRandom = pass;		/* r */
	serverRandom = genServerRand();	/* d */
	myDHMsg = genDHMsg(); 		/* a */ 
        
    }

    /**
     * No master key is set when the input has no clientDH entry.
     */
    private void genDHKey (Hashtable input) {
    
    	String dh = null;
    
	if ((dh = (String)input.get ("clientDH")) != null) {
	    masterKey = genMasterKey (dh, clientRandom, serverRandom);
	}

    }

    private void setSecurity (int level) {

	switch (level) {
	case LOW:
	    authDownType = "none";
	    encUpType = "none";
	    encDownType = "none";
	    securityMode = "soft";
	    break;

	case HIGH:
	    authDownType = "simple";
	    encUpType = "ARCFOUR";
	    encDownType = "ARCFOUR";
	    securityMode = "hard";
	    break;
	default:
	    throw new AssertionError ("Unknown security level:" + level);
	}
    }

    public native String genServerRand ();
    public native String genDHMsg ();
    public native String genMasterKey (
	String dh, String cR, String dR);
    public native String sign (String pass);
    public static native void loadPrivateKey();

    static {
        // Loaded when the class initializes, so every native method below is bound before any
        // instance exists.
        System.loadLibrary ("utcrypto");
    }
}
