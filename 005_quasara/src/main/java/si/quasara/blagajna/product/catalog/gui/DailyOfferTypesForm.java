/*
 * Lists every daily offer type in a titled table showing name, valid time and sort index, and
 * opens a new DailyOfferTypeForm to edit one. The rows come from DailyOfferType.getAllTypes when
 * the form is built. The column providers are built in a static method because they are needed as
 * an argument to the superclass constructor.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.product.catalog.data.DailyOfferType;
import si.quasara.common.i18n.I18n;

public class DailyOfferTypesForm extends JTableAndEditForm<DailyOfferTypeForm, DailyOfferType> {

    public DailyOfferTypesForm() {
        super(I18n.i18n("DailyOfferType.Plural", "Daily offer types"), new JSuperTable(getTableColumnProviders()),
                DailyOfferType.getAllTypes());
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(
                new PropertyPathTableColumnProvider(I18n.i18n("DailyOfferTypesForm.NameColumn", "Name"),
                        String.class, "name"),
                new PropertyPathTableColumnProvider(I18n.i18n("DailyOfferTypesForm.ValidTimeColumn", "Valid"),
                        Integer.class, "validTimeString"),
                new PropertyPathTableColumnProvider(I18n.i18n("DailyOfferTypesForm.SortIndexColumn", "Sort"),
                        Integer.class, "sortIndex")
        );
    }

    @Override
    protected DailyOfferTypeForm createEditForm() {
        // A fresh form is made for each request, so nothing carries over between edits.
        return new DailyOfferTypeForm();
    }
}
