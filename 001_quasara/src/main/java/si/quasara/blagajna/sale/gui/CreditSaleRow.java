package si.quasara.blagajna.sale.gui;

import java.util.Objects;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;

/**
 * Total of credit-paid invoices of one purchaser charged to one payer.
 */
public class CreditSaleRow {

    private final Party purchaser;
    private final Party payer;
    private Money value;

    /**
     * Rows are keyed by the parties behind the documents' party summaries.
     */
    public CreditSaleRow(PartySummary purchaser, PartySummary payer, Money value) {
        this.purchaser = purchaser == null ? null : purchaser.getParty();
        this.payer = payer == null ? null : payer.getParty();
        this.value = value;
    }

    public Key getKey() {
        return new Key(purchaser, payer);
    }

    /**
     * Adds the other row's value to this one. Both rows are expected to share the key.
     */
    public void merge(CreditSaleRow other) {
        value = Money.add(value, other.value);
    }

    public String getPayerName() {
        return payer == null ? null : payer.getName();
    }

    public String getPurchaserName() {
        return purchaser == null ? null : purchaser.getName();
    }

    public Money getValue() {
        return value;
    }

    public static class Key {
        private final Party purchaser;
        private final Party payer;

        private Key(Party purchaser, Party payer) {
            this.purchaser = purchaser;
            this.payer = payer;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Key)) {
                return false;
            }
            Key other = (Key) o;
            return Objects.equals(purchaser, other.purchaser) && Objects.equals(payer, other.payer);
        }

        @Override
        public int hashCode() {
            return Objects.hash(purchaser, payer);
        }
    }
}
