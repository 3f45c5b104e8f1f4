/*
 * Declares the hooks an external-invoicing plugin offers. Three switches say whether product type
 * group, tax rate and product type code are validated, with validators for the group and code
 * only. Three document-mirroring callbacks each receive a Hibernate session and a void flag.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing;

import org.hibernate.Session;

import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.product.data.ProductTypeGroup;

public interface ExternalInvoicingPlugin
{
    public boolean shouldValidateProductTypeGroup();


    public boolean shouldValidateTaxRate();


    public boolean shouldValidateProductTypeCode();


    public void validateProductTypeCode(String productTypeCode, String productName);


    public void validateProductTypeGroup(ProductTypeGroup productTypeGroup, String productTypeName);


    public void handleInternalDocumentsMirroring(SalesOrder salesOrder, Session session, boolean voidDocument);


    public void handleDocumentMirroring(Document invoice, Session session, boolean voidDocument);


    public void handleBackgroundMirroringServiceDocumentMirroring(Document invoice, Session session, boolean voidDocument);
}
