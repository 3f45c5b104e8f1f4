package si.quasara.woocommerce;

public class Sample {
	/**
	 * This class is just a sample on how to use this library.
	 */
	
    public static void main(String[] args) {
        try {
            // Construction only builds the proxy. No request is sent until an API method is
            // called.
            WooCommerceClient wooCommerceClient = new WooCommerceClient("https://localhost/wordpress", "ck_CONSUMER_KEY_PLACEHOLDER", "cs_CONSUMER_SECRET_PLACEHOLDER");
            wooCommerceClient = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
