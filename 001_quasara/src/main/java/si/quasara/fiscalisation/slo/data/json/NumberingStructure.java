package si.quasara.fiscalisation.slo.data.json;

/**
 * B: numbers run per electronic device; C: numbers run per business premise.
 */
public enum NumberingStructure {
	B, C
}
