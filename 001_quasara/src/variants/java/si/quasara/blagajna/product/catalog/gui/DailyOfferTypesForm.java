/*
 * Table-plus-editor screen for daily offer types. The list from DailyOfferType.getAllTypes() fills
 * a JSuperTable with name, validity interval and sort index columns. createEditForm supplies the
 * DailyOfferTypeForm editor to JTableAndEditForm.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.product.catalog.data.DailyOfferType;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.I18n;

public class DailyOfferTypesForm extends JTableAndEditForm<DailyOfferTypeForm, DailyOfferType> {

    public DailyOfferTypesForm() {
        // The table and its column providers are needed as superclass constructor arguments, so
        // the providers come from a static method.
        super(I18n.i18n("DailyOfferType.Plural", "Daily offer types"), new JSuperTable(getTableColumnProviders()), DailyOfferType.getAllTypes());
    }


    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        // Unlike the providers in the other forms, these take no column id, only a header, a value
        // type and a property path.
        return Arrays.asList(
                new PropertyPathTableColumnProvider(I18n.i18n("DailyOfferTypesForm.NameColumn", "Name"), String.class, "name"),
                new PropertyPathTableColumnProvider(I18n.i18n("DailyOfferTypesForm.ValidTimeColumn", "Valid"), DateTimeInterval.class, "validInterval"),
                new PropertyPathTableColumnProvider(I18n.i18n("DailyOfferTypesForm.SortIndexColumn", "Sort"), Integer.class, "sortIndex")
        );
    }

    @Override
    protected DailyOfferTypeForm createEditForm() {
        return new DailyOfferTypeForm();
    }

}
