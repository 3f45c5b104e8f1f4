/*
 * Lists every custom property type in a table paired with an edit form, loading all rows from the
 * DAO once at construction. Each row shows its code, name, description, type and multi flag. Edits
 * go through a fresh CustomPropertyTypeForm from createEditForm. Deletion is checked first: if any
 * selected row has a code starting with "MG_", the whole delete is aborted with a
 * BusinessException before the superclass removes anything.
 */
package si.quasara.blagajna.common.gui;

import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.dao.CustomPropertyTypeDAO;
import si.quasara.blagajna.common.data.CustomPropertyType;
import si.quasara.blagajna.common.data.CustomPropertyTypeType;
import si.quasara.common.BusinessException;

public class CustomPropertyTypesForm
    extends JTableAndEditForm<CustomPropertyTypeForm, CustomPropertyType>
{
    public CustomPropertyTypesForm()
    {
        super(I18n.i18n("CustomPropertyTypesForm.Title",
                        "Custom property types"), new JSuperTable(getTableColumnProviders()));
        // The table is filled once here with everything findAll returns through the list session.
        updateTable(CustomPropertyTypeDAO.getInstance(getListSession()).findAll());
    }


    @Override
    protected CustomPropertyTypeForm createEditForm()
    {
        return new CustomPropertyTypeForm();
    }

    /**
     * Each provider pairs a localized header with a column class and the property path read from
     * each row; for example, the fourth column reads "type" and is typed as
     * CustomPropertyTypeType.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders()
    {
        return Arrays.asList(new PropertyPathTableColumnProvider(I18n.i18n("CustomPropertyTypesForm.CodeColumn",
                                                                           "Code"), String.class,
                                                                 "code"),
                             new PropertyPathTableColumnProvider(I18n.i18n("CustomPropertyTypesForm.NameColumn",
                                                                           "Name"), String.class,
                                                                 "name"),
                             new PropertyPathTableColumnProvider(I18n.i18n("CustomPropertyTypesForm.DescriptionColumn",
                                                                           "Description"), String.class,
                                                                 "description"),
                             new PropertyPathTableColumnProvider(I18n.i18n("CustomPropertyTypesForm.TypeColumn",
                                                                           "Type"), CustomPropertyTypeType.class,
                                                                 "type"),
                             new PropertyPathTableColumnProvider(I18n.i18n("CustomPropertyTypesForm.IsMultipleColumn",
                                                                           "Multiple options"), Boolean.class,
                                                                 "multi"));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void handleDelete(boolean isHardDelete)
    {
        // The cast is unchecked, so this relies on the table holding only CustomPropertyType rows.
        List<CustomPropertyType> selectedRows = (List<CustomPropertyType>)getSuperTable().getSelectedObjects();
        for (CustomPropertyType selectedRow : selectedRows) {
            // One internal row rejects the whole selection because the exception is thrown before
            // super.handleDelete runs; selecting codes ABC and MG_X deletes neither.
            if (selectedRow.getCode().startsWith("MG_")) {
                throw new BusinessException(I18n.i18n("CustomPropertyTypesForm.InternalCustomProperty",
                                                      "You are trying to delete an internal custom property. Internal custom properties cannot be deleted."));
            }
        }
        super.handleDelete(isHardDelete);
    }
}
