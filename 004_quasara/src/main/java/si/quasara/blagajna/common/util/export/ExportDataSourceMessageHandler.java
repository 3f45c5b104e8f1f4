/*
 * Abstract callback; subclasses decide what to do with each text message.
 */
package si.quasara.blagajna.common.util.export;

public abstract class ExportDataSourceMessageHandler {

	public abstract void handleMessage(String message);
	
}
