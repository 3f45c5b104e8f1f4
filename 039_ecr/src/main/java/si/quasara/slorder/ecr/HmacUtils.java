/*
 * Builds a colon-joined string from chosen fields of each order, user request and ECR event type,
 * then signs it with HMAC-SHA256 under a hex-encoded key and returns the result as Base64. Each
 * calculate overload pairs that type's getInputData with calculateHmacSignature. Each validate
 * overload recomputes the signature and compares it with the one supplied. The class holds no
 * mutable state. Signatures match only when both sides build the string from the same fields in
 * the same order.
 */
package si.quasara.slorder.ecr;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

import si.quasara.slorder.ecr.kafka.ProductCreatedEvent;
import si.quasara.slorder.ecr.kafka.ProductUpdatedEvent;
import si.quasara.slorder.ecr.kafka.ProductsUpdatedEvent;
import si.quasara.slorder.ecr.kafka.SalesFinishedEvent;
import si.quasara.slorder.ecr.kafka.SalesStartedEvent;
import si.quasara.slorder.ecr.notifications.OrderEvent;
import si.quasara.slorder.ecr.notifications.UserRequest;
import si.quasara.slorder.ecr.v1.AbstractProduct;

public class HmacUtils {

    public static final String HMAC_HEADER_KEY = "HMAC_VALUE";
    
    public static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";
    /**
     * Goes between every field and every list element in both signing and checking, so changing it
     * invalidates every signature made before.
     */
    public static final String DATA_SEPARATOR = ":";
    
    /**
     * The result is the 32-byte HMAC in Base64 with padding, which is 44 characters.
     */
    public String calculate(OrderEvent orderEvent, String key) throws SignatureException {
        return calculateHmacSignature(getInputData(orderEvent), key);
    }

    public String calculate(UserRequest userRequest, String key) throws SignatureException {
        return calculateHmacSignature(getInputData(userRequest), key);
    }

    public String calculate(SalesFinishedEvent salesFinishedEvent, String key) throws SignatureException {
        return calculateHmacSignature(getInputData(salesFinishedEvent), key);
    }

    public String calculate(SalesStartedEvent salesStartedEvent, String key) throws SignatureException {
        return calculateHmacSignature(getInputData(salesStartedEvent), key);
    }

    public String calculate(ProductUpdatedEvent productUpdatedEvent, String key) throws SignatureException {
        return calculateHmacSignature(getInputData(productUpdatedEvent), key);
    }

    public String calculate(ProductCreatedEvent productCreatedEvent, String key) throws SignatureException {
        return calculateHmacSignature(getInputData(productCreatedEvent), key);
    }

    public String calculate(ProductsUpdatedEvent productsUpdatedEvent, String key) throws SignatureException {
        return calculateHmacSignature(getInputData(productsUpdatedEvent), key);
    }

    /**
     * Only venue, event type and sales id are signed, not the timestamps. The enum type appears by
     * its name, so venue v1 with sales id s42 gives "v1:SALES_FINISHED:s42".
     */
    private String getInputData(SalesFinishedEvent salesFinishedEvent) {
        return salesFinishedEvent.getVenueId() + DATA_SEPARATOR +
                salesFinishedEvent.getType() + DATA_SEPARATOR +
                salesFinishedEvent.getData().getSalesId();
    }

    private String getInputData(SalesStartedEvent salesStartedEvent) {
        return salesStartedEvent.getVenueId() + DATA_SEPARATOR +
                salesStartedEvent.getType() + DATA_SEPARATOR +
                salesStartedEvent.getData().getSalesId();
    }

    /**
     * Only venue, type, POS id and name are signed, so other product fields can change without
     * changing the signature. A null name becomes the text null through string concatenation.
     */
    private String getInputData(ProductUpdatedEvent productUpdatedEvent) {
        return productUpdatedEvent.getVenueId() + DATA_SEPARATOR +
                productUpdatedEvent.getType() + DATA_SEPARATOR +
                productUpdatedEvent.getData().getPosId() + DATA_SEPARATOR +
                productUpdatedEvent.getData().getName();
    }

    private String getInputData(ProductCreatedEvent productCreatedEvent) {
        return productCreatedEvent.getVenueId() + DATA_SEPARATOR +
                productCreatedEvent.getType() + DATA_SEPARATOR +
                productCreatedEvent.getData().getPosId() + DATA_SEPARATOR +
                productCreatedEvent.getData().getName();
    }

    /**
     * All POS ids are appended in list order, so products p1 and p2 at venue v1 give
     * "v1:PRODUCTS_UPDATED:p1:p2". Reordering the list changes the signature, and an empty list
     * leaves the string ending in the separator.
     */
    private String getInputData(ProductsUpdatedEvent productsUpdatedEvent) {
        return productsUpdatedEvent.getVenueId() + DATA_SEPARATOR +
                productsUpdatedEvent.getType() + DATA_SEPARATOR +
                productsUpdatedEvent.getData().stream()
                    .map(AbstractProduct::getPosId)
                    .collect(Collectors.joining(DATA_SEPARATOR));
    }
    
    /**
     * Each item adds its POS id, quantity and unit price in item order, and the timestamp enters
     * as its getTime() number. Order 7 at service point sp1, time 1000, with one item p1 of
     * quantity 2 at price 3.5 gives "7:sp1:1000:p1:2:3.5".
     */
    private String getInputData(OrderEvent orderEvent) {
        return orderEvent.getOrderId() + DATA_SEPARATOR +
                orderEvent.getServicePointPosId() + DATA_SEPARATOR +
                orderEvent.getCreatedTimestamp().getTime() + DATA_SEPARATOR +
                orderEvent.getItems().stream()
                    .map(item -> item.getProductPosId() + DATA_SEPARATOR + item.getQuantity() + DATA_SEPARATOR + item.getUnitPrice())
                    .collect(Collectors.joining(DATA_SEPARATOR));
    }
    
    /**
     * Id, service point, creation time as a getTime() number, and request type, in that order.
     */
    private String getInputData(UserRequest userRequest) {
        return userRequest.getId() + DATA_SEPARATOR +
                userRequest.getServicePointPosId() + DATA_SEPARATOR +
                userRequest.getCreatedTimestamp().getTime() + DATA_SEPARATOR +
                userRequest.getType();
    }
    
    /**
     * Throws InvalidHmacException when the supplied signature differs from the one recomputed over
     * this order, or when the key cannot be used.
     */
    public void validate(OrderEvent orderEvent, String expectedSignature, String key) throws InvalidHmacException  {
        validate(getInputData(orderEvent), expectedSignature, key);
    }

    public void validate(UserRequest userRequest, String expectedSignature, String key) throws InvalidHmacException  {
        validate(getInputData(userRequest), expectedSignature, key);
    }

    public void validate(SalesFinishedEvent salesFinishedEvent, String expectedSignature, String key) throws InvalidHmacException  {
        validate(getInputData(salesFinishedEvent), expectedSignature, key);
    }

    public void validate(SalesStartedEvent salesStartedEvent, String expectedSignature, String key) throws InvalidHmacException  {
        validate(getInputData(salesStartedEvent), expectedSignature, key);
    }

    public void validate(ProductUpdatedEvent productUpdatedEvent, String expectedSignature, String key) throws InvalidHmacException  {
        validate(getInputData(productUpdatedEvent), expectedSignature, key);
    }

    public void validate(ProductCreatedEvent productCreatedEvent, String expectedSignature, String key) throws InvalidHmacException  {
        validate(getInputData(productCreatedEvent), expectedSignature, key);
    }

    public void validate(ProductsUpdatedEvent productsUpdatedEvent, String expectedSignature, String key) throws InvalidHmacException  {
        validate(getInputData(productsUpdatedEvent), expectedSignature, key);
    }

    private void validate(final String inputData, final String expectedSignature, final String key) throws InvalidHmacException  {
        try {
            final String calculatedSignature = calculateHmacSignature(inputData, key);

            // MessageDigest.isEqual compares the arrays without stopping at the first differing
            // byte, so timing does not show how much of a guessed signature matched. A null
            // expectedSignature throws NullPointerException here, and that exception is not
            // converted.
            if (!MessageDigest.isEqual(expectedSignature.getBytes(StandardCharsets.UTF_8),
                    calculatedSignature.getBytes(StandardCharsets.UTF_8))) {
                throw new InvalidHmacException();
            }
        } catch (SignatureException e) {
            // Key and algorithm failures reach callers as the same exception type as a mismatch,
            // with the SignatureException kept as the cause.
            throw new InvalidHmacException(e);
        }
    }

    /**
     * The key is decoded from hex, so an odd length or a non-hex character fails. Every exception
     * inside, including one from a null key, becomes a SignatureException that keeps only the
     * original message, not its cause.
     */
    private String calculateHmacSignature(String data, String key) throws IllegalArgumentException, SignatureException {
        try {
            // get an hmac_sha256 key from rawKey string
            final byte[] rawKey = Hex.decodeHex(key.toCharArray());
            final SecretKeySpec signingKey = new SecretKeySpec(rawKey, HMAC_SHA256_ALGORITHM);

            // A new Mac for each call means no Mac state is shared between calls or threads.
            final Mac mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
            // compute the hmac on input data
            mac.init(signingKey);
            final byte[] rawHmac = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));

            // encode signature as base64 string
            return new String(Base64.encodeBase64(rawHmac));

        } catch (Exception e) {
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
    }
}
