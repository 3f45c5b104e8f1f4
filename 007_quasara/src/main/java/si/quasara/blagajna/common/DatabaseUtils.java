/*
 * Startup and about-box helpers for the database connection. One method queries a server setting
 * through the JDBC connection of a Hibernate session. If the setting lacks the expected entry, it
 * shows an error dialog and stops the process. The other method builds a multi-line text of local
 * addresses and database details.
 */
package si.quasara.blagajna.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.common.data.DbInfo;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.NetworkUtils;

public class DatabaseUtils {

	public static final Logger LOG = Logger.getLogger(DatabaseUtils.class);

	/**
	 * Exits the process with status 1 unless the database setting custom_variable_classes contains
	 * "quasara". An empty result also counts as missing.
	 */
	public static void checkIfCustomVariableClassesSet() {
		Session session = HibernateUtils.createSession();
		PreparedStatement stat = null;
		try {
			Connection conn = session.connection();
			stat = conn.prepareStatement("select current_setting('custom_variable_classes')");
			ResultSet rset = stat.executeQuery();
			boolean contains = false;
			if (rset.next()) {
				contains = rset.getString(1).contains("quasara");
			}
			if (!contains) {
				LOG.error("Custom classes not enabled");
				String errorMessage = I18n.i18n("Application.CustomClassesNotEnabledError", "You must configure your database to use custom classes.\n" +
							"The application will now close.");
				String errorTitle = I18n.i18n("Application.CustomClassesNotEnabledErrorTitle", "Custom classes not enabled");
				MgOptionPane.showMessageDialog(null, errorMessage, errorTitle, MgOptionPane.MessageType.ERROR_MESSAGE);
				System.exit(1);
			}

		} catch (SQLException ex) {
			// An SQLException whose message names the setting (for example, when the server does
			// not know it) is swallowed, so the check passes and startup continues. Any other SQL
			// failure is rethrown unchecked.
			if (ex.getMessage() != null && ex.getMessage().contains("custom_variable_classes")) {
//				do nothing
			} else {
				throw new RuntimeException(ex);
			}
		} finally {
			// stat stays null when prepareStatement threw, so a statement is closed only if it was
			// created. A failure to close is only logged.
			if (stat != null) {
				try {
					stat.close();
				} catch (SQLException e) {
					LOG.warn("Could not close statement", e);
				}
			}
			session.close();
		}
	}

	public static String getSystemInfo() {
		return NetworkUtils.getFormattedInet4Addresses()
				+ "\n" + I18n.i18n("AboutForm.DatabaseHostname", "Database hostname: {0}", AdvantikDatabaseUtils.getDatabaseHostname())
				+ "\n" + I18n.i18n("AboutForm.DatabaseName", "Database name: {0}", AdvantikDatabaseUtils.getDatabaseName())
				+ "\n" + I18n.i18n("AboutForm.DatabaseVersionText", "Database version {0}", DbInfo.getSupportedDbVersion());
	}
}
