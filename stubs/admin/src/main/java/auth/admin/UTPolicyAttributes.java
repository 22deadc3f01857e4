/*
 * Stand-in for the admin datastore's policy attributes (see Admin): the policy.* entries of the
 * datastore file, as the last getPolicyAttributes read them.
 */
package auth.admin;

public class UTPolicyAttributes {

  private static boolean multihead = false;

  UTPolicyAttributes( boolean multiheadEnabled ) {
    multihead = multiheadEnabled;
  }

  public static boolean isMultiheadEnabled() {
    return multihead;
  }
}
