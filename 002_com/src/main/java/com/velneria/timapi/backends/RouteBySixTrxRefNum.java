package com.velneria.timapi.backends;

/**
 * Describes a routing rule, based on matching a given reference number type.
 * 
 */
public class RouteBySixTrxRefNum {
	/**
	 * Construct a new RouteBySixTrxRefNum entry.
	 * 
	 * @param sourceID  The SourceID for this route
	 * @param acqID     The Acquires ID for this route
	 * @param refType   The referen number type
	 * @param backend   The destination backend
	 */
	public RouteBySixTrxRefNum(SixTransactionReference.SourceID sourceID, int acqID, SixTransactionReference.ReferenceType refType, Backend backend) {
		// Only the backend is mandatory. A null sourceID, an acqID of -1 or a null refType act as
		// wildcards in matches().
		if(backend == null) {
			throw new IllegalArgumentException();
		}
		this.sourceID = sourceID;
		this.acqID = acqID;
		this.refType = refType;
		this.backend = backend;
	}

	public SixTransactionReference.SourceID getSourceID() {
		return sourceID;
	}
	
	public int getAcqID() {
		return acqID;
	}
	
	public SixTransactionReference.ReferenceType getRefType() {
		return refType;
	}

	public Backend getBackend() {
		return backend;
	}
	
	/**
	 * See if a given reference number of the given (this!) type matches this route
	 * 
	 * @param refNum The reference number to compare to this route
	 * @return True if the given value matches the route.
	 */
	public boolean matches(SixTransactionReference refNum) {
		// Each criterion is skipped when set to its wildcard. A route of (null, -1, null)
		// therefore matches every reference. A null refNum throws unless all three criteria are
		// wildcards.
		if(sourceID != null && refNum.getSourceID() != sourceID) {
			return false;
		}
		if(acqID != -1 && refNum.getAcqID() != acqID) {
			return false;
		}
		if(refType != null && refNum.getRefType() != refType) {
			return false;
		}

		return true;
	}
	
	
	private SixTransactionReference.SourceID sourceID = null;
	private int acqID = -1;
	private SixTransactionReference.ReferenceType refType = null;
	private Backend backend = null;

}
