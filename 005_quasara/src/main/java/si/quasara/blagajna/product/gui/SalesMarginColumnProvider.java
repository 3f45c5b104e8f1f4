/*
 * Supplies a price-list table column whose value per row is the superclass cell value (a Money)
 * minus the product type's current unit value, converted to the column currency and rounded. The
 * column starts hidden.
 */
package si.quasara.blagajna.product.gui;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.NullMoney;
import si.quasara.blagajna.product.catalog.data.PriceList;

public class SalesMarginColumnProvider extends PriceListColumnProvider {

    private NullMoney nullMoney;
    
    public SalesMarginColumnProvider(String name, String title, @NotNull PriceList priceList, @NotNull Currency currency) {
        super(name, title, priceList, currency, false, false);
        // Shown in place of a margin when either operand is missing, so the cell displays the
        // marker with an explanation instead of being empty.
        nullMoney = new NullMoney("***", I18n.i18n("NullMoney.PricesForMarginCalculationNotDefined", "Virtual product or prices for margin calculation not defined."));
        makeInvisibleByDefault();
    }

    @Override
    public Object getData(int rowIndex, Object object) {
        Money netUnitPrice = (Money) super.getData(rowIndex, object);
        Money unitValue = getProductType(object).getUnitValue(new Date());
        Money unitValueInCorrectCurrency = CurrencyConverter.exchange(unitValue, getCurrency());
        // Both operands must be present, else the placeholder is returned. For example, a price of
        // 10.00 and a converted unit value of 7.50 give 2.50.
        return netUnitPrice != null && unitValueInCorrectCurrency != null ? netUnitPrice.subtract(unitValueInCorrectCurrency).round() : nullMoney;
    }
}
