package zenvizo.uddi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Looks up the endpoint of a web service in a UDDI (version 3) registry, for the invoke
 * activities of a process whose port has the property uddi=true. The port's properties
 * configure it: inquiryUrl (the registry's inquiry API) and serviceName (the name under which
 * the service is published).
 */
public class Search
{
	static final String UDDI_NS = "urn:uddi-org:api_v3";
	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	String inquiryUrl;
	String serviceName;

	public void setInquiryUrl(String val)
	{
		inquiryUrl = val;
	}

	public String getInquiryUrl()
	{
		return inquiryUrl;
	}

	public void setServiceName(String val)
	{
		serviceName = val;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	/**
	 * The access point of the first binding template of the service found by its name (find_service,
	 * then get_serviceDetail), or null when the registry has no such service or binding.
	 */
	public String getBindingUri() throws Exception
	{
		if (inquiryUrl == null || serviceName == null)
		{
			throw new IllegalStateException("UDDI search needs inquiryUrl and serviceName");
		}
		Document found = call("<find_service xmlns=\"" + UDDI_NS + "\"><name>" + escape(serviceName) + "</name></find_service>");
		NodeList infos = found.getElementsByTagNameNS(UDDI_NS, "serviceInfo");
		for (int i = 0; i < infos.getLength(); i++)
		{
			String key = ((Element) infos.item(i)).getAttribute("serviceKey");
			Document detail = call("<get_serviceDetail xmlns=\"" + UDDI_NS + "\"><serviceKey>" + escape(key) + "</serviceKey></get_serviceDetail>");
			NodeList points = detail.getElementsByTagNameNS(UDDI_NS, "accessPoint");
			for (int j = 0; j < points.getLength(); j++)
			{
				Element point = (Element) points.item(j);
				String use = point.getAttribute("useType");
				if (use.length() == 0 || "endPoint".equalsIgnoreCase(use))
				{
					return point.getTextContent().trim();
				}
			}
		}
		return null;
	}

	/** Posts one inquiry in a SOAP envelope and returns the answer; a SOAP fault is an IOException. */
	Document call(String body) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(inquiryUrl).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		con.setRequestProperty("SOAPAction", "\"\"");
		String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Envelope xmlns=\"" + SOAP_NS + "\"><Body>" + body + "</Body></Envelope>";
		OutputStream out = con.getOutputStream();
		try
		{
			out.write(envelope.getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
		int status = con.getResponseCode();
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		if (in == null)
		{
			throw new IOException("UDDI inquiry " + inquiryUrl + ": HTTP " + status);
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		try
		{
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
			{
				answer.write(buf, 0, n);
			}
		}
		finally
		{
			in.close();
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(answer.toByteArray()));
		NodeList faults = doc.getElementsByTagNameNS(SOAP_NS, "Fault");
		if (faults.getLength() > 0 || status >= 400)
		{
			NodeList reason = doc.getElementsByTagName("faultstring");
			String text = (reason.getLength() > 0 ? reason.item(0) : doc.getDocumentElement()).getTextContent().trim();
			throw new IOException("UDDI inquiry " + inquiryUrl + ": HTTP " + status + " " + text);
		}
		return doc;
	}

	static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
