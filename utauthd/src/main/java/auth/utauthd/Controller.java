package auth.utauthd;

import java.util.Hashtable;

/** A module's handler for the terminal's controlRsp messages, registered on an AuthRecord
* under a tag with setController.
*/
public interface Controller {
  void response(Hashtable params);

  void destroy();
}
