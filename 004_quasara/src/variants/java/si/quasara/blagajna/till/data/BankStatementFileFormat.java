/*
 * Bank statement file formats an account can use, each with a display name from getName;
 * BankAccount stores the constant name, not this text.
 */
package si.quasara.blagajna.till.data;

import si.quasara.common.data.HasName;

public enum BankStatementFileFormat implements HasName {

    PROKLIK("Proklik"),
    PBS("PBSnet, Volksbank"),
    SKB("SKB.net"),
    ZBS_XML("ZbsXML"),
    SEPA_XML("SEPA XML");

    private String name;

    BankStatementFileFormat(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
