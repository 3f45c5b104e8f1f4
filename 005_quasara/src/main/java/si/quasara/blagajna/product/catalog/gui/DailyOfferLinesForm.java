/*
 * Lists and edits the lines of one daily offer, each shown by its catalog product's name and
 * description, with rows that can be dragged into a new order. setDailyOffer supplies the offer
 * whose organization unit, date, type and name make up the table description. setCatalog ties
 * every line edit form, both existing ones and ones created later, to one catalog, and clears the
 * lines when they belong to a different catalog.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.DailyOffer;
import si.quasara.blagajna.product.catalog.data.DailyOfferLine;
import si.quasara.common.data.Deletable;
import si.quasara.common.gui.mgwidget.MgTable;

public class DailyOfferLinesForm extends JTableAndEditForm<DailyOfferLineForm, DailyOfferLine> {
    private Catalog catalog;
    private DailyOffer dailyOffer;
    /**
     * Day and month are padded to two digits and the year has four, all separated by dots.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");


    public DailyOfferLinesForm() {
        super(DailyOfferLineForm.class, DailyOfferLine.class, Arrays.asList("catalogProduct.name", "description"));
        // The cast requires the table's row header to be a MgTable.RowNumberRowHeader; any other
        // header type fails here with a ClassCastException.
        getSuperTable().setRowMovingEnabled(true);
        ((MgTable.RowNumberRowHeader) getSuperTable().getTable().getRowHeader()).setShowModelIndexes(true);
    }

    @Override
    protected boolean performDelete(Deletable deletable, boolean isHardDelete) { // don't delete anything
        return true;
    }

    @Override
    public String getTableDescription() {
        // Null until setDailyOffer has been given an offer; the header is rebuilt on every call,
        // so changes to the offer show up without calling another setter.
        return dailyOffer == null ? null : getTableHeader();
    }

    /**
     * Each present field adds one labelled line ending in a newline, and null fields are skipped,
     * so an offer with only a unit and a name yields two lines.
     */
    private String getTableHeader() {
        StringBuilder outputString = new StringBuilder();
        if (dailyOffer.getOrganizationUnit() != null) {
            outputString.append("Organizacijska enota: " + dailyOffer.getOrganizationUnit().getName() + "\n");
        }
        if (dailyOffer.getDate() != null) {
            outputString.append("Datum: " + DATE_FORMAT.format(dailyOffer.getDate()) + "\n");
        }
        if (dailyOffer.getType() != null) {
            outputString.append("Tip: " + dailyOffer.getType().getName() + "\n");
        }
        if (dailyOffer.getName() != null) {
            outputString.append("Naziv: " + dailyOffer.getName() + "\n");
        }
        return outputString.toString();
    }

    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
        if (getListModel().getSize() > 0) {
            DailyOfferLine firstLine = (DailyOfferLine) getListModel().getElementAt(0);
            // Only the first line is checked; if its product's category belongs to another
            // catalog, all lines are dropped. The catalog must be non-null here whenever lines
            // exist.
            if (!catalog.equals(firstLine.getCatalogProduct().getParentCategory().getCatalog())) {
                getListModel().removeAllElements();
            }
        }
        // Existing edit forms are updated here and new ones in createEditForm, so every form works
        // against the same catalog.
        for (DailyOfferLineForm dailyOfferLineForm : getEditForms()) {
            dailyOfferLineForm.setCatalog(catalog);
        }
    }

    @Override
    protected DailyOfferLineForm createEditForm() {
        DailyOfferLineForm form = super.createEditForm();
        form.setCatalog(catalog);
        return form;
    }


    public void setDailyOffer(DailyOffer dailyOffer) {
        this.dailyOffer = dailyOffer;
    }
}
