package si.quasara.blagajna.device.vending.drinkomatic;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.util.StringUtils;

/**
 * Different protocols for communication with the Drinkomat.
 * 
 */
public abstract class DrinkomaticProtocol {
	
	private static DrinkomaticProtocol instance;
	
	static public DrinkomaticProtocol getInstance() {
		if(instance == null) {
			String protocol = Workstation.currentWorkstation()
					.getDrinkomaticProtocol();
			if(StringUtils.isEmptyOrNull(protocol)
					|| protocol.equalsIgnoreCase("opoj"))
				instance = new OpojProtocol();
			else if(protocol.equalsIgnoreCase("bt"))
				instance = new BtProtocol();
			else
				throw new IllegalArgumentException(
						"Unknown drinkomatic protocol: " + protocol);
		}
		
		return instance;
	}
	
	/**
	 * Descriptive name of this protocol.
	 */
	public abstract String name();
	
	/**
	 * Build a command for crediting socket <code>index</code> with
	 * <code>number</code> products.
	 */
	public abstract String credit(int index, int number);
	
	/**
	 * Build a command for crediting socket <code>index</code> with
	 * <code>number</code> products for waiter index <code>dmWaiterIndex</code>.
	 */
	public abstract String credit(int index, int number,
			int dmWaiterIndex);
	
	/**
	 * Build a command for cancelling credit of <code>number</code> items from 
	 * socket <code>index</code>. 
	 */
	public abstract String cancel(int index, int number);
	
	/**
	 * Build a command for cancelling credit of <code>number</code> items from 
	 * socket <code>index</code> for waiter index <code>dmWaiterIndex</code>.
	 */
	public abstract String cancel(int index, int number,
			int dmWaiterIndex);
	
	/**
	 * Test if command has been a credit request.
	 */
	public abstract boolean isCreditCommand(String command);
	
	/**
	 * Test if command has been a cancel request.
	 */
	public abstract boolean isCancelCommand(String command);
	
	/**
	 * Test if response to a credit command was a success.
	 * 
	 * @throws NoSuchIndexException
	 *             if the credit failed because of a non-existent socket.
	 * @throws IllegalArgumentException
	 *             if the response couldn't be interpreted.
	 */
	public abstract boolean creditSuccess(String response)
			throws NoSuchIndexException, IllegalArgumentException;
	
	/**
	 * Test how many items failed to cancel because of insufficient credits.
	 * 
	 * @throws NoSuchIndexException
	 *             if the cancellation failed because of a non-existent socket.
	 * @throws IllegalArgumentException
	 *             if the response couldn't be interpreted.
	 */
	public abstract int getFailedCancelCount(String response, int requestedNumberOfCancels)
			throws NoSuchIndexException, IllegalArgumentException;
	
	/**
	 * @see DrinkomaticProtocol#creditSuccess(String)
	 * @see DrinkomaticProtocol#getFailedCancelCount(String, int)
	 */
	public static class NoSuchIndexException
		extends Exception {
	}
}
