package com.velneria.timapi.backends;

/**
 * Describes a routing rule, based on matching a given reference number type
 * 
 */
public class RouteByReferenceNumber {
	/**
	 * Construct a new RouteByReferenceNumber entry.
	 * @param refType  The reference number type this rules applies for
	 * @param backend  The backend that reference number belongs to
	 */
	public RouteByReferenceNumber(TrmTransRef.ReferenceType refType, Backend backend) {
		// Both values are required, because matches() and routing dereference them without checks.
		if(refType == null || backend == null) {
			throw new IllegalArgumentException();
		}
		this.referenceType = refType;
		this.backend = backend;
	}

	public TrmTransRef.ReferenceType getReferenceType() {
		return referenceType;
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
	public boolean matches(TrmTransRef refNum) {
		// Only the reference type is compared. Any other content of refNum has no effect, and a
		// null refNum throws NullPointerException.
		if(refNum.getType() != referenceType) {
			return false;
		}

		return true;
	}
	
	
	private TrmTransRef.ReferenceType referenceType = null;
	private Backend backend = null;

}
