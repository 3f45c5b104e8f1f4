/*
 * Entry variant holding a plain int value that starts at 0 and changes only through setIntValue;
 * its single constructor leaves isNegativeValue false.
 */
package si.quasara.blagajna.accounting.AJPES;

public class AJPESBalanceReportIntEntry extends AJPESBalanceReportEntry {

    int intValue;
    
    protected AJPESBalanceReportIntEntry(String AOP, String parentAOP, AJPESBalanceSection section, String number, String description) {
        super(AOP, parentAOP, section, number, description);
    }
    
    public int getIntValue() {
        return intValue;
    }
    
    public void setIntValue(int intValue) {
        this.intValue = intValue;
    }
}
