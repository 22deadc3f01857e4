package auth.sdk;

/**
 * A token as the terminal reports it, known to the admin datastore by its id.
 */
public class RawToken {

  private String id;

  public RawToken( String id ) {
    // The id is stored as given, with no check for null.
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
