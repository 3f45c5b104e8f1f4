package si.quasara.blagajna.order.gui.edit;

import java.util.Arrays;

import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.order.dao.SalesChannelDAO;
import si.quasara.blagajna.order.data.SalesChannel;

/**
 * The list of sales channels that orders can be assigned to.
 */
public class SalesChannelsForm extends JTableAndEditForm<SalesChannelForm, SalesChannel> {

	public SalesChannelsForm() {
		super(SalesChannelForm.class, SalesChannel.class, Arrays.asList("code", "name", "description"));
		updateTable(SalesChannelDAO.getInstance(getListSession()).findAll(false));
	}
}
