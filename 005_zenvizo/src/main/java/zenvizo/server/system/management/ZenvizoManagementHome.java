package zenvizo.server.system.management;

import javax.management.j2ee.ManagementHome;

/**
 * Home of the server's management EJB (ejb/mgmt/MEJB).
 */
public interface ZenvizoManagementHome extends ManagementHome
{
}
