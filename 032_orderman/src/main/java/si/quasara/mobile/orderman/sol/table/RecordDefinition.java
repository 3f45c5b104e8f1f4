package si.quasara.mobile.orderman.sol.table;

/**
 * List of all record definitions used in Order-Man.
 * 
 *
 */
public enum RecordDefinition {
    SINGLE_COLUMN(1),
    ORDERS(2),
    ORDERLINES(3),
    /**
     * Ids are not unique: this shares 1 with SINGLE_COLUMN, so an id cannot identify a constant.
     */
    ORDER_FUNCTIONS(1),
    PAYMENTS(5),
    USERS(7),
    CATALOG_ENTRY(4);
	
	private int definitionId;

	RecordDefinition(int definitionId) {
		this.definitionId = definitionId;
	}
	
	public int getId() {
		return definitionId;
	}
}
