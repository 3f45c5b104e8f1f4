/*
 * Lazily created singleton that pushes catalog products to WooCommerce: it creates new products,
 * updates their name, tax class and price, and sets stock levels. export must run first, because
 * it stores the webstore id that update and updateStock use to fetch the remote product. All three
 * methods change and return the list they were given, and a client exception stops the loop
 * partway through.
 */
package si.quasara.blagajna.externalservices.woocommerce;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import si.quasara.blagajna.externalservices.ExternalServiceExporter;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.woocommerce.WooCommerceClient;
import si.quasara.woocommerce.dto.Product;
import si.quasara.woocommerce.dto.TaxClass;

public class WooCommerceProductExporter implements ExternalServiceExporter<CatalogProduct> {

    private static final Logger LOG = Logger.getLogger(WooCommerceProductExporter.class);

    private final WooCommerceClient client;

    private WooCommerceProductExporter() {
        client = WooCommerceServiceProvider.getClient();
    }

    private static class InstanceHolder {
        private static final WooCommerceProductExporter instance = new WooCommerceProductExporter();
    }

    public static WooCommerceProductExporter getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public List<CatalogProduct> export(List<CatalogProduct> catalogProducts) {
        for(CatalogProduct catalogProduct: catalogProducts) {
            Product product = new Product();
            // Only newly created products get manage-stock set here. Updates keep whatever the
            // fetched product already has.
            product.setManageStock(true);
            // The product returned by the service replaces the local one, so its id is the one
            // assigned remotely.
            product = client.createProduct(updateProductValues(product, catalogProduct));
            catalogProduct.setWebstoreId(product.getId());
        }

        return catalogProducts;
    }

    @Override
    public List<CatalogProduct> update(List<CatalogProduct> catalogProducts) {
        for(CatalogProduct catalogProduct: catalogProducts) {
            // Fetch, modify, write back: remote fields not set by updateProductValues keep their
            // current values.
            Product product = client.getProduct(catalogProduct.getWebstoreId());
            client.updateProduct(updateProductValues(product, catalogProduct));
        }

        return catalogProducts;
    }

    @Override
    public List<CatalogProduct> updateStock(List<CatalogProduct> catalogProducts, Map<Long, BigDecimal> stockQuantities) {
        for(CatalogProduct catalogProduct: catalogProducts) {
            Product product = client.getProduct(catalogProduct.getWebstoreId());
            // Stock is looked up by product type id, not by catalog product. A missing key yields
            // null and intValue then throws, and a fractional stock such as 2.7 is truncated to 2.
            product.setStockQuantity(stockQuantities.get(catalogProduct.getProductType().getId()).intValue());
            client.updateProduct(product);
        }

        return catalogProducts;
    }

    private Product updateProductValues(Product product, CatalogProduct catalogProduct) {
        product.setName(catalogProduct.getName());
        product.setTaxClass(getTaxClass(catalogProduct));

        // use the first gross price from the price history
        Set<CatalogProductPrice> productPriceSet = catalogProduct.getPriceHistory();
        // With an empty price history the price is left as it was. For a new product that means it
        // stays unset.
        if(!productPriceSet.isEmpty()) {
            product.setPriceAmount(productPriceSet.iterator().next().getGrossPrice().getAmount());
        }

        return product;
    }

    private TaxClass getTaxClass(final CatalogProduct catalogProduct) {
        // High Slovenian VAT maps to the standard class and low VAT to the reduced class. Every
        // other tax type falls through to zero-rate.
        if(catalogProduct.getTaxType().isSloHiVat()) {
            return TaxClass.STANDARD;
        }
        else if(catalogProduct.getTaxType().isSloLowVat()) {
            return TaxClass.REDUCED_RATE;
        }
        return TaxClass.ZERO_RATE;
    }
}
