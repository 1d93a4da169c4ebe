/*
 * Caches license grants for two license types and gets them from a license client built from the
 * server configuration. The constructor does nothing in standalone mode. Otherwise it looks up the
 * server manager by reflection, derives the category, debug flag and license URL, then calls
 * createLicenseClient, which connects and makes one request so that type 1 starts out granted.
 * check(type) returns at once while that type's last grant is younger than period, requests again
 * otherwise, and throws LicenseException when there is no client.
 */
package zenvizo.port.mss;

import java.lang.reflect.Method;

import zenvizo.license.LicenseException;
import zenvizo.license.client.LicenseClientImpl;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.LicenseConfig;
import zenvizo.util.LogRecord;

class MssLicenceChecker {
    static final long period = 7200000L; // a grant stays valid for 2h
    /**
     * Both arrays are indexed by license type, so only types 0 and 1 are valid. The same index
     * selects the name in MssPort.licenseName.
     */
    long [] grantTime = new long[2];
    boolean [] granted = new boolean[2];
    String category;
    String url;
    boolean debug = false;
    LicenseClientImpl licenseClient;

    MssLicenceChecker() {
        // In standalone mode licenseClient stays null, so every check throws LicenseException.
        if ("true".equals(System.getProperty("zenvizo.connector.standalone")) ||
                          "true".equals(System.getProperty("zenvizo.standalone"))) {
            return;
        }
        ZenvizoServer js = null;
        String licUrl = null;
        String uid = null;
        try {
            // Any reflection failure prints the stack trace and returns, leaving no client.
            Class mgrClass = Class.forName("zenvizo.server.Manager");
            Method mt = mgrClass.getMethod("getInstance", (Class[]) null);
            Object manager = mt.invoke(null, (Object[]) null);
            mt = mgrClass.getMethod("getZenvizoServer", (Class[]) null);
            js = (ZenvizoServer) mt.invoke(manager, (Object[]) null);
            mt = mgrClass.getMethod("getLicenseServerUrl", (Class[]) null);
            licUrl = (String) mt.invoke(manager, (Object[]) null);
            mt = mgrClass.getMethod("getUid", String.class);
            Object [] args = new Object[]{"rmi"};
            uid = (String) mt.invoke(manager, args);
        } catch(Exception x) {
            x.printStackTrace();
            return;
        }
        this.category = js.getLicenseCategory();
        if (category == null) {
            category = "";
        }
        // Bit 0x2000 of the server trace level turns on debug output.
        this.debug = (js.getTraceLevel() & 0x2000) > 0;
        LicenseConfig lc = js.getLicenseConfig();
        if (lc != null) {
            // With forceLocal, the URL from the license server takes precedence. Otherwise only
            // the JNDI name is used, falling back to uid + "zenvizo/LicenseServer" when a license
            // server is configured.
            if (lc.getForceLocal()) {
                url = licUrl;
                if (url == null) {
                    url = lc.getJndiName();
                    if ((url == null || url.length() == 0) && lc.getLicenseServer() != null) {
                        url = uid + "zenvizo/LicenseServer";
                    }
                }
            } else {
                url = lc.getJndiName();
                if ((url == null || url.length() == 0) && lc.getLicenseServer() != null) {
                    url = uid + "zenvizo/LicenseServer";
                }
            }
        }

        createLicenseClient();
    }

    public void setDebug(boolean how) {
        this.debug = how;
    }
    
    public synchronized void check(int type) throws LicenseException {        
        // Example: after a grant at time t, a check at t+1h returns at once, while a check at t+2h
        // or later requests again.
        if (granted[type] && System.currentTimeMillis() - grantTime[type] < period) {
            return;
        }

        if (licenseClient != null) {
            licenseClient.setNewType(MssPort.licenseName[type]);
            // The license is freed as soon as it is obtained. Only the time of the last request
            // that returned is recorded.
            String lic = licenseClient.request(5000);
            granted[type] = true;
            grantTime[type] = System.currentTimeMillis();

            licenseClient.free(lic);
            return;
        }

        throw new LicenseException(LogRecord.getServerString("security.dev-license"));
    }

    private void createLicenseClient() {
        try {
            if (debug) {
                System.err.println("MSS License URL=[" + url + "]");
            }
            String licType = MssPort.licenseName[1];
            if (url != null && url.length() != 0) {
                licenseClient = new LicenseClientImpl(category, licType, url, debug);

            } else {
                licenseClient = new LicenseClientImpl(category, licType, 5000, debug);
            }
            licenseClient.connect();
            String fake = licenseClient.request(1000); // ask for one
            licenseClient.free(fake);
            if (debug) {
                System.err.println("MSS reads license from " + licenseClient.getJndiName() + " - '" + category + "'");
            }
            granted[1] = true;
            grantTime[1] = System.currentTimeMillis();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
