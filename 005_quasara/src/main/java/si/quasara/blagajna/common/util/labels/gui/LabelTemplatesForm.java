/*
 * Lists every stored label template in a table and edits the selected one in a paired form, with
 * the table-and-form behaviour coming from JTableAndEditForm. The constructor builds the table
 * from three property-path columns (name, type and format) and fills it once with all templates
 * read through the list session, while createEditForm supplies the editor.
 */
package si.quasara.blagajna.common.util.labels.gui;

import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.dao.LabelTemplateDAO;
import si.quasara.blagajna.common.data.LabelSheetFormat;
import si.quasara.blagajna.common.data.LabelTemplate;
import si.quasara.blagajna.common.data.LabelTemplateType;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;

public class LabelTemplatesForm extends JTableAndEditForm<LabelTemplateForm, LabelTemplate> {


    public LabelTemplatesForm() {
        // The column providers must exist before the superclass constructor runs, so they come
        // from a static method rather than an instance field.
        super(I18n.i18n("LabelTemplatesForm.Title", "Label templates"), new JSuperTable(getTableColumnProviders()));
        updateTable(LabelTemplateDAO.getInstance(getListSession()).findAll());
    }

    @Override
    protected LabelTemplateForm createEditForm() {
        return new LabelTemplateForm();
    }

    /**
     * Each provider reads its cell by property path on LabelTemplate, so the paths must match that
     * class's property names.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(
                new PropertyPathTableColumnProvider(I18n.i18n("Products.LabelTemplatesForm.Name", "Name"), String.class, "name"),
                new PropertyPathTableColumnProvider(I18n.i18n("Products.LabelTemplatesForm.Type", "Type"), LabelTemplateType.class, "type"),
                new PropertyPathTableColumnProvider(I18n.i18n("Products.LabelTemplatesForm.Format", "Format"), LabelSheetFormat.class, "format")
        );
    }



}
