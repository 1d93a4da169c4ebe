package zenvizo.client;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;

/**
 * The meta data of a home stub (AcpEJBHome); zenvizo.tools.Generator puts this class in the
 * client jar of the ACP stubs.
 */
public class AcpEJBMetaData implements EJBMetaData {

    AcpEJBHome home;

    AcpEJBMetaData(AcpEJBHome home) {
        this.home = home;
    }

    public EJBHome getEJBHome() {
        return home;
    }

    public Class getHomeInterfaceClass() {
        return AcpEJBHome.load(home.homeInterface);
    }

    public Class getRemoteInterfaceClass() {
        return AcpEJBHome.load(home.remoteInterface);
    }

    public Class getPrimaryKeyClass() {
        return null;
    }

    public boolean isSession() {
        return home.session;
    }

    public boolean isStatelessSession() {
        return home.session && home.stateless;
    }
}
