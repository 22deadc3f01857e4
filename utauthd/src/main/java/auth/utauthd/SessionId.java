package auth.utauthd;

/** The id of a session in the session manager, such as "host:12". Equal by id.
*/
public final class SessionId {
  private String id;

  public SessionId(String id) throws Exception {
    if (id == null || id.length() == 0)
      throw new Exception("empty session id");
    // Ids travel inside space-separated protocol lines, so white space would split one id into
    // several tokens.
    for (int i = 0; i < id.length(); i++)
      if (Character.isWhitespace(id.charAt(i)))
        throw new Exception("white space in session id: \"" + id + "\"");
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public String toString() {
    return id;
  }

  public boolean equals(Object o) {
    return (o instanceof SessionId) && id.equals(((SessionId) o).id);
  }

  public int hashCode() {
    return id.hashCode();
  }
}
