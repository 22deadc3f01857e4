/*
 * Stand-in for the admin datastore's terminal group (see Admin): one group.<id>.* entry set of the
 * datastore file.
 */
package auth.admin;

public class UTDtuGroup {

  private String id;
  private String cids[];
  private int primaryIdx;
  private String privateData;

  UTDtuGroup( String id, String cids[], int primaryIdx, String privateData ) {
    this.id = id;
    this.cids = cids;
    this.primaryIdx = primaryIdx;
    this.privateData = privateData;
  }

  public String getDtuGroupID() { return id; }

  public String[] getDtuCIDs() { return cids; }

  public int getNDtus() { return cids.length; }

  public int getPrimaryIdx() { return primaryIdx; }

  public String getPrivateData() { return privateData; }

  /**
   * The terminal's index in the group, or -1 when it is not a member.
   */
  public int getTerminalIndex( String cid ) {
    for( int i = 0; i < cids.length; i++ ) {
      if( cids[ i ].equals( cid )) { return i; }
    }
    return -1;
  }

  public String toString() {
    StringBuffer s = new StringBuffer( "UTDtuGroup id=" + id + " terminals=" );
    for( int i = 0; i < cids.length; i++ ) {
      s.append( i == 0 ? "" : "," ).append( cids[ i ] );
    }
    return s + " primary=" + primaryIdx + " data=" + privateData;
  }
}
