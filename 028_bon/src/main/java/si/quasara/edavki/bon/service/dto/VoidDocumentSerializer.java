/*
 * Inherits all serialization from AbstractDocumentSerializer and adds only main. main builds a
 * sample void document that references an earlier deposited document, then prints its XML and the
 * JSON of a DepositVoidDocumentRequest wrapping it.
 */
package si.quasara.edavki.bon.service.dto;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;

import si.quasara.edavki.bon.service.dto.common.Header;
import si.quasara.edavki.bon.service.dto.common.TaxPayer;
import si.quasara.edavki.bon.service.dto.common.TaxPayerType;
import si.quasara.edavki.bon.service.dto.voiddocument.NfStorno;
import si.quasara.edavki.bon.service.dto.voiddocument.RefDocument;
import si.quasara.edavki.bon.service.dto.voiddocument.VoidBody;
import si.quasara.edavki.bon.service.dto.voiddocument.VoidDocument;
import si.quasara.edavki.bon.utils.XmlMarshaller;

public class VoidDocumentSerializer extends AbstractDocumentSerializer<VoidDocument> {
    public static void main(String[] args) {
        TaxPayer taxPayer = new TaxPayer();
        taxPayer.setPostName("Ljubljana");
        taxPayer.setName("PRIMER FIRMA");
        taxPayer.setTaxNumber(18497888L);
        taxPayer.setPostNumber(1000);
        taxPayer.setTaxpayerType(TaxPayerType.PO);
        // This header takes only the taxpayer, unlike the one built for Document with a workflow.
        Header header = new Header(taxPayer);

        RefDocument refDocument = new RefDocument();
        refDocument.setDocumentNumber("EDP-18497888-10");
        // The deprecated Date constructor counts years from 1900 and months from zero, and reads
        // the result in the default time zone.
        refDocument.setDepositedDate(new Date(121, 6, 19, 10, 17, 40));
        refDocument.setFormCode("TB-Unovcitev");
        refDocument.setReason("Preklic bona;Testiranje");


        VoidDocument document = new VoidDocument();
        document.setHeader(header);
        // The reference is wrapped twice: first in NfStorno, then in VoidBody.
        document.setBody(new VoidBody(new NfStorno(refDocument)));
        XmlMarshaller<VoidDocument> marshaller = new XmlMarshaller<>();

        try {
            System.out.println(marshaller.marshal(document));
            // The request writes the document under "documentXml" through VoidDocumentSerializer,
            // so this line shows the base64 form of the XML printed just above.
            System.out.println(new ObjectMapper().writeValueAsString(new DepositVoidDocumentRequest(document, false)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
