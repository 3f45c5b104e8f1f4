/*
 * Lists the bonus periods in a one-column table and hands the editing of a row to
 * CardBonusPeriodForm, which createEditForm builds afresh on each call. The constructor fills the
 * table from CardBonusPeriodDAO.findAll using the list session inherited from JTableAndEditForm.
 * The single column reads each row's boundaryDate property as a Date.
 */
package si.quasara.blagajna.card;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.card.dao.CardBonusPeriodDAO;
import si.quasara.blagajna.card.data.CardBonusPeriod;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;

public class CardBonusPeriodsForm extends JTableAndEditForm<CardBonusPeriodForm, CardBonusPeriod> {

    public CardBonusPeriodsForm() {
        super(I18n.i18n("CardBonusPeriodsForm.Title", "Bonus periods"), new JSuperTable(getTableColumnProviders()));
        updateTable(CardBonusPeriodDAO.getInstance(getListSession()).findAll());
    }

    @Override
    protected CardBonusPeriodForm createEditForm() {
        return new CardBonusPeriodForm();
    }

    /**
     * Static because it is called inside the super constructor argument, before the instance
     * exists.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(
                new PropertyPathTableColumnProvider(I18n.i18n("CardBonusPeriodsForm.BoundaryDate", "Boundary date"), Date.class,
                        "boundaryDate")
        );
    }
}
