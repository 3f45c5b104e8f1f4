/*
 * Jackson-mapped holder of payment terminals under the "terminals" key, kept in insertion order
 * and handed out only as a read-only view.
 */
package si.quasara.blagajna.common.util.schema.upgrade.version4;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class PaymentTerminals {

    /**
     * A LinkedHashSet ignores a terminal that is equal to one already added.
     */
    @JsonProperty("terminals")
    LinkedHashSet<PaymentTerminal> terminals = new LinkedHashSet<>();

    public void addTerminal(PaymentTerminal terminal) {
        terminals.add(terminal);
    }

    public void removeTerminals() {
        terminals.clear();
    }

    public Set<PaymentTerminal> getTerminals() {
        return Collections.unmodifiableSet(terminals);
    }

}
