/*
 * Deletes payment methods that belong to plugins no organization unit has enabled, but only when
 * no payment refers to them. onPerformFix first loads every method's id keyed by code. It then
 * walks the static map from settings flag index to method code and checks that flag across all
 * organization_unit_settings rows. Only when no row has the flag set, the code exists in
 * payment_methods and no payment uses that id are the method's name rows and then the method row
 * deleted.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb27356 extends AbstractFix {


	/**
	 * Keys are indexes into the flags array of organization_unit_settings; values are payment
	 * method codes. Being a HashMap, it iterates in no fixed order, which does not matter here
	 * because each entry is handled on its own.
	 */
	private static final Map<Integer, String> PLUGIN_SETTINGS_ID_TO_METHOD_CODE = new HashMap<Integer, String>();
	static {
		PLUGIN_SETTINGS_ID_TO_METHOD_CODE.put(113, "mappsy");
		PLUGIN_SETTINGS_ID_TO_METHOD_CODE.put(109, "mbills");
		PLUGIN_SETTINGS_ID_TO_METHOD_CODE.put(119, "mbillsQuickPos");
		PLUGIN_SETTINGS_ID_TO_METHOD_CODE.put(108, "epospm");
	}
	
	@Override
	public String getUniqueCode() {
		return "LB-27356";
	};

	@Override
	public boolean runOnlyOnce() {
		return true;
	};

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		
		// Loaded once before the loop, so the loop sees the set of codes as it stood at the start.
		Map<String, Long> paymentMethodIdsByCode = loadPaymentMethods(conn);
		
		for (Map.Entry<Integer, String> settingAndMethodCode : PLUGIN_SETTINGS_ID_TO_METHOD_CODE.entrySet()) {
			
			Integer settingIndex = settingAndMethodCode.getKey();
			
			// A plugin counts as enabled if even one settings row has its flag true, and then its
			// method is kept for every unit.
			if (!isPluginEnabled(conn, settingIndex)) {
				
				String paymentCode = settingAndMethodCode.getValue();
				boolean isMethodPresent = paymentMethodIdsByCode.containsKey(paymentCode);
				
				if (isMethodPresent) {
					Long methodId = paymentMethodIdsByCode.get(paymentCode);
					// go on if no payments are registered
					if (!isPaymentMethodUsedOnPayments(conn, methodId)) {
						deletePaymentMethod(conn, methodId);						
					}
				}
			}
		}	
		
	}

	/**
	 * Name rows are removed before the method row, so no payment_method_names row is left pointing
	 * at an id that no longer exists in payment_methods.
	 */
	private void deletePaymentMethod(Connection conn, Long methodId) throws SQLException {
		
		// names
		HibernateUtils.executeUpdate(conn, "DELETE FROM payment_method_names WHERE payment_method_id = " + methodId);
		// method
		HibernateUtils.executeUpdate(conn, "DELETE FROM payment_methods WHERE id = " + methodId);
		
	}

	/**
	 * count(*) always returns exactly one row, so the result of rs.next() is not checked. Any
	 * count above zero means the method is in use and must stay.
	 */
	private boolean isPaymentMethodUsedOnPayments(Connection conn, long methodId) throws SQLException {
		ResultSet rs = conn.createStatement().executeQuery("select count(*) from payments where payment_method_id = " + methodId);
		try {
			rs.next();
			return rs.getLong(1) > 0;
		} finally {
			rs.close();
		}		
	}	

	/**
	 * Builds a code-to-id map from every payment_methods row. If two rows share a code, the one
	 * read later overwrites the earlier, so only one id per code survives.
	 */
	private Map<String, Long> loadPaymentMethods(Connection conn) throws SQLException {
		
		Map<String, Long> map = new HashMap<String, Long>();
		try (Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT id, code FROM payment_methods")) {
			while(rs.next()) {
				long id = rs.getLong(1);
				String code = rs.getString(2);
				
				map.put(code, id);
			}
		}
		
		return map;
	}

	/**
	 * True when at least one settings row has flags[settingIndex] equal to true. For example,
	 * index 113 tests flags[113]. A null element, a false element or an index past the array's end
	 * gives no match.
	 */
	private boolean isPluginEnabled(Connection conn, int settingIndex) throws SQLException {
		ResultSet rs = conn.createStatement().executeQuery("select 1 from organization_unit_settings where flags[" + settingIndex + "] = true;");
		try {
			return rs.next();
		} finally {
			rs.close();
		}	
	}

}
