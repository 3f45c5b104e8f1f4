/*
 * Unchecked exception for client failures whose constructors also log the message, and the cause
 * when given, at debug level on the client's logger, tagged with the client's host:port. The
 * client argument must be non-null because it is dereferenced for that tag.
 */
package si.quasara.processmanager;

public class ProcessManagerClientException extends RuntimeException {

	public ProcessManagerClientException(ProcessManagerClient processManagerClient, String message, Throwable cause) {
		super(message, cause);
		ProcessManagerClient.LOG.debug("Exception for client [" + processManagerClient.getHostAndPort() + "]: " + message, cause);
	}

	public ProcessManagerClientException(ProcessManagerClient processManagerClient, String message) {
		super(message);
		ProcessManagerClient.LOG.debug("Exception for client [" + processManagerClient.getHostAndPort() + "]: " + message);
	}

}
