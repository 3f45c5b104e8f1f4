/*
 * Talks to the Unikum SOAP service: getGuests fetches the guests for a building and transferToRoom
 * posts a dispatch document to a guest's registration code. Each call builds a JAXB envelope
 * through ObjectFactory, marshals it to XML and posts it with the matching SOAP action to the
 * endpoint from UnikumServiceConstants. It then parses the reply text with a SAX handler into a
 * response object. The user code, selling point and token are read from the provider singletons on
 * each call.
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

public class UnikumApi {

    /**
     * This method has no catch, so whatever escapes the post or the parsing goes to the caller;
     * the caller judges success through AddAdditionalServiceResponse.isSuccess.
     */
    public AddAdditionalServiceResponse transferToRoom(DispatchDocument dispatchDocument, String taskToken, String guestRegistrationCode) {

        final AddAdditionalServiceEnvelope request = new ObjectFactory().getAddAdditionalServiceEnvelope(
                dispatchDocument, taskToken, guestRegistrationCode, UserCodeProvider.getInstance().getCode(),
                SellingPointProvider.getInstance().getSellingPoint());

        // A new client is made per call and given the UnikumServiceConstants singleton, whose
        // getters supply port, protocol and SOAP version.
        final SoapHttpClient soapHttpClient = new SoapHttpClient(new PlainSocketFactory(), UnikumServiceConstants.getInstance(), null);

        final String response = new ActionExecutor<String>() {
            @Override
            public String doWork() throws IOException, JAXBException, SOAPException {
                return soapHttpClient.post(UnikumServiceConstants.getEndpointUri(), marshal(request, AddAdditionalServiceEnvelope.class),
                    ROOM_TRANSFER_SOAP_ACTION);
            }
        }.execute();

        // The cast matches because unmarshal returns the same handler object it was given.
        final AddAdditionalServiceHandler handler = (AddAdditionalServiceHandler) unmarshal(response, new AddAdditionalServiceHandler());
        return new AddAdditionalServiceResponse(handler.getResultCode(), handler.getResultText());
    }

    public GuestResponse getGuests(final String buildingId) {

        final GetGuestsEnvelope request = new ObjectFactory().getGetGuestsEnvelope(TokenProvider.getInstance().getToken(),
                buildingId, UserCodeProvider.getInstance().getCode());

        try {
            final SoapHttpClient soapHttpClient = new SoapHttpClient(new PlainSocketFactory(), UnikumServiceConstants.getInstance(), null);

            final String response = new ActionExecutor<String>() {
                @Override
                public String doWork() throws IOException, JAXBException, SOAPException {
                    return soapHttpClient.post(UnikumServiceConstants.getEndpointUri(), marshal(request, GetGuestsEnvelope.class), GET_GUEST_SOAP_ACTION);
                }
            }.execute();

            final GuestHandler handler = (GuestHandler) unmarshal(response, new GuestHandler());
            return new GuestResponse(handler.getGuests(), handler.getStatus());
        } catch (Exception ex) {
            throw new UserException("Težava pri komunikaciji z Unikumom: \n" + ex.getMessage());
        }
    }

    /**
     * A new JAXBContext is built on every call for the given envelope class, which JAXB uses as
     * the root type; JAXB_FORMATTED_OUTPUT adds line breaks and indentation to the request text.
     */
    private static <C extends SoapEnvelope> String marshal(SoapEnvelope envelope, Class<C> c) throws JAXBException {
        JAXBContext jc = JAXBContext.newInstance(c);
        StringWriter stringWriter = new StringWriter();
        Marshaller marshaller = jc.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        marshaller.marshal(envelope, stringWriter);
        return stringWriter.toString();
    }

    /**
     * Runs the whole response through the handler and returns that same handler so the caller can
     * cast it back and read its results; the three checked parser exceptions are wrapped in
     * RuntimeException.
     */
    private DefaultHandler unmarshal(String response, DefaultHandler handler) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // SOAP responses carry no DTD; refusing one blocks external entities
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            SAXParser saxParser = factory.newSAXParser();

            saxParser.parse(new InputSource(new StringReader(response)), handler);
            return handler;
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sent as the SOAP action with the request; each names the service operation that matches the
     * envelope posted with it.
     */
    public static final String ROOM_TRANSFER_SOAP_ACTION =
            "urn:WinRezServiceSOAPIntf-IWinRezServiceSOAP#AddAdditionalService";
    public static final String GET_GUEST_SOAP_ACTION =
            "urn:WinRezServiceSOAPIntf-IWinRezServiceSOAP#GetGuests";
}
