/*
 * Checks a user name and password and returns the user's group names, or null when a lookup or
 * call throws, or throws SecurityException when the credentials are rejected. Both methods first
 * accept the built-in "jim" user against a system property. zenvizoAuthenticate then finds the
 * Manager singleton by reflection and asks its security-access object to run login and then
 * getGroups. jimAuthenticate instead gets a JDBC connection from the Manager, reads the
 * principal's row, compares the decrypted password and splits the group string.
 */
package zenvizo.util;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringTokenizer;

public class ServerAuthenticator {

	/**
	 * Only rows with STATUS 'V' match, and jimAuthenticate reads the three columns by position, so
	 * their order here must not change.
	 */
	static final String sql="select PASSWORD, AUTH_MANAGEMENT, SURNAME from JIM_PRINCIPAL "+
	  "where LOGIN=? and STATUS='V'";

	public static String [] zenvizoAuthenticate(String usr,String pass) throws SecurityException {

		System.err.println("zenvizoAuthenticate "+usr);

		// Declared outside the try so that the catch can print the last method looked up, which
		// shows the reflective step that failed.
		Method mt=null;

		
		// the built-in jim account, when its password is set (-Dzenvizo.jim.password)
		if("jim".equals(usr) && pass!=null && pass.equals(System.getProperty("zenvizo.jim.password"))) {
		  String groups[]={"jim"};
      return groups;
    }
		
		String [] groups=null;
		try {
		
  		// Classes and methods are found by name at run time, so a missing class or method ends in
  		// the catch and the method returns null rather than throwing.
  		Class mgrClass=Class.forName("zenvizo.server.Manager");
    	mt=mgrClass.getMethod("getInstance",(java.lang.Class[])null);
      Object mgr=mt.invoke(null,(java.lang.Object[])null);
      
      mt=mgrClass.getMethod("getZenvizoSecurityAccess",(java.lang.Class[])null);
      Object secu=mt.invoke(mgr,(java.lang.Object[])null);

  		Class [] pars={String.class,String.class};
      mt=secu.getClass().getMethod("login",pars);

      Object [] args={usr,pass};
      Boolean ret=(Boolean)mt.invoke(secu,args);
      
      // A false login leaves groups null, which turns into the SecurityException below.
      if(ret.booleanValue()) {
        pars=new Class[1];
        pars[0]=String.class;
        mt=secu.getClass().getMethod("getGroups",pars);
        args=new Object[1];
        args[0]=usr;
        groups=(String [])mt.invoke(secu,args);
        // An accepted user with no groups gets an empty array, which still counts as success.
        if(groups==null) groups=new String[0];
      }
		}
		catch(Throwable th) {
		  System.err.println("ServerAuthenticator.zenvizoAuthenticate() "+mt+" :"+th);
		  return null;
		}

    if(groups==null) throw new SecurityException(usr);

    return groups;
	}
	
	public static String [] jimAuthenticate(String usr,String pass) throws SecurityException {

		System.err.println("jimAuthenticate "+usr);
		
		boolean ok=false;
		
		// the built-in jim account, when its password is set (-Dzenvizo.jim.password)
		if("jim".equals(usr) && pass!=null && pass.equals(System.getProperty("zenvizo.jim.password"))) {
		  String groups[]={"jim"};
      return groups;
    }
		
		String [] groups=null;
		try {
  		Class mgrClass=Class.forName("zenvizo.server.Manager");
    	Method mt=mgrClass.getMethod("getInstance",(java.lang.Class[])null);
      Object mgr=mt.invoke(null,(java.lang.Object[])null);
      
  		Class [] pars={String.class};
      mt=mgrClass.getMethod("getConnection",pars);

  		Object [] args={"jdbc/jimRepository"};
      Connection con=(Connection)mt.invoke(mgr,args);
      
  	  PreparedStatement ps=con.prepareStatement(sql);
    	ps.setString(1,usr);
  		ResultSet rs=ps.executeQuery();
  		
  		String grpStr=null;
  		
  		if(rs.next()) {
  		  ok=true;
  			String pwd=rs.getString(1);
    		System.err.println("jimAuthenticate User "+usr);
    		try {
      		// If decryption throws, pwd keeps the stored value and is compared as it is.
      		pwd=Cipher.decrypt("JIM",pwd);
    		}
    		catch(Throwable th) {}
    		ok=pass!=null && pass.equals(pwd);
    		
    		String auth=null;
    		if(ok) {
    		  auth=rs.getString(2);
    		  // only principals with S or W authentication management may log in
    		  if(auth.indexOf("S")==-1 && auth.indexOf("W")==-1) {
    		    ok=false;
            // A principal whose column has neither S nor W gets an empty array, so it is returned
            // without a SecurityException.
            groups=new String[0];
          }
          else {
            grpStr=rs.getString(3);
            // A blank group column falls back to "superadmin" for the user "admin" and to "jim"
            // for anyone else.
            if(grpStr==null || grpStr.trim().length()==0) {
              if("admin".equals(usr)) grpStr="superadmin";
              else grpStr="jim";
            }
          }
    		}
        System.err.println("jimAuthenticate User "+usr+" auth "+auth+" grp "+grpStr);
  		}
  		
  		rs.close();
  		ps.close();
  		con.close();
      
      if(grpStr!=null) {
        // StringTokenizer skips empty fields: "a;b;;c" counts 3 tokens and gives {"a","b","c"}.
        StringTokenizer st=new StringTokenizer(grpStr,";");
        groups=new String[st.countTokens()];
        int i=0;
        while(st.hasMoreTokens()) {
          groups[i]=st.nextToken();
          i++;
        }
      }
		}
		catch(Throwable th) {
		  System.err.println(th);
      return null;
		}

    // Reached with groups null when there was no matching row or the password did not match.
    if(groups==null) throw new SecurityException(usr);

    return groups;
	}
}
