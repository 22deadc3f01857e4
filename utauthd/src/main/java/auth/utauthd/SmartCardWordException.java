package auth.utauthd;

/**
 * Checked exception thrown by wordImpl, parseTbuffer and flipEndian when a word, operand or buffer
 * is invalid.
 */
public class SmartCardWordException extends Exception {
  public SmartCardWordException(String message) {
    super(message);
  }
}
