/*
 * Echoes each SOAP request's IdPoruke in an answer named after the request, with Zahtjev turned
 * into Odgovor, adding a random UUID as JIR only to RacunOdgovor; a parse error becomes a SOAP
 * fault sent with status 200. The constructor sets fiscalisation.cro.url, and stop clears it.
 */
package si.quasara.fiscalisation.cro.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the Croatian tax authority's fiscalisation service (CIS) on 127.0.0.1, reached
 * through the setting fiscalisation.cro.url: it takes business premise registrations and answers
 * each invoice with a new JIR, without checking the signatures or the data. Started on its own
 * (README), it listens on the given port until it is stopped.
 */
public class TaxAuthorityStandIn {

	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String TNS = "http://www.apis-it.hr/fin/2012/types/f73";

	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		new TaxAuthorityStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8449);
		System.out.println("Croatian tax authority stand-in: -Dfiscalisation.cro.url=" + System.getProperty("fiscalisation.cro.url"));
	}

	public TaxAuthorityStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/FiskalizacijaService", exchange -> {
			String answer;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Element request = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
						.getElementsByTagNameNS(SOAP_NS, "Body").item(0).getFirstChild();
				String messageId = request.getElementsByTagNameNS(TNS, "IdPoruke").item(0).getTextContent();
				String name = request.getLocalName().replace("Zahtjev", "Odgovor");
				answer = "<tns:" + name + " xmlns:tns=\"" + TNS + "\" Id=\"" + name + "\"><tns:Zaglavlje><tns:IdPoruke>"
						+ messageId + "</tns:IdPoruke></tns:Zaglavlje>"
						+ (name.equals("RacunOdgovor") ? "<tns:Jir>" + UUID.randomUUID() + "</tns:Jir>" : "")
						+ "</tns:" + name + ">";
				System.out.println(name + " " + answer);
			} catch (Exception e) {
				answer = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + e + "</faultstring></soap:Fault>";
			}
			byte[] body = ("<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>" + answer + "</soap:Body></soap:Envelope>")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.setProperty("fiscalisation.cro.url",
				"http://127.0.0.1:" + server.getAddress().getPort() + "/FiskalizacijaService");
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("fiscalisation.cro.url");
	}
}
