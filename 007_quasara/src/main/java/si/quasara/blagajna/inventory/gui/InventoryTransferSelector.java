/*
 * Shows the inventory transfers from the last MONTHS_SHOWN months, newest first, in a table of
 * number, time and source and target inventory names. The list is queried only once, in the
 * constructor, with the given Hibernate session. The caller reads the chosen rows after the OK or
 * Cancel action fires.
 */
package si.quasara.blagajna.inventory.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.inventory.data.InventoryTransfer;
import si.quasara.common.util.DateUtils;

/**
 * Lists the inventory transfers of the last month, newest first, for choosing one or more of
 * them. The OK and Cancel buttons fire "OK" and "Cancel" to the listeners of this panel.
 */
public class InventoryTransferSelector extends JPanel {

    private static final int MONTHS_SHOWN = 1;

    private final JSuperTable transfersTable;
    private final JOkCancel okCancel;

    public InventoryTransferSelector(Session session) {
        super(new BorderLayout(0, 10));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The columns are bean property paths; from.name and to.name read through the transfer's
        // inventories.
        transfersTable = new JSuperTable(InventoryTransfer.class, Arrays.asList("number", "timestamp", "from.name", "to.name"));
        List<InventoryTransfer> transfers = session.createQuery(
                "SELECT it FROM InventoryTransfer it WHERE it.timestamp >= :fromDate ORDER BY it.timestamp DESC")
                .setParameter("fromDate", DateUtils.addMonths(new Date(), -MONTHS_SHOWN)).list();
        transfersTable.setListModel(new MutableListModelListImpl(transfers));
        add(transfersTable, BorderLayout.CENTER);
        okCancel = new JOkCancel();
        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.add(okCancel, BorderLayout.EAST);
        add(southPanel, BorderLayout.SOUTH);
    }

    public List<InventoryTransfer> getSelectedInventoryTransfers() {
        // Unchecked cast of the table's selection; the model holds only the InventoryTransfer
        // objects loaded above.
        return (List<InventoryTransfer>) transfersTable.getSelectedObjects();
    }

    public void addActionListener(ActionListener listener) {
        okCancel.addActionListener(listener);
    }
}
