/*
 * Lists all product type groups in a table with code, name, parent name and description, and edits
 * them through ProductTypeGroupForm. The constructor loads the table, then throws a UserException
 * when Fidelity invoicing is on and the current user is not hardcoded. handleDelete allows
 * deletion only when no selected group still holds a product type that is not deleted, then hands
 * over to the base class.
 */
package si.quasara.blagajna.product.gui;

import java.util.Arrays;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.MyMediator;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.product.dao.ProductTypeGroupDAO;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;

public class ProductTypeGroupsForm extends JTableAndEditForm<ProductTypeGroupForm, ProductTypeGroup> {

    @SuppressWarnings("unchecked")
    public ProductTypeGroupsForm() {
        super(I18n.i18n("ProductTypeGroupsForm.Title", "Product groups"), new JSuperTable(getTableColumnProviders()));

        // The table is filled before the access check, so the query runs even when construction
        // then throws.
        updateTable(ProductTypeGroupDAO.getInstance(getListSession()).findAll());
        
        // Throwing from the constructor means the form is never created for such users.
        if(MyMediator.getInstance().isFidelityInvoicingEnabled() && !User.currentUser().isHardcoded()) {
            throw new UserException(I18n.i18n("ProductTypeGroupsForm.DisabledCauseFidelityMessage", "You can not access this feature with you privileges due to Fidelity integration."));
        }
    }

    @Override
    protected void handleDelete(boolean hardDelete) {
        List<ProductTypeGroup> selectedGroups = getSelectedDataObjects();
        Session session = HibernateUtils.createSession();
        long count;
        
        try {
            // Counts the product types that are not deleted in any of the selected groups; for
            // example, one selected group with two such products gives 2 and blocks the whole
            // selection.
            Query query = session.createQuery("SELECT COUNT(pt) FROM ProductType pt WHERE pt.productTypeGroup IN (:selectedGroup) AND pt.deleted = false");
            query.setParameterList("selectedGroup", selectedGroups);
            count = ((Long)query.uniqueResult()).longValue();
        } finally {
            // The count is read before the session closes, and the session closes even when the
            // query throws.
            session.close();
        }
        
        // Any non-empty group blocks the entire delete; no group in the selection is removed.
        if (count > 0){
            throw new UserException(I18n.i18n("ProductTypeGroupsForm.GroupNotEmptyException", "At least one of selected groups in not empty. You can not delete it!"));
        }
        
        super.handleDelete(hardDelete);
    }

    
    @Override
    protected ProductTypeGroupForm createEditForm() {
        return new ProductTypeGroupForm();
    }

    /**
     * Sets the column order; the Parent column follows the path parentProductTypeGroup.name.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(
                new PropertyPathTableColumnProvider(I18n.i18n("ProductTypeGroupsForm.Code", "Code"), Integer.class, "code"),
                new PropertyPathTableColumnProvider(I18n.i18n("ProductTypeGroupsForm.Name", "Name"), String.class, "name"),
                new PropertyPathTableColumnProvider(I18n.i18n("ProductTypeGroupsForm.Parent", "Parent"), String.class, "parentProductTypeGroup.name"),
                new PropertyPathTableColumnProvider(I18n.i18n("ProductTypeGroupsForm.Description", "Description"), String.class, "description")
        );
    }
}
