/*
 * Returns a java.security.Provider: it first instantiates by reflection the class named in the
 * ZENVIZO_SECURITY_PROVIDER system property, or a fixed class name. If that fails, it searches the
 * providers registered with Security instead, and any other Throwable is printed to standard error
 * and yields null.
 */
package zenvizo.util;

import java.security.Provider;
import java.security.Security;

/**
 * <P>Looks up the security provider to use.</P>
 */
@ClassVersion(date = "17/12/2012", reason = "new")
public class ZenvizoSecurityProvider {

   /**
    * Return security provider.
    *
    * @return security provider, or null if none is found
    */
   public Provider getSecurityProvider() {
      try {
         Class clazz = null;

         try {
            if (System.getProperty("ZENVIZO_SECURITY_PROVIDER") != null) {
               clazz = Class.forName(System.getProperty("ZENVIZO_SECURITY_PROVIDER"));
            } else {
               clazz = Class.forName("com.sun.net.ssl.internal.ssl.Provider");
            }

            // newInstance needs an accessible no-argument constructor, and any failure here,
            // including a ClassCastException, falls through to the registry search.
            return (Provider) clazz.newInstance();

         } catch (Exception e) {
            Provider[] providers = Security.getProviders();

            if (providers != null && providers.length > 0) {
               for (int i = 0; i < providers.length; i++) {
                  String cname = providers[i].getClass().getName();
                  if (cname.equals("com.sun.net.ssl.internal.ssl.Provider")) {
                     return providers[i];
                  }
               }

               // If no registered provider has that class name, the first registered one is
               // returned; an empty registry gives null.
               return providers[0];
            }

            return null;
         }
      } catch (Throwable t) {
         System.err.println("Error while searching a security provider :");
         t.printStackTrace();

         return null;
      }
   }

} /* End of ZenvizoSecurityProvider.java */
