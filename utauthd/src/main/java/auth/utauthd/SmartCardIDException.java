package auth.utauthd;

/**
 * Checked exception that carries only a message and adds no state of its own.
 */
public class SmartCardIDException extends Exception {
  public SmartCardIDException(String message) {
    super(message);
  }
}
