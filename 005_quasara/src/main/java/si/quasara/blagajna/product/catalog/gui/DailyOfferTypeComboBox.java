/*
 * Offers a choice of daily offer types loaded once from the database in sort order, with a blank
 * first entry and, for hardcoded users, a trailing "< dodaj >" entry that opens a dialog to create
 * and save a new type. The loaded types are kept in a private list that setOrganizationUnit
 * filters to rebuild the items, while the id accessors search the items currently in the box.
 */
package si.quasara.blagajna.product.catalog.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.DailyOfferType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.TextInputDialog;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class DailyOfferTypeComboBox extends MgComboBox {
    /**
     * One instance is shared by every combo box; selecting it is what triggers the add dialog.
     */
    private static final DailyOfferType NEW_TYPE_OPTION = new DailyOfferType("< dodaj >");

    /**
     * Filled only in the constructor, so types created later through the dialog are not in it.
     */
    private final List<DailyOfferType> list = new ArrayList<DailyOfferType>();


    public DailyOfferTypeComboBox() {
        // Outside a running application the box stays empty, with no listener or renderer.
        if (!Application.isRunning()) {
            return;
        }

        // The leading null gives a no-type choice.
        addItem(null);
        Session session = HibernateUtils.createSession();
        try {
            list.addAll(session.createQuery("FROM DailyOfferType ORDER BY sortIndex").list());
            addItems(list);
        } finally {
            session.close();
        }

        if (User.currentUser().isHardcoded()) {
            addItem(NEW_TYPE_OPTION);
        }
        addActionListener(new MyItemListener());
        setRenderer(MgListCellRenderer.createNameRenderer());
    }

    public void setOrganizationUnit(Party organizationUnit) {
        // The blank and add entries are not restored, and types with no org unit id are left out.
        // organizationUnit must be non-null whenever some type has an org unit id.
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
            // A null id or no match clears the selection; the null item is skipped before ids are
            // compared.
            for (DailyOfferType dailyOfferType : (Collection<DailyOfferType>) getAllItems()) {
                if (dailyOfferType != null && id.equals(dailyOfferType.getId())) {
                    setSelectedItem(dailyOfferType);
                    return;
                }
            }
        }
        setSelectedItem(null);
    }


    private class MyItemListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // If clearing the selection below fires this listener again, null does not match the
            // option, so the dialog is not reopened.
            if (NEW_TYPE_OPTION.equals(getSelectedItem())) {
                showAddDialog();
            }
        }

        private void showAddDialog() {
            String name = TextInputDialog.showTextInputDialog(DailyOfferTypeComboBox.this,
                    "Nov tip dnevne ponudbe", "Vpi\u0161ite naziv:", "");
            // Only null counts as cancel; an empty name goes on to be saved as a new type.
            if (name == null) {
                setSelectedItem(null);
                return;
            }
            DailyOfferType type = createAndPersistType(name);
            // Removing the option and adding it back keeps it as the last item once the new type
            // is selected.
            removeItem(NEW_TYPE_OPTION);
            setSelectedItem(type, true);
            addItem(NEW_TYPE_OPTION);

        }

        private DailyOfferType createAndPersistType(String name) {
            Session session = HibernateUtils.createSession();
            try {
                // The type is committed in its own session before it is returned; if save or
                // commit throws, the exception propagates and the session is still closed.
                Transaction tx = session.beginTransaction();
                DailyOfferType type = new DailyOfferType(name);
                type.save(session);
                tx.commit();
                return type;
            } finally {
                session.close();
            }
        }
    }
}
