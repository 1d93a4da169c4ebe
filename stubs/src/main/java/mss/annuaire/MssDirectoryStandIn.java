package mss.annuaire;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.jws.WebService;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceException;

import mss.annuaire.alim.AlimentationMSS;
import mss.annuaire.alim.AlimentationMSSResponse;
import mss.annuaire.alim.CompteMSS;
import mss.annuaire.alim.CorpsMessageAlimentationMSS;
import mss.annuaire.alim.CorpsMessageAlimentationMSSReponse;
import mss.annuaire.alim.DomaineMSS;
import mss.annuaire.alim.WSAlimentationMSS;
import mss.annuaire.cr.CorpsMessageCompteRenduAlimMSS;
import mss.annuaire.cr.CorpsMessageCompteRenduAlimMSSReponse;
import mss.annuaire.cr.WSCompteRenduAlimMSS;

/**
 * Stand-in for the MSS health directory's feed and report web services (WSAlimentationMSS, WSCompteRenduAlimMSS), which
 * can't be had: a feed (the domains and mailboxes of a structure) is kept under a new ticket, which is the answer; the
 * report of a ticket is a zip holding one XML file that lists the domains and mailboxes its feed carried; an unknown ticket
 * is refused. {@code main port} publishes both at http://127.0.0.1:port/Alimentation/WSALIMENTATIONMSS and /CR/WSCRALIMENTATIONMSS
 * (MssPort's serverUrl is then http://127.0.0.1:port).
 */
public class MssDirectoryStandIn {
	static final Map<String, CorpsMessageAlimentationMSS> feeds = new ConcurrentHashMap<String, CorpsMessageAlimentationMSS>();
	static final AtomicInteger tickets = new AtomicInteger();

	@WebService(endpointInterface = "mss.annuaire.alim.WSAlimentationMSS", targetNamespace = "urn:mss:annuaire:alimentation",
			serviceName = "WSAlimentationMSSImplService")
	public static class Alimentation implements WSAlimentationMSS {
		public AlimentationMSSResponse alimentationMSS(AlimentationMSS request) {
			String ticket = "ALIM-" + tickets.incrementAndGet();
			feeds.put(ticket, request.getCorpsMessage());
			CorpsMessageAlimentationMSSReponse body = new CorpsMessageAlimentationMSSReponse();
			body.setTicket(ticket);
			AlimentationMSSResponse response = new AlimentationMSSResponse();
			response.setCorpsMessageReponse(body);
			return response;
		}
	}

	@WebService(endpointInterface = "mss.annuaire.cr.WSCompteRenduAlimMSS", targetNamespace = "urn:mss:annuaire:compte-rendu",
			serviceName = "WSCompteRenduAlimMSSImplService")
	public static class CompteRendu implements WSCompteRenduAlimMSS {
		public CorpsMessageCompteRenduAlimMSSReponse compteRenduAlimMSS(CorpsMessageCompteRenduAlimMSS request) {
			CorpsMessageAlimentationMSS feed = feeds.get(String.valueOf(request.getTicket()));
			if (feed == null)
				throw new WebServiceException("ticket inconnu : " + request.getTicket());
			StringBuilder report = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<compteRendu ticket=\"");
			report.append(request.getTicket()).append("\">\n");
			for (DomaineMSS domain : feed.getDomaine()) {
				report.append(" <domaine nom=\"").append(domain.getNomDomaine()).append("\" statut=\"OK\">\n");
				for (CompteMSS account : domain.getCompteMSS())
					report.append("  <bal adresse=\"").append(account.getAdresseBAL()).append("\" type=\"").append(account.getTypeBAL())
							.append("\" statut=\"OK\"/>\n");
				report.append(" </domaine>\n");
			}
			report.append("</compteRendu>\n");
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try {
				ZipOutputStream out = new ZipOutputStream(zip);
				out.putNextEntry(new ZipEntry("compteRendu-" + request.getTicket() + ".xml"));
				out.write(report.toString().getBytes(StandardCharsets.UTF_8));
				out.close();
			} catch (IOException x) {
				throw new WebServiceException(x);
			}
			CorpsMessageCompteRenduAlimMSSReponse response = new CorpsMessageCompteRenduAlimMSSReponse();
			response.setFichier(new DataHandler(new javax.mail.util.ByteArrayDataSource(zip.toByteArray(), "application/zip")));
			return response;
		}
	}

	public static Endpoint[] publish(int port) {
		String url = "http://127.0.0.1:" + port;
		return new Endpoint[] { Endpoint.publish(url + "/Alimentation/WSALIMENTATIONMSS", new Alimentation()),
				Endpoint.publish(url + "/CR/WSCRALIMENTATIONMSS", new CompteRendu()) };
	}

	public static void main(String[] args) {
		publish(Integer.parseInt(args[0]));
	}
}
