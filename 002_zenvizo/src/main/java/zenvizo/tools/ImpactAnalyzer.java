/*
 * Builds the CEP part of an impact analysis: it reads every agent definition XML file under the
 * configured CEP agent directory, derives an endpoint string from each agent's type and
 * properties, and records the agent names under that endpoint. main() hands the command line to
 * launch(), which ImpactAnalyzerBase provides, and the base class calls processCEP() and
 * addCepDescription().
 */
package zenvizo.tools;

import com.lowagie.text.Chunk;
import com.lowagie.text.Paragraph;

import java.io.File;
import java.io.FilenameFilter;
import java.util.TreeMap;

import zenvizo.cep.conf.AgentDefinition;
import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

public class ImpactAnalyzer extends ImpactAnalyzerBase {
	public static void main(String[] args) throws Throwable {
		ImpactAnalyzer ia = new ImpactAnalyzer();
		ia.launch(args);
	}

	/**
	 * @see zenvizo.tools.ImpactAnalyzerBase#addCepDescription(com.lowagie.text.Paragraph)
	 */
	@Override
	protected void addCepDescription(Paragraph p) {
		// Adds the localized "cep" label on its own line, in cepFont.
		p.add(new Chunk(getResourceString("cep")+"\n", cepFont));
	}

	/**
	 * @see zenvizo.tools.ImpactAnalyzerBase#processCEP(java.util.TreeMap)
	 */
	@Override
	protected void processCEP(TreeMap<String, TreeMap<String, String>> rsc) {
		// are there some CEPs configured ?
		File agentDir = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}cep${/}agent"));
		if (agentDir.exists()) {
			// list the xml files in this dir
			String[] l = agentDir.list(new FilenameFilter(){
				@Override
				public boolean accept(File dir, String name) {
					if (name.toLowerCase().endsWith(".xml")) { return true; } return false;
				}
			});

			// list() returns null when the directory cannot be read, and in that case nothing is
			// added.
			if (l != null) {
				XMLJava conv = new XMLJava();
				for (int i=0; i<l.length; i++) {
					try {
						File file = new File(agentDir, l[i]);
						String xml = new String(FileContent.getContent(file));
						AgentDefinition ad = (AgentDefinition)conv.convert(xml, new AgentDefinition());
						// depending on the type of agent used
						// we will get the host, port or url property
						String url = null;
						if ("zenvizo.cep.agent.PollRemoteDirAgent".equals(ad.getAgentProviderName()) ||
								"zenvizo.cep.agent.WatchRemoteDirAgent".equals(ad.getAgentProviderName())) {
							url = (String)ConfigProperty.getUsefulValue("uri", ad.getConfigProperty());
						}
						else if ("zenvizo.cep.agent.MailAgent".equals(ad.getAgentProviderName())) {
							StringBuilder sb = new StringBuilder("mailserver"); // proto
							sb.append("://").append(ConfigProperty.getUsefulValue("host", ad.getConfigProperty()));
							sb.append(":").append(ConfigProperty.getUsefulValue("port", ad.getConfigProperty()));
							url = sb.toString();
						}
						else if ("zenvizo.cep.agent.TcpAgent".equals(ad.getAgentProviderName())) {
							String proto = "tcp";
							StringBuilder sb = new StringBuilder(proto);
							sb.append("://").append(ConfigProperty.getUsefulValue("host", ad.getConfigProperty()));
							sb.append(":").append(ConfigProperty.getUsefulValue("port", ad.getConfigProperty()));
							url = sb.toString();
						}
						else if ("zenvizo.cep.agent.SqlAgent".equals(ad.getAgentProviderName())) {
							url = (String)ConfigProperty.getUsefulValue("url", ad.getConfigProperty());
						}

						// Agents of any other provider, or with no usable value, leave url empty
						// and are skipped.
						if (!StringUtility.isEmpty(url)) {
							TreeMap<String, String> list = rsc.get(url);
							if (list == null) {
								list = new TreeMap<String, String>();
								rsc.put(url, list);
							}
							String previous = list.get("CEP");
							// Names of agents that share an endpoint are joined in file-list
							// order, e.g. "A, B".
							list.put("CEP", previous == null ? ad.getName() : previous + ", " + ad.getName());
						}
					}
					catch (Exception e) { e.printStackTrace(); }
				}
			}
		}
	}
}
