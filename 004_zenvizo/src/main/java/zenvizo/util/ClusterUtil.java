/*
 * Finds a running server of a cluster from a properties file whose values hold host, port, user
 * and password separated by ":". For each entry it fetches that host's /state page over HTTP with
 * the entry's credentials. It returns the host named on the first line whose fifth token is
 * "STARTED", or null if no entry yields one.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import zenvizo.tools.HttpAuthenticator;

public class ClusterUtil
{
    /**
     * Prints the found host for the properties file named by the first argument, or "null" when
     * none is started.
     */
    public static final void main(String[] args) throws Exception
    {
        File file=new File(args[0]);
        String zenvizoServer= getZenvizoServer(file);
        System.out.println(zenvizoServer);
    }

    public static String getZenvizoServer(File file) throws Exception {
        
        Properties prop=new java.util.Properties();
        prop.load(new FileInputStream(file));
        // Keys come in the Properties table's iteration order, which need not match their order in
        // the file.
        Iterator it=prop.keySet().iterator();

        while (it.hasNext()) {
                    // take the first host that is alive
            String label=(String)it.next();
            String line=prop.getProperty(label);

            StringParser sp=new StringParser(line,":");
            String host=sp.nextToken();
            int port=Integer.parseInt(sp.nextToken());
            String user=sp.nextToken();
            String pass=sp.nextToken();
            try {
                URL url=new URL("http://"+host+":"+port+"/state");
                // Authenticator.setDefault is process-wide, so these credentials stay in force for
                // later HTTP requests in this JVM.
                Authenticator.setDefault(new HttpAuthenticator(user,pass));

                URLConnection conn=url.openConnection();

                InputStream is=conn.getInputStream();
                BufferedReader br=new BufferedReader(new InputStreamReader(is));

                // Each line is split on whitespace into name, host, port and two state tokens; the
                // host token replaces host, so the returned host is the one the line reports, not
                // the one contacted.
                while ((line=br.readLine())!=null){
                    StringTokenizer st=new StringTokenizer(line);
                    String name=null, state=null, jbstate=null;
                    for (int i=0; st.hasMoreTokens(); i++) {
                        String s=st.nextToken();
                        switch (i) {
                        case 0:
                            name=s;
                            break;

                        case 1:
                            host=s;
                            break;

                        case 2:
                            port=Integer.parseInt(s);
                            break;

                        case 3:
                            state=s;
                            break;

                        case 4:
                            jbstate=s;
                            break;
                        }
                    }
                    if("STARTED".equals(jbstate)) {
                        return host;
                    }
                }
            } catch (IOException e){
                    // client just dead
            } catch (Exception e) {
                // Other errors, such as a non-numeric port token in a /state line, are printed and
                // the next entry is tried.
                e.printStackTrace();
            }

        }

        return null;
    }
}
