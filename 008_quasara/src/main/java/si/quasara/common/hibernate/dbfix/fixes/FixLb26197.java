/*
 * Run-once fix that turns global settings flag 54 on when a card plugin is configured on some
 * organization unit, or when the default party's tax number is in a fixed set. It never turns the
 * flag off, so where neither holds the current value stays.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;
import si.quasara.common.util.StringUtils;

public class FixLb26197 extends AbstractFix {

    /**
     * Holds digit-only tax numbers. isPersonsUsingParty reduces the VAT number to its digits
     * before looking it up here.
     */
    private static final Set<String> PERSONS_USING_PARTIES_TAX_NUMBERS = new HashSet<>();

    static {
        PERSONS_USING_PARTIES_TAX_NUMBERS.add("81236697");
        PERSONS_USING_PARTIES_TAX_NUMBERS.add("21881677");
        PERSONS_USING_PARTIES_TAX_NUMBERS.add("52817652");
    }

    @Override
    public String getUniqueCode() {
        return "LB-26197";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // The || short-circuits, so the default-party lookup runs only when no card plugin is
        // found.
        if (isCardPluginInUse(conn) || isPersonsUsingParty(conn)) {
            HibernateUtils.setGlobalSettingsFlag(conn, 54, true);
        }
    }

    private boolean isCardPluginInUse(Connection conn) throws SQLException {
        // A NULL class name and an empty one both count as not configured. Try-with-resources
        // closes the result set and the statement.
        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(
                        "SELECT 1 FROM organization_unit_settings WHERE card_plugin_class_name IS NOT NULL AND card_plugin_class_name != ''")) {
            return rs.next();
        }
    }

    private boolean isPersonsUsingParty(Connection conn) throws SQLException {
        String defaultPartyVatNumber = HibernateUtils.getDefaultPartyVatNumber(conn);

        // A default party without a VAT number yields false without any lookup.
        if (defaultPartyVatNumber != null) {
            String defaultPartyTaxNumber = StringUtils.extractDigits(defaultPartyVatNumber);
            return PERSONS_USING_PARTIES_TAX_NUMBERS.contains(defaultPartyTaxNumber);
        }

        return false;
    }

}
