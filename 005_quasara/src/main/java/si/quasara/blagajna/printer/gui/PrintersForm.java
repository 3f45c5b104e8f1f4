/*
 * Shows all printers in a table paired with an edit form, on the generic JTableAndEditForm base
 * typed by PrinterForm and Printer. The constructor builds the table from two text columns, name
 * and description, then fills it once with every printer PrinterDAO finds through the list
 * session. createEditForm gives the base class a new PrinterForm to edit with.
 */
package si.quasara.blagajna.printer.gui;

import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.printer.dao.PrinterDAO;
import si.quasara.blagajna.printer.data.Printer;

public class PrintersForm extends JTableAndEditForm<PrinterForm, Printer> {

    public PrintersForm() {
        super(I18n.i18n("PrintersForm.Title", "Printers"),
                new JSuperTable(getTableColumnProviders()));

        // Runs after super() because getListSession comes from the base class; the table is filled
        // only here.
        updateTable(PrinterDAO.getInstance(getListSession()).findAll());
    }

    @Override
    protected PrinterForm createEditForm() {
        return new PrinterForm();
    }

    /**
     * Static because it is called inside the super() argument list, before the instance exists;
     * each column reads a String property of Printer by path.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(
                new PropertyPathTableColumnProvider("name", I18n.i18n("Printer.Printers.NameColumn", "Name"), String.class, "name"),
                new PropertyPathTableColumnProvider("description", I18n.i18n("Printer.Printers.DescriptionColumn", "Description"), String.class, "description")
        );
    }

}
