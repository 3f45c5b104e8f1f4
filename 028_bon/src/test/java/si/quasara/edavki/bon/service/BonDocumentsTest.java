/*
 * Checks how the voucher service maps its requests and responses. Deposit and void requests are
 * built from domain objects through their converters and serialized with the shared Jackson
 * mapper. Their Base64 documentXml field is then decoded back to XML text for substring checks.
 * Responses go the other way: literal JSON is parsed into DTOs and converted into domain results.
 * The tests cover donor rows, the void reason, critical-error detection, token expiry and the
 * balance fallback.
 */
package si.quasara.edavki.bon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import si.quasara.edavki.bon.ObjectMapperProvider;
import si.quasara.edavki.bon.data.Balance;
import si.quasara.edavki.bon.data.BillNumber;
import si.quasara.edavki.bon.data.Document;
import si.quasara.edavki.bon.data.EdpDocument;
import si.quasara.edavki.bon.data.ReceiptIssuerData;
import si.quasara.edavki.bon.data.Refund;
import si.quasara.edavki.bon.data.Severity;
import si.quasara.edavki.bon.data.ValidationResult;
import si.quasara.edavki.bon.data.VoidDocument;
import si.quasara.edavki.bon.service.converters.BalanceConverter;
import si.quasara.edavki.bon.service.converters.DocumentConverter;
import si.quasara.edavki.bon.service.converters.ValidationConverter;
import si.quasara.edavki.bon.service.converters.VoidDocumentConverter;
import si.quasara.edavki.bon.service.dto.AuthToken;
import si.quasara.edavki.bon.service.dto.DepositDocumentRequest;
import si.quasara.edavki.bon.service.dto.DepositVoidDocumentRequest;
import si.quasara.edavki.bon.service.dto.ValidateDocumentResponse;
import si.quasara.edavki.bon.service.dto.VoucherBalanceResponse;

public class BonDocumentsTest {

    /**
     * One issuer shared by the deposit and the void test.
     */
    private static final ReceiptIssuerData ISSUER = new ReceiptIssuerData(12345678L, "Janez Novak s. p.", "Cesta 1", "Ljubljana", 1000);

    /**
     * Serializes the request to JSON, reads its documentXml text and decodes that as Base64 UTF-8,
     * so the assertions run on the XML the request carries. A request with no documentXml property
     * makes get return null, and asText then throws NullPointerException.
     */
    private static String documentXml(Object request) throws Exception {
        String json = ObjectMapperProvider.getMapper().writeValueAsString(request);
        String base64 = ObjectMapperProvider.getMapper().readTree(json).get("documentXml").asText();
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    @Test
    public void depositRequestCarriesRefundsAndDonorsAsXml() throws Exception {
        // The donor gives 20 and the refund is 50.5, so the sum checked below is 50.5 + 20 =
        // 70.50, written with two decimals.
        Refund donor = new Refund("Ana", "Novak", "0202000500000", new BigDecimal("20"), new Date());
        Refund refund = new Refund("Janez", "Novak", "0101000500000", new BigDecimal("50.5"), Collections.singletonList(donor), new Date());
        // The last part of the bill number, 42, is what comes out as the InvoiceNumber element.
        Document document = new Document(ISSUER, Collections.singletonList(refund), new BillNumber("PP1", "B1", "42"));

        String xml = documentXml(new DepositDocumentRequest(new DocumentConverter().toDto(document), true));

        assertTrue(xml, xml.contains("<edp:taxpayerType>SP</edp:taxpayerType>"));
        assertTrue(xml, xml.contains("<fu:InvoiceNumber>42</fu:InvoiceNumber>"));
        assertTrue(xml, xml.contains("<Bon21AmountSum>70.50</Bon21AmountSum>"));
        // the donor row comes after its refund and points at it
        assertTrue(xml, xml.indexOf("<Emso>0101000500000</Emso>") < xml.indexOf("<Emso>0202000500000</Emso>"));
        // IsDonor 0 is the id of the refund row the donor belongs to.
        assertTrue(xml, xml.contains("<IsDonor>0</IsDonor>"));
    }

    @Test
    public void voidRequestReferencesTheDepositedDocument() throws Exception {
        // EDP-1 is the number of the deposited document that the void refers to; the text given
        // here becomes the end of the Reason.
        VoidDocument voidDocument = new VoidDocument(ISSUER, new EdpDocument("EDP-1", new Date(), "Storno računa."));

        String xml = documentXml(new DepositVoidDocumentRequest(new VoidDocumentConverter().toDto(voidDocument), true));

        assertTrue(xml, xml.contains("<DocumentNumber>EDP-1</DocumentNumber>"));
        // The converter puts a fixed prefix and a semicolon in front of the caller's reason, so
        // Reason reads prefix, ';', text.
        assertTrue(xml, xml.contains("<Reason>Preklic bona;Storno računa.</Reason>"));
    }

    @Test
    public void onlyCriticalErrorsMakeTheDocumentInvalid() throws Exception {
        // Type 1 errors are not critical and type 0 errors are. A response with only a type 1
        // error stays valid, while one that adds a type 0 error does not.
        ValidateDocumentResponse nonCritical = ObjectMapperProvider.getMapper().readValue(
                "{\"errors\":[{\"type\":1,\"message\":\"Check name\"}]}", ValidateDocumentResponse.class);
        ValidateDocumentResponse critical = ObjectMapperProvider.getMapper().readValue(
                "{\"errors\":[{\"type\":1,\"message\":\"Check name\"},{\"type\":0,\"message\":\"No vouchers\"}]}", ValidateDocumentResponse.class);

        assertFalse(new ValidationConverter().fromDto(nonCritical).hasCriticalErrors());
        ValidationResult result = new ValidationConverter().fromDto(critical);
        assertTrue(result.hasCriticalErrors());
        // Errors keep their JSON order. Index 1 is the second entry, of type 0, mapped to CRITICAL
        // with its message as the description.
        assertEquals(Severity.CRITICAL, result.getErrors().get(1).getSeverity());
        assertEquals("No vouchers", result.getErrors().get(1).getDescription());
    }

    @Test
    public void tokenIsReusedUntilShortlyBeforeItExpires() throws Exception {
        // The expiry times are one hour and five minutes ahead. isExpired treats the five-minute
        // token as already expired, so the safety margin lies between five minutes and one hour.
        AuthToken fresh = ObjectMapperProvider.getMapper().readValue(
                "{\"token\":\"t\",\"expires\":\"" + ZonedDateTime.now().plusHours(1) + "\"}", AuthToken.class);
        AuthToken ending = ObjectMapperProvider.getMapper().readValue(
                "{\"token\":\"t\",\"expires\":\"" + ZonedDateTime.now().plusMinutes(5) + "\"}", AuthToken.class);

        assertFalse(fresh.isExpired());
        assertTrue(ending.isExpired());
    }

    @Test
    public void balanceWithoutThe21AmountsFillsTheBaseSlots() throws Exception {
        // The JSON has only the base amounts, with no 2021 fields. 50.5 and 200 land in the
        // from-2020 slots, and the 2021 total becomes zero rather than null.
        VoucherBalanceResponse response = ObjectMapperProvider.getMapper().readValue(
                "{\"availableAmount\":50.5,\"emso\":\"0101000500000\",\"totalValue\":200}", VoucherBalanceResponse.class);

        Balance balance = new BalanceConverter().fromDto(response);

        // compareTo ignores scale, so 200 against 200.0 still matches, where equals would fail.
        assertEquals(0, new BigDecimal("50.5").compareTo(balance.getAvailableAmountFrom2020()));
        assertEquals(0, new BigDecimal("200").compareTo(balance.getTotalValueFrom2020()));
        assertEquals(0, BigDecimal.ZERO.compareTo(balance.getTotalValueFrom2021()));
    }
}
