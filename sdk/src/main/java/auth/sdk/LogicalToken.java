package auth.sdk;

/**
 * A token name that the admin datastore maps raw tokens to, known by its id.
 */
public class LogicalToken {

  private String id;

  public LogicalToken( String id ) {
    // The id is stored as given, with no check for null.
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
