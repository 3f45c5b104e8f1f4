/*
 * Shared base for Protel requests whose reply lists reservations. It turns the reply body into
 * ProtelReservation objects and sends every such request as the current workstation.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import si.quasara.blagajna.common.workstation.data.Workstation;

public abstract class ReservationRequest extends ProtelRequest {

    /**
     * Builds one ProtelReservation for each direct child named Reservation, compared without case,
     * of the first Body element, kept in document order. A body with no such child gives an empty
     * list. Uses the same locked-down parser settings as the server error parsing, and checked
     * exceptions are rethrown unchecked.
     */
    List<ProtelReservation> parseResponse(ProtelResponse response) {
        List<ProtelReservation> results = new ArrayList<ProtelReservation>();
        try {
            DocumentBuilderFactory parser = DocumentBuilderFactory.newInstance();
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = parser.newDocumentBuilder().parse(new InputSource(new StringReader(response.getBody())));
            document.normalize();

            NodeList body = document.getElementsByTagName("Body");

            NodeList bodyNodes = body.item(0).getChildNodes();
            for (int i = 0; i < bodyNodes.getLength(); i++) {
                Node node = bodyNodes.item(i);

                if ("Reservation".equalsIgnoreCase(node.getNodeName())) {
                    results.add(new ProtelReservation(node));
                }

            }

        } catch(ParserConfigurationException e) {
            throw new RuntimeException(e);
        } catch(SAXException e) {
            throw new RuntimeException(e);
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
        return results;
    }

    @Override
    protected Workstation getWorkstation() {
        return Workstation.currentWorkstation();
    }
}
