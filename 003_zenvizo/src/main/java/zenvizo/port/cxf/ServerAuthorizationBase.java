package zenvizo.port.cxf;

import java.io.IOException;

import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.security.ZenvizoSecurityAccess;

public class ServerAuthorizationBase {

  /**
   * Checks that the user is known (with the given role when one is set) and returns its password.
   * When a password is given, it must match the recorded one.
   * @throws IOException if the user is no good or required role does not exist
   */
  static String checkUser (String user, String pass, String role) 
  throws java.io.IOException {
    // A null role checks against all users; otherwise only users holding that role are checked.
    Manager mgr = Manager.getInstance();
    ZenvizoSecurityAccess sec = mgr.getZenvizoSecurityAccess();
    String[] allUsers = null;
    if (role == null)
      allUsers = sec.getUsers();
    else
      allUsers = sec.getUsers(role);
    if (allUsers != null) {
      boolean ok = false;
      for (String u : allUsers) {
        // Throws a NullPointerException if user is null and the user list is not null.
        if (user.equals(u)) {
          ok = true;
          break;
        }
      }
      if (ok) { // found user in db
         User usr = sec.getUser(user);
         String pwd = usr.getPassword();
         // Falls back to decrypting the stored encrypted password when no plain password is held.
         if (pwd == null)
           pwd = usr.decrypt(usr.getEncryptedPassword());
         // A null pass skips the password check and returns the stored password; a wrong pass
         // leads to the IOException.
         if (pass == null)
           return pwd;
         else if (pass.equals(pwd))
           return pass;
      }
    }
    throw new IOException ("Autentication failed!");
  }

}
