/*
 * Builds Unikum SOAP requests through the DTO object factory, posts them through SoapHttpClient
 * inside an ActionExecutor, and parses the XML reply with a SAX handler into a small response
 * object. Both calls take the same path: build the envelope, marshal it with JAXB, post it with
 * the matching SOAP action, then unmarshal. User code, selling point and endpoint come from the
 * settings-backed providers.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.soap.SOAPException;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto.AddAdditionalServiceEnvelope;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto.GetGuestsEnvelope;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto.ObjectFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto.SoapEnvelope;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.common.UserException;
import si.quasara.soap.ActionExecutor;
import si.quasara.soap.SoapHttpClient;

/**
 * Wraps Unikum SOAP API.
 */
public class UnikumApi {

	/**
	 * Each action string is sent together with the envelope of the same operation: this one with
	 * AddAdditionalServiceEnvelope, the next with GetGuestsEnvelope.
	 */
	public static final String ROOM_TRANSFER_SOAP_ACTION = "urn:WinRezServiceSOAPIntf-IWinRezServiceSOAP#AddAdditionalService";
	public static final String GET_GUEST_SOAP_ACTION = "urn:WinRezServiceSOAPIntf-IWinRezServiceSOAP#GetGuests";

	public AddAdditionalServiceResponse transferToRoom(final DispatchDocument dispatchDocument, final String taskToken, final String guestRegistrationCode) {
		// The room transfer takes the task token from the caller, whereas getGuests gets its token
		// from TokenProvider.
		final AddAdditionalServiceEnvelope request = new ObjectFactory().getAddAdditionalServiceEnvelope(dispatchDocument, taskToken, guestRegistrationCode, UserCodeProvider.getInstance().getCode(), SellingPointProvider.getInstance().getSellingPoint());

		// A new client is built for each call from the shared UnikumServiceConstants, which
		// supplies port, protocol and SOAP version.
		final SoapHttpClient soapHttpClient = new SoapHttpClient(new PlainSocketFactory(), UnikumServiceConstants.getInstance(), null);

		// The post runs inside ActionExecutor.doWork, and execute returns the raw response XML as
		// a string.
		final String response = new ActionExecutor<String>() {
			@Override
			public String doWork() throws IOException, JAXBException, SOAPException {
				return soapHttpClient.post(UnikumServiceConstants.getInstance().getEndpointUri(), marshal(request, AddAdditionalServiceEnvelope.class), ROOM_TRANSFER_SOAP_ACTION);
			}
		}.execute();

		// Unlike getGuests, nothing here is wrapped, so errors from posting or parsing reach the
		// caller as they are thrown.
		final AddAdditionalServiceHandler handler = (AddAdditionalServiceHandler) unmarshal(response, new AddAdditionalServiceHandler());
		return new AddAdditionalServiceResponse(handler.getResultCode(), handler.getResultText());
	}

	public GuestResponse getGuests(String buildingId) {
		final GetGuestsEnvelope request = new ObjectFactory().getGetGuestsEnvelope(TokenProvider.getInstance().getToken(), buildingId, UserCodeProvider.getInstance().getCode());

		try {
			final SoapHttpClient soapHttpClient = new SoapHttpClient(new PlainSocketFactory(), UnikumServiceConstants.getInstance(), null);

			final String response = new ActionExecutor<String>() {
				@Override
				public String doWork() throws IOException, JAXBException, SOAPException {
					return soapHttpClient.post(UnikumServiceConstants.getInstance().getEndpointUri(), marshal(request, GetGuestsEnvelope.class), GET_GUEST_SOAP_ACTION);
				}
			}.execute();

			final GuestHandler guestHandler = (GuestHandler) unmarshal(response, new GuestHandler());
			return new GuestResponse(guestHandler.getGuests(), guestHandler.getStatus());
		} catch (Exception ex) {
			throw new UserException("Te\u017eava pri komunikaciji z Unikumom: \n" + ex.getMessage());
		}
	}

	/**
	 * Transforms DTO object to SOAP XML.
	 *
	 * @param envelope - SOAP request
	 * @param clazz - envelope DTO class
	 * @param <C>   - Envelope DTO
	 * @return SOAP XML
	 * @throws JAXBException
	 */
	private static <C extends SoapEnvelope> String marshal(SoapEnvelope envelope, Class<C> clazz) throws JAXBException {
		JAXBContext jc;
		// A new JAXB context is created on every call for the given envelope class.
		jc = JAXBContext.newInstance(clazz);
		StringWriter stringWriter = new StringWriter();
		Marshaller marshaller = jc.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(envelope, stringWriter);
		return stringWriter.toString();
	}

	private DefaultHandler unmarshal(String response, DefaultHandler handler) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// SOAP responses never carry a DTD; refuse them to keep external entities out
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			SAXParser saxParser = factory.newSAXParser();
			// The parser fills the handler's state through callbacks, and the same handler object
			// is returned so the caller can read the results from it.
			saxParser.parse(new InputSource(new StringReader(response)), handler);
		} catch (ParserConfigurationException e) {
			// Each checked parser error is rethrown unchecked, with the original exception kept as
			// the cause.
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return handler;
	}
}
