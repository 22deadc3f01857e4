/*
 * Key-name strings held in public static fields that are not final, so any code can reassign them.
 */
package auth.protocol;

public final class RegisterKeys {

  public static String authKey      = "auth";
  public static String usernameKey  = "username";
  public static String tokenSetKey  = "tokenSet";
  public static String quickloginKey = "quicklogin";
  public static String subCauseKey = "subcause";

}
