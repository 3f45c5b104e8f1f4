/*
 * Shows cash book events in a filterable table, with an edit form created for each event through
 * createEditForm. Each row shows the timestamp, localized description, comment and cash amount.
 * The constructor does not load any rows itself.
 */
package si.quasara.blagajna.till.gui;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.till.data.event.CashBookEvent;

public class CashBookEventsForm extends JTableAndEditForm<CashBookEventForm, CashBookEvent> {

    public CashBookEventsForm() {
        // The four boolean flags are passed by position to the superclass constructor, which
        // defines what they mean. Check its signature before changing or reordering them.
        super(I18n.i18n("CashBookEventsForm.Title","Cash book events"), new JSuperTable(getTableColumnProviders()),new CashBookEventsFilterForm(), true, false, true, true);
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        // Each provider pairs a translated header, with an English fallback, with a value type and
        // the property path read from each event.
        return Arrays.asList(
                new PropertyPathTableColumnProvider(I18n.i18n("CashBookEventsForm.TimestampColumn","Date/time"), Date.class, "timestamp"),
                new PropertyPathTableColumnProvider(I18n.i18n("CashBookEventsForm.DescriptionColumn","Description"), String.class, "localizedDescription"),
                new PropertyPathTableColumnProvider(I18n.i18n("CashBookEventsForm.CommentColumn","Comment"), String.class, "comment"),
                new PropertyPathTableColumnProvider(I18n.i18n("CashBookEventsForm.CashAmountColumn","Cash amount"), Money.class, "cashAmount")
        );
    }

    @Override
    protected CashBookEventForm createEditForm() {
        return new CashBookEventForm();
    }
}
