package auth.sdk;

/**
 * The calls a policy module makes on the record of the terminal it serves.
 */
public interface AccessControl {

  String getTerminalId();

  String mapModuleToGlobalName( String module );

  String getPrimaryId();

  boolean addSecondary( String primaryId, String secId ) throws Exception;

  boolean connect( String detail );

  void disconnect( String reason );

  String getDefaultSessionHost();

  int getDefaultSessionPort();

  String getServiceStartCommand( String sType );
}
