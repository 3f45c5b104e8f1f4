/*
 * Entry variant carrying a BigDecimal value that stays null until setNumericValue; the pool's
 * getEntriesValue returns null for such entries because they are not money entries.
 */
package si.quasara.blagajna.accounting.AJPES;

import java.math.BigDecimal;

public class AJPESBalanceReportNumericEntry extends AJPESBalanceReportEntry {

    BigDecimal numericValue;
    
    protected AJPESBalanceReportNumericEntry(String AOP, String parentAOP, AJPESBalanceSection section, String number, String description) {
        super(AOP, parentAOP, section, number, description);
    }
    
    public BigDecimal getNumericValue() {
        return numericValue;
    }

    public void setNumericValue(BigDecimal numericValue) {
        this.numericValue = numericValue;
    }
}
