/*
 * Holds payment terminals as a JSON-mapped, insertion-ordered set that drops duplicates and is
 * read by callers only through a read-only view.
 */
package si.quasara.blagajna.common.workstation.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class PaymentTerminals {
    @JsonProperty("terminals")
	LinkedHashSet<PaymentTerminal> terminals;

    public PaymentTerminals() {
        this.terminals = new LinkedHashSet<>();
    }

    public void addTerminal(PaymentTerminal terminal) {
        terminals.add(terminal);
    }

    public void removeTerminals() {
        this.terminals.clear();
    }

    /**
     * The view reflects later addTerminal and removeTerminals calls; changing it directly throws
     * UnsupportedOperationException.
     */
    public Set<PaymentTerminal> getTerminals() {
        return Collections.unmodifiableSet(terminals);
    }
}
