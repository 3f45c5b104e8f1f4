package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.util.StringUtils;

/**
 * Base for the actions that answer with csv records, written to csv.
 */
public abstract class WriteAction extends AndroidServiceAction {

	protected final CsvWriter csv;

	public WriteAction(CsvWriter csv) {
		this.csv = csv;
	}

	/**
	 * The ids of the order's service points, separated by commas.
	 */
	protected String buildServicePointsString(SalesOrder order) {
		List<Long> servicePointIds = new ArrayList<>();
		for (ServicePoint servicePoint : order.getServicePoints()) {
			servicePointIds.add(servicePoint.getId());
		}
		return StringUtils.build(servicePointIds, ",");
	}
}
