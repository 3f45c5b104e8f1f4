/*
 * Holds a list of quick fixes, each a product and a quantity, edited through a table with an edit
 * form per row and applied to a stored inventory revision in one step. The revision summary given
 * to setInventoryRevisionSummary is passed to every edit form, both those that already exist and
 * those created later. updateInventoryRevisionEntries then loads the revision in a new Hibernate
 * session, adds each row's amount to the matching entry, and saves and commits.
 */
package si.quasara.blagajna.inventory.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryRevisionEntry;
import si.quasara.blagajna.inventory.data.InventoryRevisionSummary;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Quantities to add to the counts of an open inventory revision, one product per row. The rows
 * are applied to the revision only by updateInventoryRevisionEntries.
 */
public class InventoryRevisionQuickFixesForm extends JTableAndEditForm<InventoryRevisionQuickFixForm, InventoryRevisionQuickFixesForm.InventoryRevisionQuickFix> {

    /**
     * Kept so that edit forms created after the summary was set receive it too; it stays null
     * until setInventoryRevisionSummary is called.
     */
    private InventoryRevisionSummary inventoryRevisionSummary;

    public InventoryRevisionQuickFixesForm() {
        // The table shows the product name and the amount of each row and starts with an empty
        // list.
        super(I18n.i18n("InventoryRevisionQuickFixesForm.Title", "Quick fixes"),
                new JSuperTable(InventoryRevisionQuickFix.class, Arrays.asList("productType.name", "amount")),
                new ArrayList<InventoryRevisionQuickFix>(),
                true, false, true, true);
    }

    public void setInventoryRevisionSummary(InventoryRevisionSummary inventoryRevisionSummary) {
        this.inventoryRevisionSummary = inventoryRevisionSummary;
        // Edit forms that already exist do not pass through createEditForm, so the new summary is
        // pushed to them here.
        for (InventoryRevisionQuickFixForm form : getEditForms()) {
            form.setInventoryRevisionSummary(inventoryRevisionSummary);
        }
    }

    @Override
    protected InventoryRevisionQuickFixForm createEditForm() {
        InventoryRevisionQuickFixForm form = new InventoryRevisionQuickFixForm();
        // Gets whatever summary is current, which may still be null.
        form.setInventoryRevisionSummary(inventoryRevisionSummary);
        return form;
    }

    /**
     * Adds each row's amount to the additional amount of the first revision entry of its product,
     * all in one transaction.
     */
    public void updateInventoryRevisionEntries(InventoryRevisionSummary summary) {
        // The session is closed in the finally block on every path; if any step throws, the commit
        // is skipped.
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            // The revision is loaded in this session, so the changes to its entries are written by
            // the save below.
            InventoryRevision revision = summary.getDataObject(session);
            for (Object row : getListModel().getList()) {
                InventoryRevisionQuickFix fix = (InventoryRevisionQuickFix) row;
                // Entries are searched in order and the search stops at the first match. A row
                // whose product has no entry changes nothing. If two rows name the same product,
                // with 2 and 3, both amounts reach that same first entry one after the other.
                for (InventoryRevisionEntry entry : revision.getEntries()) {
                    if (entry.getProductType().equals(fix.getProductType())) {
                        entry.addAdditionalAmount(fix.getAmount());
                        break;
                    }
                }
            }
            revision.save(session);
            tx.commit();
        } finally {
            session.close();
        }
    }

    /**
     * Returns false for a null revision, otherwise true as soon as any entry has a product type
     * equal to the given one.
     */
    public static boolean containsEntriesForProductType(InventoryRevision inventoryRevision, ProductType productType) {
        if (inventoryRevision == null) {
            return false;
        }
        for (InventoryRevisionEntry entry : inventoryRevision.getEntries()) {
            if (entry.getProductType().equals(productType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A product and the quantity to add to its count.
     */
    public static class InventoryRevisionQuickFix {
        /**
         * Product whose entry receives the amount; matched with equals.
         */
        private ProductType productType;
        private BigDecimal amount;

        public ProductType getProductType() {
            return productType;
        }

        public void setProductType(ProductType productType) {
            this.productType = productType;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }
    }
}
