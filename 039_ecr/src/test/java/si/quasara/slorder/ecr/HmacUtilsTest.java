package si.quasara.slorder.ecr;

import static org.junit.Assert.fail;

import org.junit.Test;

import si.quasara.slorder.ecr.kafka.ProductCreatedEvent;
import si.quasara.slorder.ecr.v1.CreateProduct;

public class HmacUtilsTest {

    private static final String KEY = "00112233445566778899aabbccddeeff";

    @Test
    public void signatureHoldsOnlyForSignedProduct() throws Exception {
        HmacUtils hmacUtils = new HmacUtils();
        CreateProduct product = new CreateProduct();
        product.setPosId("17");
        product.setName("Burger");
        ProductCreatedEvent event = new ProductCreatedEvent(product, "v1");
        String hmac = hmacUtils.calculate(event, KEY);
        hmacUtils.validate(event, hmac, KEY);
        product.setName("Burger XL");
        try {
            hmacUtils.validate(event, hmac, KEY);
            fail();
        } catch (InvalidHmacException e) {
            // a renamed product no longer matches its signature
        }
    }
}
