package si.quasara.blagajna.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;

public class DatabaseUtils {

    public static final Logger LOG = Logger.getLogger(DatabaseUtils.class);

    /**
     * Checks if the configured database has custom variable classes enabled for "quasara";
     * if not, shows an error and exits the application.
     */
    public static void checkIfCustomVariableClassesSet() {
        Session session = HibernateUtils.createSession();
        try {
            Connection conn = session.connection();
            PreparedStatement stat = conn.prepareStatement("select current_setting('custom_variable_classes')");
            try {
            ResultSet rset = stat.executeQuery();
            boolean contains = false;
            if (rset.next()) {
                // The setting's value must contain "quasara". When no row is returned, the
                // setting counts as not set.
                contains = rset.getString(1).contains("quasara");
            }
            if (!contains) {
                LOG.error("Custom classes not enabled");
                MgOptionPane.showMessageDialog(null, I18n.i18n("Application.CustomClassesNotEnabledError",
                        "You must configure your database to use custom classes.\nThe application will now close."),
                        I18n.i18n("Application.CustomClassesNotEnabledErrorTitle", "Custom classes not enabled"),
                        MgOptionPane.MessageType.ERROR_MESSAGE);
                // Exits with status 1 once the message dialog is closed.
                System.exit(1);
            }
            } finally {
                stat.close();
            }
        } catch (SQLException ex) {
            // A server that does not know custom_variable_classes names it in the error message.
            // In that case the check is skipped, and any other SQL error is rethrown unchecked.
            if (ex.getMessage() != null && ex.getMessage().contains("custom_variable_classes")) { //Setting unknown to the server
                return;
            }
            throw new RuntimeException(ex);
        } finally {
            session.close();
        }
    }
}
