package zenvizo.server.system.management;

import javax.management.j2ee.Management;

/**
 * The server's management EJB (MEJB, ejb/mgmt/MEJB): the J2EE management model's remote access
 * to the server's managed objects.
 */
public interface ZenvizoManagement extends Management
{
}
