/*
 * Looks up a fixed product, given by the subclass's getHardcodedProduct, in the catalog from the
 * current organization unit settings, and creates it there when it is missing. get reports absence
 * by throwing HardcodedProductNotFoundException rather than returning null, and initProduct uses
 * that exception as its existence check before creating and saving the product in one transaction.
 * Subclasses supply the color, the tax type, an extra setup hook and the product itself.
 * getLoTaxType and getHiTaxType are ready-made lookups a subclass can use to implement getTaxType.
 */
package si.quasara.blagajna.common.cashregister;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.HardcodedProduct;
import si.quasara.blagajna.product.data.HardcodedProductsManager;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.data.Language;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * <p/>
 * Class providing standard product by its code. Also provides database initialization of product if needed.
 */
public abstract class AbstractProductProvider
{
    private static final Logger LOG = Logger.getLogger(AbstractProductProvider.class);

    /**
     * Find hardcoded catalog product by its code in the current catalog. Throws HardcodedProductNotFoundException if
     * it does not exist.
     *
     * @param session database session
     * @see HardcodedProductsManager
     */
    public CatalogProduct get(Session session)
    {
        // The key is the code together with the settings' catalog, so a product with this code
        // that exists only in another catalog is not found.
        CatalogProduct catalogProduct = CatalogProductDAO.getInstance(session).findByCode(
            getHardcodedProduct().getCode(),
            Globals.getInstance().getOrganizationUnitSettings2().getCatalog()
        );

        if (catalogProduct == null)
            throw new HardcodedProductNotFoundException(getHardcodedProduct().getCode());

        return catalogProduct;
    }

    /**
     * Initializes database so product exists.
     * @param session Opened active session.
     */
    public void initProduct(Session session)
    {
        // If get succeeds, the product already exists and nothing is written; no transaction is
        // opened on that path.
        try
        {
            get(session);
        }
        catch (HardcodedProductNotFoundException e)
        {
            // Every write below is committed together at the end; if any step throws, the commit
            // is not reached.
            Transaction tx = session.beginTransaction();

            Catalog catalog = Globals.getInstance().getOrganizationUnitSettings2().getCatalog();
            // The catalog from the settings is loaded into the given session before its root
            // category's product list is changed and saved with it.
            catalog = HibernateUtils.loadInSession(session, catalog);
            LOG.info("Initializing hardcoded catalog product: " + getHardcodedProduct().getCode() + ", catalog: "
                + catalog.getName() + " (" + catalog.getId() + ")");
            ProductType productType = HardcodedProductsManager.load(getHardcodedProduct(), session);
            // Code and name are copied from the product type; the empty string and
            // Discount.NO_DISCOUNT are fixed for every hardcoded product.
            CatalogProduct catalogProduct = new CatalogProduct(productType, productType.getCode(), productType.getName(),
                "", getColor(), Discount.NO_DISCOUNT);
            // The localized names hold a single entry, for the default language only.
            HashMap<Language, String> map = new HashMap<Language, String>();
            GlobalSettings gs = GlobalSettings.getInstance();
            map.put(gs.getDefaultLanguage(), productType.getName());
            catalogProduct.setNames(map);
            catalogProduct.setVisibleOnReceipt(true);
            // getTaxType is called only when the default party is VAT liable; otherwise no tax
            // type is set here.
            if (Party.defaultParty().isVatLiable())
                catalogProduct.setTaxType(getTaxType(session));
            // The hook runs after the standard fields are set and before the saves, so whatever it
            // changes on catalogProduct is saved too.
            additionalProductInit(session, catalogProduct);
            catalog.getRootCatalogCategory().getProducts().add(catalogProduct);
            catalogProduct.save(session);
            catalog.save(session);

            tx.commit();
        }
    }

    /**
     * Returns the first selling tax type that is not deleted, is flagged isSloLowVat and has a
     * percentage of 9.5. compareTo ignores scale, so a stored 9.50 still matches, which equals
     * would not.
     */
    protected TaxType getLoTaxType(Session session)
    {
        for (TaxType taxType : TaxTypeDAO.getInstance(session).findSelling())
        {
            if (! taxType.isDeleted() && taxType.isSloLowVat() && taxType.getPercentage().compareTo(new BigDecimal("9.5")) == 0)
                return taxType;
        }

        throw new RuntimeException("No SLO LOW VAT found.");
    }

    /**
     * Same search as getLoTaxType with isSloHiVat and 22; new BigDecimal(22) has scale 0, and
     * compareTo still matches a stored 22.00.
     */
    protected TaxType getHiTaxType(Session session)
    {
        for (TaxType taxType : TaxTypeDAO.getInstance(session).findSelling())
        {
            if (! taxType.isDeleted() && taxType.isSloHiVat() && taxType.getPercentage().compareTo(new BigDecimal(22)) == 0)
                return taxType;
        }

        throw new RuntimeException("No SLO HI VAT found.");
    }

    protected abstract Color getColor();

    protected abstract void additionalProductInit(Session session, CatalogProduct catalogProduct);

    /**
     * Only reached from initProduct, and only when the default party is VAT liable.
     */
    protected abstract TaxType getTaxType(Session session);

    /**
     * Called several times per lookup or creation, so it should return the same product each time.
     */
    protected abstract HardcodedProduct getHardcodedProduct();
}
