/*
 * Carries a stable gross weight in grams from a scale to its change listeners.
 */
package si.quasara.blagajna.device.scale;

public class WeightChangeEvent {

	private int grossWeigthInGrams;

	public WeightChangeEvent(int grossWeigthInGrams) {
		this.grossWeigthInGrams = grossWeigthInGrams;
	}

	public int getGrossWeigthInGrams() {
		return grossWeigthInGrams;
	}
	
}
