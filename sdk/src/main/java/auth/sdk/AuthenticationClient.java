package auth.sdk;

import java.util.Hashtable;

/**
 * A policy module. The daemon offers it a token with connReq and hands it the terminal's later
 * messages.
 */
public interface AuthenticationClient {

  boolean connReq( Hashtable params );

  boolean message( String command, Hashtable params );

  String getServiceInitCommand();

  String getLocalName();

  String getGlobalName();

  String getModuleName();

  String getSessionManagerId();
}
