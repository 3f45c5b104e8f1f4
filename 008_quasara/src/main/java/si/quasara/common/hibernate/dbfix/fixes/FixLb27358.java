/*
 * Sets the organization-unit flags 121 and 122 according to the business type of the units. If no
 * settings row has a business type other than RESTAURANT, product types of type PRODUCT become
 * SERVICE, flag 121 is set true and flag 122 false. Otherwise both flags are set true on every
 * row.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb27358 extends AbstractFix {


	@Override
	public String getUniqueCode() {
		return "LB-27358";
	}


	@Override
	public boolean runOnlyOnce() {
		return true;
	}


	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		
		// This is also true when organization_unit_settings is empty, because isNotRestaurant then
		// finds no row.
		boolean isRestaurant = !isNotRestaurant(conn);
		
		if (isRestaurant) {
			updateProductTypeType(conn);
			HibernateUtils.setAllOrgUnitSettingsFlag(conn, 121, true);
			HibernateUtils.setAllOrgUnitSettingsFlag(conn, 122, false);			
		}
		else {
			HibernateUtils.setAllOrgUnitSettingsFlag(conn, 121, true);
			HibernateUtils.setAllOrgUnitSettingsFlag(conn, 122, true);	
		}		

	}


	/**
	 * Returns true as soon as any single row has a different type, so one non-restaurant unit
	 * sends every unit down the else branch. Rows with a null type never match the <> comparison.
	 */
	private boolean isNotRestaurant(Connection conn) throws SQLException {
		ResultSet rs = conn.createStatement().executeQuery("SELECT id FROM organization_unit_settings WHERE organization_unit_business_type <> 'RESTAURANT';");
		try {
			return rs.next();
		} finally {
			rs.close();
		}
	}


	/**
	 * Only rows whose type is exactly 'PRODUCT' change; rows of any other type keep their value.
	 */
	private void updateProductTypeType(Connection conn) throws SQLException {
		HibernateUtils.executeUpdate(conn, "UPDATE product_types SET type = 'SERVICE' WHERE type = 'PRODUCT'");		
	}


}
