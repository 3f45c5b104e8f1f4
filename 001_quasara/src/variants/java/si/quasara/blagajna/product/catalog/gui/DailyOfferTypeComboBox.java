/*
 * Combo box of daily offer types that loads every type once and then narrows the visible items to
 * one organization unit. The constructor caches all types in list, sorted by sortIndex.
 * setOrganizationUnit rebuilds the items from that cache, and the getters and setters work on
 * whatever items are present at the time.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.DailyOfferType;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class DailyOfferTypeComboBox extends MgComboBox {

    private final List<DailyOfferType> list = new ArrayList<DailyOfferType>();

    public DailyOfferTypeComboBox() {
        // When the application is not running, nothing is loaded and no session is opened, so the
        // box stays empty.
        if (!Application.isRunning()) {
            return;
        }
        // The leading null item lets "no type" be chosen until setOrganizationUnit replaces the
        // items.
        addItem(null);
        Session session = HibernateUtils.createSession();
        try {
            list.addAll(session.createQuery("FROM DailyOfferType ORDER BY sortIndex").list());
            addItems(list);
        } finally {
            session.close();
        }
        setRenderer(MgListCellRenderer.createNameRenderer());
    }

    public void setOrganizationUnit(Party organizationUnit) {
        removeAllItems();
        for (DailyOfferType dailyOfferType : list) {
            if (dailyOfferType.getOrgUnitId() != null
                    && dailyOfferType.getOrgUnitId().equals(organizationUnit.getId())) {
                addItem(dailyOfferType);
            }
        }
    }

    public DailyOfferType getDailyOfferType() {
        return (DailyOfferType) getSelectedItem();
    }

    public void setDailyOfferType(DailyOfferType type) {
        setSelectedItem(type);
    }

    public Long getDailyOfferTypeId() {
        return getDailyOfferType() == null ? null : getDailyOfferType().getId();
    }

    public void setDailyOfferTypeId(Long id) {
        if (id != null) {
            // Only the current items are searched, so a null id, or the id of a type filtered out
            // by setOrganizationUnit, ends in selecting null.
            for (DailyOfferType dailyOfferType : (Collection<DailyOfferType>) getAllItems()) {
                if (dailyOfferType != null && id.equals(dailyOfferType.getId())) {
                    setSelectedItem(dailyOfferType);
                    return;
                }
            }
        }
        setSelectedItem(null);
    }

}
