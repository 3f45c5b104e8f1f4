/*
 * Callback interface that takes one Scale.Result for each received scale event.
 */
package si.quasara.blagajna.device.scale;

public interface WeightScaleListener {

	void eventReceived(Scale.Result result);

}
