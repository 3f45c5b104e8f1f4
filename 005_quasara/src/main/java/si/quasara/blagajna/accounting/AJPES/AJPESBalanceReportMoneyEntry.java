/*
 * Entry variant carrying a Money value, the only type whose value the pool's getEntriesValue
 * reads; the value stays null until setValue is called.
 */
package si.quasara.blagajna.accounting.AJPES;

import si.quasara.blagajna.common.data.Money;

public class AJPESBalanceReportMoneyEntry extends AJPESBalanceReportEntry {

	private
    Money value;
    
    protected AJPESBalanceReportMoneyEntry(String AOP, String parentAOP, AJPESBalanceSection section, String number, String description) {
        super(AOP, parentAOP, section, number, description);
    }
    
    /**
     * Lets a caller set the isNegativeValue flag, which the other constructor fixes at false.
     */
    protected AJPESBalanceReportMoneyEntry(String AOP, String parentAOP, AJPESBalanceSection section, String number, String description, boolean isNegativeValue) {
        super(AOP, parentAOP, section, number, description, isNegativeValue);
    }
    
    public Money getValue() {
        return value;
    }
    
    public void setValue(Money value) {
        this.value = value;
    }
}
