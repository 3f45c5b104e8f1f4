/*
 * Gives external-invoicing plugins do-nothing defaults. Every validation switch reports false, and
 * the validators and the three document-mirroring hooks are empty, so a subclass overrides only
 * the checks and hooks it needs. It also offers a helper that joins a transaction the caller
 * already has open.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.product.data.ProductTypeGroup;

public abstract class AbstractExternalInvoicingPlugin implements ExternalInvoicingPlugin
{

    public boolean shouldValidateProductTypeGroup()
    {
        return false;
    }


    @Override
    public boolean shouldValidateTaxRate()
    {
        return false;
    }


    @Override
    public boolean shouldValidateProductTypeCode()
    {
        return false;
    }


    @Override
    public void validateProductTypeCode(String productTypeCode, String productName)
    {
    }


    public void validateProductTypeGroup(ProductTypeGroup productTypeGroup, String productTypeName)
    {
    }


    @Override
    public void handleDocumentMirroring(Document document, Session session, boolean voidDocument)
    {
    }


    public void handleInternalDocumentsMirroring(SalesOrder salesOrder, Session session, boolean voidDocument)
    {
    }


    public void handleBackgroundMirroringServiceDocumentMirroring(Document document, Session session,
                                                                  boolean voidDocument)
    {
    }


    /**
     * Returns null when the session already has an active transaction. The caller should then
     * commit only a non-null result and leave the outer transaction to whoever began it.
     */
    protected Transaction beginTransactionIfNecessary(Session session)
    {
        if (session.getTransaction().isActive())
            return null;

        return session.beginTransaction();
    }
}
