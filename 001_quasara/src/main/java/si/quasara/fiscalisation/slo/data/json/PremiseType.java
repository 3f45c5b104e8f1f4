package si.quasara.fiscalisation.slo.data.json;

/**
 * Movable business premises: A a vehicle, B a stall or other object at one place, C a single device.
 */
public enum PremiseType {
	A, B, C
}
