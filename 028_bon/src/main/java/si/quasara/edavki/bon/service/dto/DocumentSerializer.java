/*
 * Writes a Document into JSON as base64-encoded UTF-8 XML. main is a manual check: it assembles a
 * sample Document from a taxpayer header and two refund entries. It then prints the raw XML, a
 * ValidateDocumentRequest rendered by ObjectMapper, and the base64 of the XML produced by two
 * encoders.
 */
package si.quasara.edavki.bon.service.dto;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.Date;

import si.quasara.edavki.bon.service.dto.common.Header;
import si.quasara.edavki.bon.service.dto.common.TaxPayer;
import si.quasara.edavki.bon.service.dto.common.TaxPayerType;
import si.quasara.edavki.bon.service.dto.common.Workflow;
import si.quasara.edavki.bon.service.dto.document.BillNumber;
import si.quasara.edavki.bon.service.dto.document.Body;
import si.quasara.edavki.bon.service.dto.document.Bon21RefundDetails;
import si.quasara.edavki.bon.service.dto.document.Data;
import si.quasara.edavki.bon.service.dto.document.Document;
import si.quasara.edavki.bon.utils.XmlMarshaller;

public class DocumentSerializer extends JsonSerializer<Document> {
    @Override
    public void serialize(Document document, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
        // XmlMarshaller is created per call and returns the whole document as one XML string.
        final XmlMarshaller<Document> marshaller = new XmlMarshaller<>();
        gen.writeBinary(marshaller.marshal(document).getBytes("UTF-8"));
    }

    /**
     * Builds the sample in order: taxpayer, then header, then refund data, then body. The header
     * and body are attached before marshalling, so the printed XML contains all parts.
     */
    public static void main(String[] args) {
        Document document = new Document();
        TaxPayer taxPayer = new TaxPayer();
        Body body = new Body();
        Data data = new Data();
        taxPayer.setPostName("Ljubljana");
        taxPayer.setName("Primer Firma");
        taxPayer.setTaxNumber(18497888L);
        taxPayer.setPostNumber(1000);
        taxPayer.setTaxpayerType(TaxPayerType.PO);
        Workflow workflow = new Workflow();
        // This header takes both the taxpayer and an empty Workflow.
        Header header = new Header(taxPayer, workflow);
        // The local variable shares its name with the class; after new, Java still resolves the
        // name as the type, so the second new below builds a separate object.
        Bon21RefundDetails Bon21RefundDetails = new Bon21RefundDetails(0, new Date(), "0101000500000", "Janez", "Novak");
        Bon21RefundDetails.setAmount(new BigDecimal(1));
        // Each addBon21Refund stores the object as it is now, so pointing the variable at a new
        // object afterwards leaves the first entry in place.
        data.addBon21Refund(Bon21RefundDetails);
        Bon21RefundDetails = new Bon21RefundDetails(0, new Date(), "0202000500000", "Ana", "Horvat");
        Bon21RefundDetails.setAmount(new BigDecimal(1));
        data.addBon21Refund(Bon21RefundDetails);
        // A bill number is set on the same data block that holds both refunds.
        data.setBillNumber(new BillNumber("1","1","1"));
        body.setData(data);

        document.setHeader(header);
        document.setBody(body);

        XmlMarshaller<Document> marshaller = new XmlMarshaller<>();

        try {
            System.out.println(marshaller.marshal(document));
            // Serializing the request through ObjectMapper shows how the request class lays the
            // document out in JSON.
            System.out.println(new ObjectMapper().writeValueAsString(new ValidateDocumentRequest(document, false)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Both lines encode the same UTF-8 bytes with the standard base64 alphabet and no line
            // breaks, so they print the same text.
            System.out.println(Base64.getEncoder().encodeToString(marshaller.marshal(document).getBytes("UTF-8")));
            System.out.println(new String(org.apache.commons.codec.binary.Base64.encodeBase64(marshaller.marshal(document).getBytes("UTF-8"))));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
