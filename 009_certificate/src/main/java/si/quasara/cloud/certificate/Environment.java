package si.quasara.cloud.certificate;

/**
 * Selects which certificate service host the client talks to.
 */
public enum Environment {
	STAGING,
	PRODUCTION
}
