/*
 * Registers the service's message classes and their child elements with JAXB. Each no-argument
 * creator returns a new request, response or result object. Each annotated creator wraps one child
 * value in a JAXBElement whose QName, declared type and scope class repeat the method's own
 * @XmlElementDecl. Result types use one namespace and the request and response wrappers use the
 * service namespace, so a local name such as ruid or tid is declared once per scope class, and the
 * scope keeps those declarations apart. The class has no fields, so one instance can serve any
 * number of calls.
 */
package si.quasara.mypos.service;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Factory of the service's message classes. Every element that a class binds through
 * XmlElementRef is declared here, scoped to that class, so that JAXB can build the context.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Returns a fresh object through the default constructor; JAXB reaches the message classes
     * through these return types when it builds a context from this registry.
     */
    public ICMPRCancelResult createICMPRCancelResult() {
        return new ICMPRCancelResult();
    }

    /**
     * The status result has 24 scoped element declarations below, more than any other type in this
     * factory.
     */
    public ICMPRGetTxnStatusResult createICMPRGetTxnStatusResult() {
        return new ICMPRGetTxnStatusResult();
    }

    public ICMPRLastTxnVoidResult createICMPRLastTxnVoidResult() {
        return new ICMPRLastTxnVoidResult();
    }

    public ICMPRPurchaseResult createICMPRPurchaseResult() {
        return new ICMPRPurchaseResult();
    }

    public ICMPRRefundResult createICMPRRefundResult() {
        return new ICMPRRefundResult();
    }

    public ICMPRSubscribeResult createICMPRSubscribeResult() {
        return new ICMPRSubscribeResult();
    }

    /**
     * ICResult has no ICMPR prefix, and none of its declared local names is shared with the ICMPR
     * result types.
     */
    public ICResult createICResult() {
        return new ICResult();
    }

    /**
     * The request creators start here; each request, such as MPRCancel, is followed by the creator
     * of its matching Response class.
     */
    public MPRCancel createMPRCancel() {
        return new MPRCancel();
    }

    public MPRCancelResponse createMPRCancelResponse() {
        return new MPRCancelResponse();
    }

    public MPRGetTxnStatus createMPRGetTxnStatus() {
        return new MPRGetTxnStatus();
    }

    public MPRGetTxnStatusResponse createMPRGetTxnStatusResponse() {
        return new MPRGetTxnStatusResponse();
    }

    public MPRLastTxnVoid createMPRLastTxnVoid() {
        return new MPRLastTxnVoid();
    }

    public MPRLastTxnVoidResponse createMPRLastTxnVoidResponse() {
        return new MPRLastTxnVoidResponse();
    }

    public MPRPurchase createMPRPurchase() {
        return new MPRPurchase();
    }

    public MPRPurchaseResponse createMPRPurchaseResponse() {
        return new MPRPurchaseResponse();
    }

    public MPRRefund createMPRRefund() {
        return new MPRRefund();
    }

    public MPRRefundResponse createMPRRefundResponse() {
        return new MPRRefundResponse();
    }

    public MPRSubscribe createMPRSubscribe() {
        return new MPRSubscribe();
    }

    /**
     * Last plain creator; each method after it builds a JAXBElement rather than a bare object.
     */
    public MPRSubscribeResponse createMPRSubscribeResponse() {
        return new MPRSubscribeResponse();
    }

    /**
     * The QName repeats the annotation's namespace and local name, String.class is the declared
     * type, and the scope class limits this declaration to elements inside a cancel result. A
     * change to the annotation needs the same change here, since both describe the one element.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "ruid", scope = ICMPRCancelResult.class)
    public JAXBElement<String> createICMPRCancelResultRuid(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "ruid"), String.class, ICMPRCancelResult.class, value);
    }

    /**
     * ruid_original is a separate local name from ruid, so a cancel result can carry both, each
     * through its own method and its own JAXBElement.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "ruid_original", scope = ICMPRCancelResult.class)
    public JAXBElement<String> createICMPRCancelResultRuidOriginal(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "ruid_original"), String.class, ICMPRCancelResult.class, value);
    }

    /**
     * The cancel result has just three scoped declarations: ruid, ruid_original and tid.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "tid", scope = ICMPRCancelResult.class)
    public JAXBElement<String> createICMPRCancelResultTid(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "tid"), String.class, ICMPRCancelResult.class, value);
    }

    /**
     * The declarations scoped to ICMPRGetTxnStatusResult start here and run through tid in
     * alphabetical order of local name, which makes a missing or duplicated element easy to spot
     * when one is added.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "aid", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultAid(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "aid"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    /**
     * aid_name is its own element, not part of aid; the String value becomes the text content of
     * that element.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "aid_name", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultAidName(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "aid_name"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    /**
     * amount is declared as String, so no number formatting or rounding happens here: whatever
     * text the caller passes, such as 12.50, is exactly what the element carries.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "amount", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultAmount(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "amount"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    /**
     * Method names are the scope class name followed by the local name in camel case, so auth_code
     * becomes createICMPRGetTxnStatusResultAuthCode. A new declaration needs a method name that is
     * not already used in this class.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "auth_code", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultAuthCode(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "auth_code"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    /**
     * emboss_name is bound the same way; from one status field to the next, only the local name
     * and the method name change.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "emboss_name", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultEmbossName(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "emboss_name"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    /**
     * The wrapper itself checks nothing about the text it is given, so masked_pan carries whatever
     * String the caller supplies.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "masked_pan", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultMaskedPan(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "masked_pan"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    /**
     * The two address lines share namespace, type and scope and differ only in local name, so
     * swapping the two factory calls would swap them in the XML without any error.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "merch_address_line1", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultMerchAddressLine1(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "merch_address_line1"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "merch_address_line2", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultMerchAddressLine2(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "merch_address_line2"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "merch_name", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultMerchName(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "merch_name"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    /**
     * Date and time arrive as two separate String elements, merch_txn_date and merch_txn_time.
     * Nothing here parses or combines them, so their format is whatever the service sends or the
     * caller sets.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "merch_txn_date", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultMerchTxnDate(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "merch_txn_date"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "merch_txn_time", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultMerchTxnTime(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "merch_txn_time"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "mid", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultMid(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "mid"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    /**
     * original_method is scoped to status results only; ICResult's method_name is a different
     * element in the same namespace.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "original_method", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultOriginalMethod(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "original_method"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    /**
     * payment_reference and reference_number are separate elements, and only reference_number is
     * also declared for purchases.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "payment_reference", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultPaymentReference(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "payment_reference"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    /**
     * reference_number is also declared for ICMPRPurchaseResult and MPRPurchase. Each scope has
     * its own method, so changing the element for one type leaves the others as they are.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "reference_number", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultReferenceNumber(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "reference_number"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    /**
     * This is a separate element from reference_number even though its name starts the same;
     * elements are matched by full local name, not by prefix.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "reference_number_type", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultReferenceNumberType(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "reference_number_type"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    /**
     * response_code is carried as text, so a code with leading zeros keeps them.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "response_code", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultResponseCode(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "response_code"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "rrn", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultRrn(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "rrn"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    /**
     * Same QName as the cancel result's ruid; the two declarations are told apart only by their
     * scope class.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "ruid", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultRuid(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "ruid"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "ruid_original", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultRuidOriginal(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "ruid_original"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    /**
     * ruid_original_status is a third element beside ruid and ruid_original, and only status
     * results declare it.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "ruid_original_status", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultRuidOriginalStatus(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "ruid_original_status"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    /**
     * signature_required is a String here, unlike the byte[] signature elements, so its value
     * stays as text and is not turned into a boolean.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "signature_required", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultSignatureRequired(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "signature_required"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "stan", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultStan(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "stan"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    /**
     * tid and ruid are the only local names declared for every one of the six ICMPR result types;
     * ICResult declares neither.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "tid", scope = ICMPRGetTxnStatusResult.class)
    public JAXBElement<String> createICMPRGetTxnStatusResultTid(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "tid"), String.class, ICMPRGetTxnStatusResult.class, value);
    }

    /**
     * The void result declares amount, ruid, ruid_original and tid. Its amount is a String, like
     * every amount element in this factory.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "amount", scope = ICMPRLastTxnVoidResult.class)
    public JAXBElement<String> createICMPRLastTxnVoidResultAmount(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "amount"), String.class, ICMPRLastTxnVoidResult.class, value);
    }

    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "ruid", scope = ICMPRLastTxnVoidResult.class)
    public JAXBElement<String> createICMPRLastTxnVoidResultRuid(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "ruid"), String.class, ICMPRLastTxnVoidResult.class, value);
    }

    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "ruid_original", scope = ICMPRLastTxnVoidResult.class)
    public JAXBElement<String> createICMPRLastTxnVoidResultRuidOriginal(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "ruid_original"), String.class, ICMPRLastTxnVoidResult.class, value);
    }

    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "tid", scope = ICMPRLastTxnVoidResult.class)
    public JAXBElement<String> createICMPRLastTxnVoidResultTid(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "tid"), String.class, ICMPRLastTxnVoidResult.class, value);
    }

    /**
     * Purchase results declare amount, reference_number, ruid and tid.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "amount", scope = ICMPRPurchaseResult.class)
    public JAXBElement<String> createICMPRPurchaseResultAmount(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "amount"), String.class, ICMPRPurchaseResult.class, value);
    }

    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "reference_number", scope = ICMPRPurchaseResult.class)
    public JAXBElement<String> createICMPRPurchaseResultReferenceNumber(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "reference_number"), String.class, ICMPRPurchaseResult.class, value);
    }

    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "ruid", scope = ICMPRPurchaseResult.class)
    public JAXBElement<String> createICMPRPurchaseResultRuid(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "ruid"), String.class, ICMPRPurchaseResult.class, value);
    }

    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "tid", scope = ICMPRPurchaseResult.class)
    public JAXBElement<String> createICMPRPurchaseResultTid(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "tid"), String.class, ICMPRPurchaseResult.class, value);
    }

    /**
     * Refund results declare only amount, ruid and tid; unlike purchase results, they have no
     * reference_number.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "amount", scope = ICMPRRefundResult.class)
    public JAXBElement<String> createICMPRRefundResultAmount(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "amount"), String.class, ICMPRRefundResult.class, value);
    }

    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "ruid", scope = ICMPRRefundResult.class)
    public JAXBElement<String> createICMPRRefundResultRuid(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "ruid"), String.class, ICMPRRefundResult.class, value);
    }

    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "tid", scope = ICMPRRefundResult.class)
    public JAXBElement<String> createICMPRRefundResultTid(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "tid"), String.class, ICMPRRefundResult.class, value);
    }

    /**
     * Subscribe results declare code and currency in place of an amount, along with ruid and tid.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "code", scope = ICMPRSubscribeResult.class)
    public JAXBElement<String> createICMPRSubscribeResultCode(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "code"), String.class, ICMPRSubscribeResult.class, value);
    }

    /**
     * currency is also declared for MPRSubscribe; the two declarations differ in namespace as well
     * as in scope.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "currency", scope = ICMPRSubscribeResult.class)
    public JAXBElement<String> createICMPRSubscribeResultCurrency(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "currency"), String.class, ICMPRSubscribeResult.class, value);
    }

    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "ruid", scope = ICMPRSubscribeResult.class)
    public JAXBElement<String> createICMPRSubscribeResultRuid(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "ruid"), String.class, ICMPRSubscribeResult.class, value);
    }

    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "tid", scope = ICMPRSubscribeResult.class)
    public JAXBElement<String> createICMPRSubscribeResultTid(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "tid"), String.class, ICMPRSubscribeResult.class, value);
    }

    /**
     * ICResult's declarations are login, method_name, signature, status_msg and version.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "login", scope = ICResult.class)
    public JAXBElement<String> createICResultLogin(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "login"), String.class, ICResult.class, value);
    }

    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "method_name", scope = ICResult.class)
    public JAXBElement<String> createICResultMethodName(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "method_name"), String.class, ICResult.class, value);
    }

    /**
     * The only byte[] element in the result namespace. JAXB maps byte[] to base64Binary by
     * default, so the bytes travel as base64 text and are decoded back into an array when read.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "signature", scope = ICResult.class)
    public JAXBElement<byte[]> createICResultSignature(byte[] value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "signature"), byte[].class, ICResult.class, value);
    }

    /**
     * status_msg arrives as text, and this factory attaches no meaning to its content.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "status_msg", scope = ICResult.class)
    public JAXBElement<String> createICResultStatusMsg(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "status_msg"), String.class, ICResult.class, value);
    }

    /**
     * version is declared here and again for every request type in the service namespace; because
     * the namespaces differ, these are distinct QNames.
     */
    @XmlElementDecl(namespace = "http://schemas.datacontract.org/2004/07/iPay.Core", name = "version", scope = ICResult.class)
    public JAXBElement<String> createICResultVersion(String value) {
        return new JAXBElement<>(new QName("http://schemas.datacontract.org/2004/07/iPay.Core", "version"), String.class, ICResult.class, value);
    }

    /**
     * The request declarations switch to the service namespace. Every request type declares
     * version, login, tid, ruid and signature, plus the extra elements of its own operation.
     */
    @XmlElementDecl(namespace = "urnIPayService", name = "version", scope = MPRCancel.class)
    public JAXBElement<String> createMPRCancelVersion(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "version"), String.class, MPRCancel.class, value);
    }

    /**
     * The annotation value and the QName have to spell the same namespace and name, since both
     * describe the one element.
     */
    @XmlElementDecl(namespace = "urnIPayService", name = "login", scope = MPRCancel.class)
    public JAXBElement<String> createMPRCancelLogin(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "login"), String.class, MPRCancel.class, value);
    }

    /**
     * tid and ruid are declared for every request type as well as for every ICMPR result type,
     * each time under a different scope.
     */
    @XmlElementDecl(namespace = "urnIPayService", name = "tid", scope = MPRCancel.class)
    public JAXBElement<String> createMPRCancelTid(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "tid"), String.class, MPRCancel.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "ruid", scope = MPRCancel.class)
    public JAXBElement<String> createMPRCancelRuid(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "ruid"), String.class, MPRCancel.class, value);
    }

    /**
     * Cancel, status and void requests carry ruid_original next to ruid; purchase, refund and
     * subscribe requests do not.
     */
    @XmlElementDecl(namespace = "urnIPayService", name = "ruid_original", scope = MPRCancel.class)
    public JAXBElement<String> createMPRCancelRuidOriginal(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "ruid_original"), String.class, MPRCancel.class, value);
    }

    /**
     * signature is typed byte[] in every request, so JAXB's default mapping writes it as base64
     * text.
     */
    @XmlElementDecl(namespace = "urnIPayService", name = "signature", scope = MPRCancel.class)
    public JAXBElement<byte[]> createMPRCancelSignature(byte[] value) {
        return new JAXBElement<>(new QName("urnIPayService", "signature"), byte[].class, MPRCancel.class, value);
    }

    /**
     * Each response wrapper declares a single element whose value is a whole result object. Here
     * an ICMPRCancelResult becomes the MPRCancelResult child of MPRCancelResponse, and its own
     * fields then use the cancel-result declarations above.
     */
    @XmlElementDecl(namespace = "urnIPayService", name = "MPRCancelResult", scope = MPRCancelResponse.class)
    public JAXBElement<ICMPRCancelResult> createMPRCancelResponseMprCancelResult(ICMPRCancelResult value) {
        return new JAXBElement<>(new QName("urnIPayService", "MPRCancelResult"), ICMPRCancelResult.class, MPRCancelResponse.class, value);
    }

    /**
     * The status request has the same six elements as the cancel request; only the scope class
     * differs.
     */
    @XmlElementDecl(namespace = "urnIPayService", name = "version", scope = MPRGetTxnStatus.class)
    public JAXBElement<String> createMPRGetTxnStatusVersion(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "version"), String.class, MPRGetTxnStatus.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "login", scope = MPRGetTxnStatus.class)
    public JAXBElement<String> createMPRGetTxnStatusLogin(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "login"), String.class, MPRGetTxnStatus.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "tid", scope = MPRGetTxnStatus.class)
    public JAXBElement<String> createMPRGetTxnStatusTid(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "tid"), String.class, MPRGetTxnStatus.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "ruid", scope = MPRGetTxnStatus.class)
    public JAXBElement<String> createMPRGetTxnStatusRuid(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "ruid"), String.class, MPRGetTxnStatus.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "ruid_original", scope = MPRGetTxnStatus.class)
    public JAXBElement<String> createMPRGetTxnStatusRuidOriginal(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "ruid_original"), String.class, MPRGetTxnStatus.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "signature", scope = MPRGetTxnStatus.class)
    public JAXBElement<byte[]> createMPRGetTxnStatusSignature(byte[] value) {
        return new JAXBElement<>(new QName("urnIPayService", "signature"), byte[].class, MPRGetTxnStatus.class, value);
    }

    /**
     * The child element of the status response is read into an ICMPRGetTxnStatusResult, whose
     * fields use the 24 status declarations above.
     */
    @XmlElementDecl(namespace = "urnIPayService", name = "MPRGetTxnStatusResult", scope = MPRGetTxnStatusResponse.class)
    public JAXBElement<ICMPRGetTxnStatusResult> createMPRGetTxnStatusResponseMprGetTxnStatusResult(ICMPRGetTxnStatusResult value) {
        return new JAXBElement<>(new QName("urnIPayService", "MPRGetTxnStatusResult"), ICMPRGetTxnStatusResult.class, MPRGetTxnStatusResponse.class, value);
    }

    /**
     * The void request adds amount to the six elements of the cancel request, making seven in all.
     */
    @XmlElementDecl(namespace = "urnIPayService", name = "version", scope = MPRLastTxnVoid.class)
    public JAXBElement<String> createMPRLastTxnVoidVersion(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "version"), String.class, MPRLastTxnVoid.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "login", scope = MPRLastTxnVoid.class)
    public JAXBElement<String> createMPRLastTxnVoidLogin(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "login"), String.class, MPRLastTxnVoid.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "tid", scope = MPRLastTxnVoid.class)
    public JAXBElement<String> createMPRLastTxnVoidTid(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "tid"), String.class, MPRLastTxnVoid.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "ruid", scope = MPRLastTxnVoid.class)
    public JAXBElement<String> createMPRLastTxnVoidRuid(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "ruid"), String.class, MPRLastTxnVoid.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "ruid_original", scope = MPRLastTxnVoid.class)
    public JAXBElement<String> createMPRLastTxnVoidRuidOriginal(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "ruid_original"), String.class, MPRLastTxnVoid.class, value);
    }

    /**
     * As in the void result, the request's amount is plain text, for example 12.50; the factory
     * neither parses nor checks it.
     */
    @XmlElementDecl(namespace = "urnIPayService", name = "amount", scope = MPRLastTxnVoid.class)
    public JAXBElement<String> createMPRLastTxnVoidAmount(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "amount"), String.class, MPRLastTxnVoid.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "signature", scope = MPRLastTxnVoid.class)
    public JAXBElement<byte[]> createMPRLastTxnVoidSignature(byte[] value) {
        return new JAXBElement<>(new QName("urnIPayService", "signature"), byte[].class, MPRLastTxnVoid.class, value);
    }

    /**
     * Wraps a void result for MPRLastTxnVoidResponse, the same way the cancel response wraps its
     * result.
     */
    @XmlElementDecl(namespace = "urnIPayService", name = "MPRLastTxnVoidResult", scope = MPRLastTxnVoidResponse.class)
    public JAXBElement<ICMPRLastTxnVoidResult> createMPRLastTxnVoidResponseMprLastTxnVoidResult(ICMPRLastTxnVoidResult value) {
        return new JAXBElement<>(new QName("urnIPayService", "MPRLastTxnVoidResult"), ICMPRLastTxnVoidResult.class, MPRLastTxnVoidResponse.class, value);
    }

    /**
     * Purchase requests carry amount and reference_number but no ruid_original.
     */
    @XmlElementDecl(namespace = "urnIPayService", name = "version", scope = MPRPurchase.class)
    public JAXBElement<String> createMPRPurchaseVersion(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "version"), String.class, MPRPurchase.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "login", scope = MPRPurchase.class)
    public JAXBElement<String> createMPRPurchaseLogin(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "login"), String.class, MPRPurchase.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "tid", scope = MPRPurchase.class)
    public JAXBElement<String> createMPRPurchaseTid(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "tid"), String.class, MPRPurchase.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "ruid", scope = MPRPurchase.class)
    public JAXBElement<String> createMPRPurchaseRuid(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "ruid"), String.class, MPRPurchase.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "amount", scope = MPRPurchase.class)
    public JAXBElement<String> createMPRPurchaseAmount(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "amount"), String.class, MPRPurchase.class, value);
    }

    /**
     * This reference_number belongs to the service namespace, so it is a different QName from the
     * one in purchase results even though the local name matches.
     */
    @XmlElementDecl(namespace = "urnIPayService", name = "reference_number", scope = MPRPurchase.class)
    public JAXBElement<String> createMPRPurchaseReferenceNumber(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "reference_number"), String.class, MPRPurchase.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "signature", scope = MPRPurchase.class)
    public JAXBElement<byte[]> createMPRPurchaseSignature(byte[] value) {
        return new JAXBElement<>(new QName("urnIPayService", "signature"), byte[].class, MPRPurchase.class, value);
    }

    /**
     * A purchase response holds exactly one ICMPRPurchaseResult.
     */
    @XmlElementDecl(namespace = "urnIPayService", name = "MPRPurchaseResult", scope = MPRPurchaseResponse.class)
    public JAXBElement<ICMPRPurchaseResult> createMPRPurchaseResponseMprPurchaseResult(ICMPRPurchaseResult value) {
        return new JAXBElement<>(new QName("urnIPayService", "MPRPurchaseResult"), ICMPRPurchaseResult.class, MPRPurchaseResponse.class, value);
    }

    /**
     * Refund requests carry amount but neither reference_number nor ruid_original.
     */
    @XmlElementDecl(namespace = "urnIPayService", name = "version", scope = MPRRefund.class)
    public JAXBElement<String> createMPRRefundVersion(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "version"), String.class, MPRRefund.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "login", scope = MPRRefund.class)
    public JAXBElement<String> createMPRRefundLogin(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "login"), String.class, MPRRefund.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "tid", scope = MPRRefund.class)
    public JAXBElement<String> createMPRRefundTid(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "tid"), String.class, MPRRefund.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "ruid", scope = MPRRefund.class)
    public JAXBElement<String> createMPRRefundRuid(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "ruid"), String.class, MPRRefund.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "amount", scope = MPRRefund.class)
    public JAXBElement<String> createMPRRefundAmount(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "amount"), String.class, MPRRefund.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "signature", scope = MPRRefund.class)
    public JAXBElement<byte[]> createMPRRefundSignature(byte[] value) {
        return new JAXBElement<>(new QName("urnIPayService", "signature"), byte[].class, MPRRefund.class, value);
    }

    /**
     * A refund response holds exactly one ICMPRRefundResult.
     */
    @XmlElementDecl(namespace = "urnIPayService", name = "MPRRefundResult", scope = MPRRefundResponse.class)
    public JAXBElement<ICMPRRefundResult> createMPRRefundResponseMprRefundResult(ICMPRRefundResult value) {
        return new JAXBElement<>(new QName("urnIPayService", "MPRRefundResult"), ICMPRRefundResult.class, MPRRefundResponse.class, value);
    }

    /**
     * Subscribe requests carry currency in place of amount.
     */
    @XmlElementDecl(namespace = "urnIPayService", name = "version", scope = MPRSubscribe.class)
    public JAXBElement<String> createMPRSubscribeVersion(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "version"), String.class, MPRSubscribe.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "login", scope = MPRSubscribe.class)
    public JAXBElement<String> createMPRSubscribeLogin(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "login"), String.class, MPRSubscribe.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "tid", scope = MPRSubscribe.class)
    public JAXBElement<String> createMPRSubscribeTid(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "tid"), String.class, MPRSubscribe.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "ruid", scope = MPRSubscribe.class)
    public JAXBElement<String> createMPRSubscribeRuid(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "ruid"), String.class, MPRSubscribe.class, value);
    }

    @XmlElementDecl(namespace = "urnIPayService", name = "currency", scope = MPRSubscribe.class)
    public JAXBElement<String> createMPRSubscribeCurrency(String value) {
        return new JAXBElement<>(new QName("urnIPayService", "currency"), String.class, MPRSubscribe.class, value);
    }

    /**
     * As in every request group, signature is declared last here and takes byte[]; the signature
     * of the same name in ICResult belongs to the other namespace.
     */
    @XmlElementDecl(namespace = "urnIPayService", name = "signature", scope = MPRSubscribe.class)
    public JAXBElement<byte[]> createMPRSubscribeSignature(byte[] value) {
        return new JAXBElement<>(new QName("urnIPayService", "signature"), byte[].class, MPRSubscribe.class, value);
    }

    /**
     * Last declaration: the subscribe response's single child holds an ICMPRSubscribeResult. A new
     * operation would follow the same set of request, response and result classes, each with a
     * no-argument creator, plus scoped element methods for the request and result fields and one
     * for the response's child.
     */
    @XmlElementDecl(namespace = "urnIPayService", name = "MPRSubscribeResult", scope = MPRSubscribeResponse.class)
    public JAXBElement<ICMPRSubscribeResult> createMPRSubscribeResponseMprSubscribeResult(ICMPRSubscribeResult value) {
        return new JAXBElement<>(new QName("urnIPayService", "MPRSubscribeResult"), ICMPRSubscribeResult.class, MPRSubscribeResponse.class, value);
    }
}
