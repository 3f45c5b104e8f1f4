/*
 * Lists every selling tax type for a catalog product, each shown with the product's active net
 * price converted to gross under that tax, and reports which tax type the user picked. The options
 * are computed once, when the form is built. The renderer displays the tax name and gross price,
 * and getSelectedTaxType unwraps the chosen pair.
 */
package si.quasara.blagajna.order.gui.touchscreen;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.common.Pair;
import si.quasara.common.util.PriceUtils;

public class SelectTaxForm extends SelectorForm {
    public SelectTaxForm(CatalogProduct catalogProduct, Session session) {
        getList().setModel(new MyAbstractListModel(catalogProduct, session));
        getList().setCellRenderer(new MyListCellRenderer());
    }

    public TaxType getSelectedTaxType() {
        Pair<TaxType, Money> value = (Pair<TaxType, Money>) getList().getSelectedValue();

        // With nothing selected the result is null rather than a tax type.
        return value == null ? null : value.getFirst();
    }


    private class MyAbstractListModel extends AbstractListModel {
        private List<Pair<TaxType, Money>> options;

        public MyAbstractListModel(CatalogProduct catalogProduct, Session session) {
            // The active price is looked up with a new, empty RuleContext; if there is none, null
            // is passed as the net price to every conversion.
            CatalogProductPrice activePrice = catalogProduct.getActivePrice(new RuleContext());
            Money netPrice = activePrice == null ? null : activePrice.getNetPrice();

            options = new ArrayList<Pair<TaxType, Money>>();

            // One option per tax type that findSelling returns, kept in the order returned.
            for (TaxType taxType : TaxTypeDAO.getInstance(session).findSelling()) {
                options.add(new Pair<TaxType, Money>(taxType, PriceUtils.convertToGross(netPrice, taxType)));
            }
        }

        @Override
        public int getSize() {
            return options.size();
        }

        @Override
        public Object getElementAt(int index) {
            return options.get(index);
        }
    }

    private static class MyListCellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Pair<TaxType, Money> pair = ((Pair<TaxType, Money>) value);

            // The displayed text is the tax name followed by the gross price, formatted by I18n,
            // in parentheses.
            value = pair.getFirst().getName() + " (" + I18n.i18n(pair.getSecond()) + ")";

            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }
}
