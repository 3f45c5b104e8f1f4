/*
 * Lists daily offers in a table filtered through DailyOffersFilterForm and opens a new
 * DailyOfferForm to edit one. All offers are loaded once through DailyOfferDAO, using the form's
 * list session, when the form is built.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.util.Arrays;
import java.util.Date;

import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.product.catalog.dao.DailyOfferDAO;
import si.quasara.blagajna.product.catalog.data.DailyOffer;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;

public class DailyOffersForm extends JTableAndEditForm<DailyOfferForm, DailyOffer> {


    public DailyOffersForm() {
        this(I18n.i18n("DailyOffers.Plural", "Daily offers"));
    }

    public DailyOffersForm(String title) {
        // Only the date column needs an explicit provider, so that it renders with the short
        // zero-padded date format; the other columns are given as plain property paths, which is
        // why the list is typed as Object.
        super(title, new JSuperTable(DailyOffer.class, Arrays.<Object>asList(
                new PropertyPathTableColumnProvider("date", I18n.i18n(DailyOffer.class, "date"),
                        Date.class, "date", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
                "name",
                "type.name",
                "organizationUnit.name",
                "description")), new DailyOffersFilterForm());

        updateTable(DailyOfferDAO.getInstance(getListSession()).findAll());
    }

    @Override
    protected DailyOfferForm createEditForm() {
        return new DailyOfferForm();
    }


}
