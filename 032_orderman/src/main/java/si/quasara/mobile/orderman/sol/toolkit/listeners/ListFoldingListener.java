package si.quasara.mobile.orderman.sol.toolkit.listeners;

/**
 * Interface for listening folding in the list.
 *
 */
public interface ListFoldingListener extends HermesListener {
	void collapsed(int from, int to);
	void expanded(int from, int to);
}
