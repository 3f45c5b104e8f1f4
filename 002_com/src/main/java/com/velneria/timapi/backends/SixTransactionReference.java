package com.velneria.timapi.backends;

/**
 * The text form is "source:acqID:type:reference". For example, "1:42:2:X" parses to SOURCE_SIX,
 * acqID 42, REFTYPE_TID_SEQ_CNT and reference "X".
 */
public class SixTransactionReference {

	/**
	 * Defines the source EPAS version, having created the
	 * trans-ref id.
	 */
	public enum SourceID {
		/// The reference has been created by so special event, e.g. by some user interaction
		SOURCE_SPECIAL,

		/// The reference has been created by EP3
		SOURCE_SIX,

		/// The reference has been created by EP2
		SOURCE_EP2
	};

	public enum ReferenceType {
		/// Referencenumber assigned by the terminal driver
		REFTYPE_REF_NUM,

		/// Combination of TerminalID, ShiftNo and CounterNo
		REFTYPE_TID_SEQ_CNT,

        /// The reference has been created for SaferPay
        REFTYPE_SAFERPAY
	};

    /**
     * No validation is done here. A null sourceID or refType makes toString() throw
     * NullPointerException.
     */
    public SixTransactionReference(SourceID sourceID, int acqID, ReferenceType refType, String reference) {
        this.sourceID = sourceID;
        this.acqID = acqID;
        this.refType = refType;
        this.reference = reference;
    }
    
    public SixTransactionReference(String value) {
		// The reference part cannot contain ':'. String.split drops trailing empty strings, so
		// "1:2:3:" yields 3 parts and is rejected.
		String parts[] = value.split(":");
		if (parts.length != 4) {
			throw new IllegalArgumentException("Invalid format");
		}
		// A non-numeric field throws NumberFormatException, which is a subclass of
		// IllegalArgumentException.
		switch (Integer.parseInt(parts[0])) {
		case 0:
			sourceID = SourceID.SOURCE_SPECIAL;
			break;
		case 1:
			sourceID = SourceID.SOURCE_SIX;
			break;
		case 2:
			sourceID = SourceID.SOURCE_EP2;
			break;
		default:
        	throw new IllegalArgumentException(String.format("Invalid SourceID '%s'", parts[0]));
		}

		acqID = Integer.parseInt(parts[1]);

		// Type codes start at 1, so 0 is rejected.
		switch (Integer.parseInt(parts[2])) {
		case 1:
			refType = ReferenceType.REFTYPE_REF_NUM;
			break;
		case 2:
			refType = ReferenceType.REFTYPE_TID_SEQ_CNT;
			break;
		case 3:
			refType = ReferenceType.REFTYPE_SAFERPAY;
			break;
		default:
        	throw new IllegalArgumentException(String.format("Invalid TrxRefType '%s'", parts[2]));
		}

		reference = parts[3];
	}
    
    public SourceID getSourceID() {
		return sourceID;
	}

	public int getAcqID() {
		return acqID;
	}

	public ReferenceType getRefType() {
		return refType;
	}
	
	public String getReference() {
		return reference;
	}

    @Override
	public String toString() {
		// These codes mirror the parser. Parsing toString() output restores an equal value only if
		// the reference is non-empty and free of ':'.
		String[] parts = new String[4];

		switch (sourceID) {
		case SOURCE_SIX:
			parts[0] = "1";
			break;
		case SOURCE_EP2:
			parts[0] = "2";
			break;
		case SOURCE_SPECIAL:
			parts[0] = "0";
			break;
		}

		parts[1] = String.format("%d", acqID);

		switch (refType) {
		case REFTYPE_REF_NUM:
			parts[2] = "1";
			break;
		case REFTYPE_TID_SEQ_CNT:
			parts[2] = "2";
			break;
		case REFTYPE_SAFERPAY:
			parts[2] = "3";
			break;
		}

		parts[3] = reference;

		return String.format("%s:%s:%s:%s", parts[0], parts[1], parts[2], parts[3]);
	}

	private final SourceID sourceID;
	private final int acqID;
	private final ReferenceType refType;
	private final String reference;
}
