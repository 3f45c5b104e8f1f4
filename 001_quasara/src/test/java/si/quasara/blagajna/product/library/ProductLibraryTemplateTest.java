package si.quasara.blagajna.product.library;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * A product library entry read as Products > Products > Add from library reads it: the templates
 * find their catalog products and included product types by XPath, which dom4j evaluates through
 * jaxen on the program's classpath.
 */
public class ProductLibraryTemplateTest {

    @Test
    public void libraryEntryReadsItsCatalogProductsAndIncludedTypes() throws Exception {
        Element element = DocumentHelper.parseText("<ProductType><name>Sok 1 l</name>"
                + "<CatalogProducts><CatalogProduct><name>Sok</name><parentCatalogCategory>Pijace</parentCatalogCategory></CatalogProduct></CatalogProducts>"
                + "<ProductTypes><ProductType quantity=\"0.2\"><name>Sok 0,2</name>"
                + "<CatalogProducts><CatalogProduct><name>Sok kozarec</name></CatalogProduct></CatalogProducts>"
                + "</ProductType></ProductTypes></ProductType>").getRootElement();

        ProductTypeTemplate template = new ProductTypeTemplate(element);

        assertEquals("Sok", template.getCatalogProductTemplates().get(0).getName());
        ProductTypeTemplate included = template.getProductTypeTemplates().get(0);
        assertEquals("Sok 0,2", included.getName());
        assertEquals(new BigDecimal("0.2"), included.getQuantityForInventoryKeeping());
        assertEquals("Sok kozarec", included.getCatalogProductTemplates().get(0).getName());
        assertEquals(1, template.getProductTypeTemplates().size());
    }
}
