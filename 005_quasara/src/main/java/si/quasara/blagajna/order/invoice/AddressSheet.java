/*
 * Builds a parameter-only address report for an invoice recipient. Each call puts the name, the
 * address line and a postcode-and-city line into a fresh map, and no row data source is supplied.
 */
package si.quasara.blagajna.order.invoice;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;

public class AddressSheet extends AbstractReportData {

	private String name;
	private GeographicAddressFields address;

	public AddressSheet(String name, GeographicAddress address) {
		// The fields are taken from the address at once, so a null address fails here with
		// NullPointerException.
		this(name, address.getFields());
		
	}
	
	public AddressSheet(String name, GeographicAddressFields address) {
		super("/si/quasara/blagajna/sale/report/AddressSheet.jasper");
		this.name = name;
		this.address = address;
	}


	@Override
	public String getTitle() {
		return I18n.i18n("AddressSheet.AddressSheetDialogTitle","Send invoice to this address");
	}

	@Override
	public Map<String, Object> getParameters() {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("purchaserName", name);
		parameters.put("purchaserAddress", address.getAddressLine());
		// Without a post, the city line is empty. Otherwise the zip and city are joined with one
		// space, so zip 1000 and city X give "1000 X".
		parameters.put("purchaserCity", address.getPost()==null ? "" :
				address.getPost().getZipCode() + " " + address.getPost().getCity());
		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {
		return null;
	}
}
