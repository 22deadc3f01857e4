package auth.modules;

import auth.sdk.AccessControl;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.util.Hashtable;

/** A policy module that grants every token. Its local name is type.id; a terminal in a
* multihead group joins its primary. The policy parameter names the session type it starts.
*/
public class AnyToken implements AuthenticationClient {
  private AccessControl ac;
  private String sessionType;
  private String localName = null;
  private String globalName = null;

  public AnyToken(AccessControl ac, String param) {
    this.ac = ac;
    this.sessionType = param;
  }

  /**
   * Builds the local name from the "type" and "id" parameters, e.g. type "t" and id "9" give
   * "t.9", and a missing parameter appears as "null". A terminal whose primary is another terminal
   * must join that primary first. A failed join refuses the connection.
   */
  public boolean connReq(Hashtable params) {
    localName = params.get("type") + "." + params.get("id");
    globalName = ac.mapModuleToGlobalName(localName);
    String terminalId = ac.getTerminalId();
    String primaryId = ac.getPrimaryId();
    if (primaryId != null && !primaryId.equals(terminalId)) {
      try {
        ac.addSecondary(primaryId, terminalId);
      } catch (Exception e) {
        Log.notice("AnyToken: " + terminalId + " cannot join " + primaryId + ": " + e);
        return false;
      }
    }
    return ac.connect(null);
  }

  /** A removed token ends the session's connection to the terminal.
  */
  public boolean message(String command, Hashtable params) {
    if (command.equals("infoReq") && "remove".equals(params.get("event"))) {
      ac.disconnect("token removed");
      return true;
    }
    return false;
  }

  /**
   * The session type given at construction picks which start command is returned.
   */
  public String getServiceInitCommand() {
    return ac.getServiceStartCommand(sessionType);
  }

  public String getLocalName() {
    return localName;
  }

  public String getGlobalName() {
    return globalName;
  }

  public String getModuleName() {
    return "AnyToken";
  }

  public String getSessionManagerId() {
    return ac.getDefaultSessionHost() + ":" + ac.getDefaultSessionPort();
  }
}
