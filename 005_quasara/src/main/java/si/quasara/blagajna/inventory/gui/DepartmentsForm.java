/*
 * Table of departments with an edit form for each, either for one Inventory or, with no inventory,
 * over a local set that starts empty. New and edited rows go through DepartmentForm, which gets
 * this form's inventory so saved departments are attached to it. Deleting is refused with a
 * UserException while any InventoryRevisionEntry still refers to the selected department.
 */
package si.quasara.blagajna.inventory.gui;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.inventory.data.Department;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;

public class DepartmentsForm extends JTableAndEditForm<DepartmentForm, Department> {
    private Inventory inventory;
    private Set<Department> departments = new HashSet<>();

    public DepartmentsForm() {
        this(null);
    }

    public DepartmentsForm(Inventory inventory) {
        super(I18n.i18n("DepartmentsForm.Title", "Departments"), new JSuperTable(getTableColumnProviders()), true, true, true, true);
        this.inventory = inventory;
        // Without an inventory the table shows the departments field, which getDepartments hands
        // out to callers.
        if (inventory == null) {
            updateTable(departments);
        } else {
            updateTable(inventory.getDepartments());
        }
    }

    @Override
    protected DepartmentForm createEditForm() {
        return new DepartmentForm(inventory);
    }

    /**
     * Two text columns, name and description, each read from the property of the same name.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(
                new PropertyPathTableColumnProvider("name", I18n.i18n("Departments.NameColumn", "Name"), String.class, "name"),
                new PropertyPathTableColumnProvider("description", I18n.i18n("Departments.DescriptionColumn", "Description"), String.class, "description"));
    }

    public Set<Department> getDepartments() {
        return departments;
    }

    @Override
    protected void handleDelete(boolean isHardDelete) {
        Session session = HibernateUtils.createSession();
        try {
            // The count runs in its own session, separate from the one the base class uses for the
            // delete.
            Query query = session.createQuery("SELECT COUNT(*) FROM InventoryRevisionEntry ire WHERE ire.department = :department");
            query.setParameter("department", getSelectedData());
            long count = (Long) query.uniqueResult();
            // Any referring entry blocks the delete; the UserException leaves this method before
            // super.handleDelete, and the finally block still closes the session.
            if (count > 0) {
                throw new UserException(I18n.i18n("DepartmentsForm.CannotDeleteDepartment", "This department cannot be deleted. It has at least one Inventory Revision Entry"));
            }
            super.handleDelete(isHardDelete);
        } finally {
            session.close();
        }
    }
}
