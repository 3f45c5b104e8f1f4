/*
 * Shows the point-to-money conversions in a two-column table and hands the editing of a row to
 * CardPointToMoneyConversionForm. The constructor loads the rows with
 * CardPointToMoneyConversionDAO.findAll on the inherited list session. The columns read each row's
 * points property as a BigDecimal and its money property as Money.
 */
package si.quasara.blagajna.card;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.card.dao.CardPointToMoneyConversionDAO;
import si.quasara.blagajna.card.data.CardPointToMoneyConversion;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;

public class CardPointToMoneyConversionsForm extends JTableAndEditForm<CardPointToMoneyConversionForm, CardPointToMoneyConversion> {

    public CardPointToMoneyConversionsForm() {
        super(I18n.i18n("CardPointToMoneyConversionsForm.Title", "Bonus classes"), new JSuperTable(getTableColumnProviders()));
        updateTable(CardPointToMoneyConversionDAO.getInstance(getListSession()).findAll());
    }

    @Override
    protected CardPointToMoneyConversionForm createEditForm() {
        return new CardPointToMoneyConversionForm();
    }

    /**
     * Static because it feeds the super constructor call; the order of the list is the order of
     * the columns, with points first.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(
                new PropertyPathTableColumnProvider(I18n.i18n("CardPointToMoneyConversionsForm.Points", "Points"), BigDecimal.class,
                        "points"),
                new PropertyPathTableColumnProvider(I18n.i18n("CardPointToMoneyConversionsForm.Money", "Money"), Money.class,
                        "money")
        );
    }
}
