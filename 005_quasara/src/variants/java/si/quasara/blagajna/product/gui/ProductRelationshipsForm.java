/*
 * Shows a product's relationships in one table: those stored in its getRelatedProducts plus
 * IS_COMPONENT_OF rows generated from bills of material in effect now that list the product as a
 * component. Generated rows are for display only: mayOpenEditForm blocks editing them and
 * updateData drops them before writing the list back to the product. performDelete removes nothing
 * from the database, so a deleted row leaves only the table list and reaches the product through
 * updateData.
 */
package si.quasara.blagajna.product.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.data.BillOfMaterial;
import si.quasara.blagajna.product.data.ProductRelationship;
import si.quasara.blagajna.product.data.ProductRelationshipType;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.Deletable;
import si.quasara.common.hibernate.HibernateUtils;

public class ProductRelationshipsForm extends JTableAndEditForm<ProductRelationshipForm, ProductRelationship> {

    /**
     * Kept here as well as pushed to each existing edit form by setCatalogs.
     */
    private Collection<Catalog> catalogs;

    public ProductRelationshipsForm() {
        super(ProductRelationshipForm.class, ProductRelationship.class,
                Arrays.asList("type", "targetProductType", "comment")
        );
    }

    @Override
    protected boolean performDelete(Deletable deletable, boolean hardDelete) {
        // do not perform deletion
        return true;
    }

    public void setCatalogs(Collection<Catalog> catalogs) {
        this.catalogs = catalogs;
        for (ProductRelationshipForm form : getEditForms())
            form.setCatalogs(catalogs);
    }

    /**
     * Rebuilds the whole table from the product, replacing the previous rows.
     */
    public void updateForm(ProductType data) {
        updateTable(combineActualProductRelationshipsAndVodiZalogoZa(data));
    }

    private Collection<ProductRelationship> combineActualProductRelationshipsAndVodiZalogoZa(ProductType data) {
        ArrayList<ProductRelationship> list = new ArrayList<>();
        // A null product gives an empty table.
        if (data != null) {
            list.addAll(data.getRelatedProducts());
            list.addAll(createInventoryKeepingRelationships(data));
        }
        return list;
    }

    private Collection<? extends ProductRelationship> createInventoryKeepingRelationships(ProductType componentProductType) {
        Session session = HibernateUtils.createSession();
        try {
            // Matches bills of material in effect at :now, with null bounds of the interval
            // replaced by far-past and far-future dates so open intervals match; the product must
            // be a key of the components map and the parent product must not be deleted.
            String hql = "SELECT pt, bom" +
                    " FROM BillOfMaterial bom" +
                    " JOIN bom.parentProductType pt" +
                    " WHERE :now BETWEEN coalesce(bom.dateInterval.fromDate, '1900-1-1') AND coalesce(bom.dateInterval.toDate, '9999-1-1') AND" +
                    " :component = any indices(bom.components) AND" +
                    " pt.deleted = false";
            Query query = session.createQuery(hql);
            query.setParameter("now", new Date());
            query.setParameter("component", componentProductType);

            List<ProductRelationship> list = new ArrayList<>();
            // Each row holds the parent product at index 0 and its bill of material at index 1, in
            // the SELECT order.
            for (Object[] resultRow : (List<Object[]>) query.list()) {
                ProductType packageProductType = (ProductType) resultRow[0];
                BillOfMaterial bom = (BillOfMaterial) resultRow[1];
                // The quantity comes from the components map keyed by this product and is shown
                // with the product's metric in the comment.
                BigDecimal quantity = bom.getComponents().get(componentProductType);
                String comment = I18n.i18n("ProductRelationshipsForm.IsComponentOfComment",
                        "The associated product contains {0} of this product.",
                        new Quantity(quantity, componentProductType.getMetric()));

                // The component is the source and the parent product the target, so the row reads
                // as "this product is a component of that one".
                list.add(new ProductRelationship(ProductRelationshipType.IS_COMPONENT_OF, componentProductType, packageProductType, comment));
            }

            return list;
        } finally {
            session.close();
        }
    }

    public void updateData(ProductType data) {
        // The list model holds stored and generated rows; only persistable ones are kept.
        List<ProductRelationship> saveableProductRelationships = extractPersistableProductRelationships(getListModel().getList());
        CollectionUtils.updateCollection(saveableProductRelationships, data.getRelatedProducts());
        for (ProductRelationship productRelationship : data.getRelatedProducts()) {
            // Every relationship, including ones just added, gets this product as its source.
            productRelationship.setSourceProductType(data);
        }
    }

    private List<ProductRelationship> extractPersistableProductRelationships(List<ProductRelationship> list) {
        List<ProductRelationship> resultList = new ArrayList<>();
        for (ProductRelationship productRelationship : list) {
            if (productRelationship.isPersistable()) resultList.add(productRelationship);
        }
        return resultList;
    }

    @Override
    protected boolean mayOpenEditForm(ProductRelationship productRelationship) {
        // generated (non-persistable) relationships may not be edited
        return productRelationship == null || productRelationship.isPersistable();
    }

}
