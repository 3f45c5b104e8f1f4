/*
 * Checks signing in both directions with the test key pair. A purchase request built through its
 * converter must carry a signature over its values in the exact order. Purchase and refund answers
 * are built by hand and signed with the same private key, then read back through their converters.
 * A purchase answer whose fields do not match its signed text must be rejected.
 */
package si.quasara.mypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Test;

import si.quasara.mypos.converters.PurchaseParamsConverter;
import si.quasara.mypos.converters.PurchaseResultConverter;
import si.quasara.mypos.converters.RefundResultConverter;
import si.quasara.mypos.data.PurchaseParams;
import si.quasara.mypos.data.PurchaseResult;
import si.quasara.mypos.data.ReferenceNumberType;
import si.quasara.mypos.data.ResultStatusMessage;
import si.quasara.mypos.service.ICMPRPurchaseResult;
import si.quasara.mypos.service.ICMPRRefundResult;
import si.quasara.mypos.service.ObjectFactory;
import si.quasara.mypos.service.dto.MprPurchaseParams;
import si.quasara.mypos.utils.SignatureUtils;

/**
 * The keys are the test pair in the test resources; the service's answers are signed with it too.
 */
public class MyPOSSignatureTest {

    private final ObjectFactory factory = new ObjectFactory();

    /**
     * Builds a successful purchase answer whose ruid field is ruid while the signature covers
     * signedRuid; two different uids give an answer whose signature no longer fits its fields.
     */
    private ICMPRPurchaseResult purchaseAnswer(String ruid, String signedRuid) {
        ICMPRPurchaseResult result = factory.createICMPRPurchaseResult();
        result.setVersion(factory.createICResultVersion(MyPOSService.VERSION));
        result.setLogin(factory.createICResultLogin(MyPOSService.LOGIN));
        result.setKeyIndex(MyPOSService.KEY_INDEX);
        result.setTid(factory.createICMPRPurchaseResultTid("90009248"));
        result.setRuid(factory.createICMPRPurchaseResultRuid(ruid));
        result.setAmount(factory.createICMPRPurchaseResultAmount("1.30"));
        result.setReferenceNumber(factory.createICMPRPurchaseResultReferenceNumber("21-1-027"));
        result.setReferenceNumberType(ReferenceNumberType.INVOICE_NUMBER.getCode());
        result.setStatus(0);
        result.setStatusMsg(factory.createICResultStatusMsg("OK"));
        // Signed text is version, login, key index as "1", tid, ruid, reference number, reference
        // type code, status "0" and message "OK", joined with ';'; the amount field is set but is
        // not in this text.
        String signed = String.join(";", MyPOSService.VERSION, MyPOSService.LOGIN, "1", "90009248", signedRuid, "21-1-027",
                String.valueOf(ReferenceNumberType.INVOICE_NUMBER.getCode()), "0", "OK");
        result.setSignature(factory.createICResultSignature(SignatureUtils.getInstance().sign(signed)));
        return result;
    }

    @Test
    public void purchaseRequestIsSignedOverItsValues() throws Exception {
        // Amount 1.3 goes in and must come out as "1.30", the two-decimal text that is both sent
        // and signed.
        MprPurchaseParams params = new PurchaseParamsConverter().toDto(
                new PurchaseParams("90009248", "uid-1", new BigDecimal("1.3"), "21-1-027", ReferenceNumberType.INVOICE_NUMBER));

        assertEquals("1.30", params.getStringAmount());
        // Verification throws unless the signature is over exactly this text, so any change of
        // value or order fails the test; version is expected as "3.0" and key index as "1".
        SignatureUtils.getInstance().verifySignedData(String.join(";", "3.0", MyPOSService.LOGIN, "1", "90009248", "uid-1", "1.30",
                "21-1-027", String.valueOf(ReferenceNumberType.INVOICE_NUMBER.getCode())), params.getSignature());
    }

    @Test
    public void purchaseAnswerIsAcceptedOnlyWithItsSignature() {
        // Same uid in the field and in the signed text, so the answer is accepted.
        PurchaseResult result = new PurchaseResultConverter().fromDto(purchaseAnswer("uid-1", "uid-1"));
        // BigDecimal equality also compares scale, so the amount must come back as 1.30, not 1.3.
        assertEquals(new BigDecimal("1.30"), result.getAmount());
        assertEquals(ResultStatusMessage.OK, result.getResultStatusMessage());

        try {
            // The answer says uid-2 but its signature covers uid-1, so the converter must throw
            // rather than return.
            new PurchaseResultConverter().fromDto(purchaseAnswer("uid-2", "uid-1"));
            fail();
        } catch (MyPOSServiceApiException e) {
            // The rejection is told apart from other errors by the SIGNATURE_FAILED code.
            assertEquals(ResultStatusMessage.SIGNATURE_FAILED.getCode(), e.getErrorCode());
        }
    }

    @Test
    public void refundAnswerIsAcceptedWithItsSignature() {
        ICMPRRefundResult answer = factory.createICMPRRefundResult();
        answer.setVersion(factory.createICResultVersion(MyPOSService.VERSION));
        answer.setLogin(factory.createICResultLogin(MyPOSService.LOGIN));
        answer.setKeyIndex(MyPOSService.KEY_INDEX);
        answer.setTid(factory.createICMPRRefundResultTid("90009248"));
        answer.setRuid(factory.createICMPRRefundResultRuid("uid-1"));
        answer.setAmount(factory.createICMPRRefundResultAmount("1.30"));
        answer.setStatus(0);
        answer.setStatusMsg(factory.createICResultStatusMsg("OK"));
        // Unlike the purchase answer, this signed text includes the amount: version, login, "1",
        // tid, ruid, "1.30", status and message.
        answer.setSignature(factory.createICResultSignature(SignatureUtils.getInstance().sign(
                String.join(";", MyPOSService.VERSION, MyPOSService.LOGIN, "1", "90009248", "uid-1", "1.30", "0", "OK"))));

        assertEquals(new BigDecimal("1.30"), new RefundResultConverter().fromDto(answer).getAmount());
    }
}
