package si.quasara.paywiser.client.dto;

/**
 * How the gateway tells the terminal about a new payment.
 */
public enum CallbackMethod {
	NONE, SIGNALR
}
