package si.quasara.blagajna.order.gui.edit;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.order.dao.SalesChannelDAO;
import si.quasara.blagajna.order.data.SalesChannel;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Chooses the sales channel of an order among those not deleted; the empty first option means no
 * channel.
 */
public class SalesChannelComboBox extends MgComboBox {

	public SalesChannelComboBox() {
		setRenderer(MgListCellRenderer.createNameRenderer());
		// Without a running application there is no database to read the channels from.
		if (Application.isRunning()) {
			Session session = HibernateUtils.createSession();
			try {
				List<SalesChannel> options = new ArrayList<SalesChannel>();
				options.add(null);
				options.addAll(SalesChannelDAO.getInstance(session).findAll(false));
				setModel(new DefaultComboBoxModel(options.toArray()));
			} finally {
				session.close();
			}
		}
	}

	public SalesChannel getSalesChannel() {
		return (SalesChannel) getSelectedItem();
	}

	public void setSalesChannel(SalesChannel salesChannel) {
		setSelectedItem(salesChannel);
	}
}
