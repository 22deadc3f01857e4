package auth.utauthd;

/** Lists the sessions known for a token. No group peers exist in this build, so the only
* session is the one the session manager's token file names.
*/
public final class GroupManager {

  /** One line "<token> <session number>" per session of the token; empty when none.
  * The session number is the part of the session id after its last ':'.
  */
  public static String listSessionsByToken(String token) {
    SessionId sid = SessionManager.readActiveSessionId(token);
    if (sid == null)
      return "";
    String id = sid.getId();
    // "host:12" gives "<token> 12\n". An id without ':' is used whole, since lastIndexOf returns
    // -1.
    return token + " " + id.substring(id.lastIndexOf(':') + 1) + "\n";
  }
}
