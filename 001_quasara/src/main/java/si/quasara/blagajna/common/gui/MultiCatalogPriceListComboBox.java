/*
 * Offers a multi-select of the price lists that belong to the catalog returned by the subclass's
 * getSelectedCatalog. Options are built as IdNameSummary entries holding each price list's id and
 * name, and the renderer shows those names or a localized "all" text. Selection is set and read as
 * PriceList entities through the EntityMultiComboBox base class.
 */
package si.quasara.blagajna.common.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.common.data.IdNameSummary;
import si.quasara.common.gui.MultiComboBox;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class MultiCatalogPriceListComboBox extends EntityMultiComboBox<PriceList> {
    
    public MultiCatalogPriceListComboBox() {
        super(PriceList.class);
        setAllItemsOptionEnabled(true);
        // Selecting every price list returns the full set of entities rather than an empty
        // collection.
        setReturnEmptyCollectionWhenAllItemsSelected(false);
        setTextRenderer(new MultiComboBox.DefaultTextRenderer("", I18n.i18n("MultiCatalogPriceListComboBox.AllText", "<All price lists>")) {
            @Override
            protected String getText(Object obj) {
                // Options are IdNameSummary objects, so a non-null item is rendered by its name
                // and a null item yields null text.
                return obj == null ? null : ((IdNameSummary) obj).getName();
            }
        });
    }
    
    @Override
    protected Collection<IdNameSummary> getOptions() {
        List<IdNameSummary> list = new ArrayList<IdNameSummary>();
        // When the application is not running, no session is opened and the list stays empty, for
        // example when the component is built outside a running application.
        if (Application.isRunning()) {
            Session session = HibernateUtils.createSession();
            try {
                // getSelectedCatalog must not return null here. The price lists are read while the
                // session opened above is still open.
                for (PriceList priceList : getSelectedCatalog().getPriceLists()) {
                    list.add(new IdNameSummary(priceList.getId().longValue(), priceList.getName()));
                }
            } finally {
                session.close();
            }
        }
        return list;
    }

    public abstract Catalog getSelectedCatalog();
    
    public void setSelectedPriceLists(Set<PriceList> priceLists) {
        setSelectedEntities(priceLists);
    }
    
    public Collection<PriceList> getSelectedPriceLists(Session session) {
        return getSelectedEntities(session);
    }
}
