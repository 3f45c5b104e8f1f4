/*
 * Base entry of the AJPES report: a three-character AOP code, an optional parent AOP, a section,
 * number, description and a negative-value flag, all fixed at construction and exposed by getters;
 * subclasses add a value and may override validate.
 */
package si.quasara.blagajna.accounting.AJPES;

public class AJPESBalanceReportEntry {
	
    private String AOP;
    private String parentAOP;
    private AJPESBalanceSection section;
    private String number;
    private String description;
    private boolean isNegativeValue;
    
    /**
     * Delegates to the full constructor with isNegativeValue false.
     */
    protected AJPESBalanceReportEntry (String AOP, String parentAOP, AJPESBalanceSection section, String number, String description) {
    	this (AOP, parentAOP, section, number, description, false);
    }
	
    protected AJPESBalanceReportEntry (String AOP, String parentAOP, AJPESBalanceSection section, String number, String description, boolean isNegativeValue) {
        // AOP "217" passes, while "2170" or null throws; parentAOP may be null, "" or three
        // characters, so "12" throws.
        if (AOP == null || AOP.length() != 3 || !(parentAOP == null || parentAOP.length() == 0 || parentAOP.length() == 3))
        	throw new IllegalArgumentException("AOPs should be 3 chars long!");
        // Number is not checked at all, so it may be null or empty.
        if (section == null || description == null || description.length() == 0)
        	throw new IllegalArgumentException("Null or empty parameter is not allowed (exc. number)!");
        this.AOP = AOP;
        this.parentAOP = parentAOP;
        this.section = section;
        this.number = number;
        this.description = description;
        this.isNegativeValue = isNegativeValue;
    }

    public String getAOP() {
        return AOP;
    }

    public String getParentAOP() {
        return parentAOP;
    }

    public String getDescription() {
        return description;
    }

    public AJPESBalanceSection getSection() {
        return section;
    }
    
    public String getNumber() {
    	return number;
    }
    
    public boolean isNegativeValue() {
    	return isNegativeValue;
    }
	
	/**
	 * The method should be overridden by all concrete entry classes 
	 * that contain references to other entries and must validate their existence
	 * @return returns true when all references are valid
	 */
	public boolean validate() {
		return true;
	}
}
