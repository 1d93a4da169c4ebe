/*
 * Runs one named action on each listed jeebox client through ConfigurationManager and returns one
 * "name : result" line per client, in input order.
 */
package zenvizo.tools;

import java.util.ArrayList;

import zenvizo.mssante.ConfigurationManager;
import zenvizo.server.deploy.runtime.SshDomainProxy;
import zenvizo.util.StringUtility;

/**
 * Classe utilitaire permettant d'effectuer toutes les opérations sur les jeeboxs
 * 
 *
 */
public class JeeboxChecker 
{
	public JeeboxChecker() { }
	
	/**
	 * what selects listall, update, cleanup or jbxlog; any other value still gives a connected
	 * client a line ending in "null". A null array returns null. A failure on one client becomes
	 * an error line, and the loop goes on to the next.
	 */
	public String[] processJeebox(String[] jeeboxClients, String what)
	{
		ConfigurationManager cm = new ConfigurationManager();
		if (jeeboxClients==null) return null;
		ArrayList<String> list=new ArrayList<String>();
		for (int i=0;i<jeeboxClients.length;i++)
		{
			try 
			{
				SshDomainProxy sdp = cm.getJeeboxClient(jeeboxClients[i]);
				
				// La jeebox est connectee
				if (sdp.isConnected())
				{
					String jeeboxRealName = sdp.getName();
					// A client with a non-empty domain other than "default" is addressed as the
					// domain, a tab, then the name.
					if (!StringUtility.isEmpty(sdp.getDomain()) && !"default".equalsIgnoreCase(sdp.getDomain()))
						jeeboxRealName = sdp.getDomain()+"\t"+sdp.getName();
					
					String ret = null; 
					if ("listall".equals(what))
						ret = cm.executeJeeboxClientCommand(jeeboxRealName, "listall");
					else if ("update".equals(what))
						ret = cm.updateJeeboxClientLibraries(jeeboxRealName);
					else if ("cleanup".equals(what))
						ret = cm.executeJeeboxClientCommand(jeeboxRealName, "localdel-older:${zenvizo.home}/MTA;smtp_*.eml;6h");
					else if ("jbxlog".equals(what))
						ret = cm.getJeeboxClientLog(jeeboxRealName, "MTA");
					
					list.add(sdp.getName()+" : "+ret);
				}
				else
				{
					list.add(sdp.getName()+" : not connected");
				}
			} 
			catch (Exception e)
			{
				list.add(jeeboxClients[i]+" : error : "+e.toString());
			}
		}
		
		return list.toArray(new String[list.size()]);
	}

}
