package auth.utauthd;

/** A token's session in the session manager named by managerId (host:port).
* @see SessionManager
*/
public final class Session {
  SessionId sessionId = null;
  private SessionManager sm;

  /** Gets the token's session from the session manager, creating it if needed. On failure
  * getSid() returns null.
  */
  public Session(String tokenName, String managerId) {
    sm = SessionManager.getSessionManager(managerId);
    // sessionId stays null when no session manager can be attached or the create fails.
    if (sm != null)
      sessionId = sm.sessionFactory(tokenName);
  }

  public SessionId getSid() {
    return sessionId;
  }

  /** Lets the terminal at ip, UDP port, into the session; params are appended to the request.
  */
  public boolean connect(String ip, String port, String params) {
    // ip fills the permit's user field and port its location field. params is appended with no
    // separator, so a nonempty value must start with a space.
    return sm.permit(sessionId, ip, port, params);
  }

  public boolean disconnect(String ip) {
    return sm.revoke(sessionId, ip);
  }
}
