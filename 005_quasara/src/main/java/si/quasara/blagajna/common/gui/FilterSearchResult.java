/*
 * Holds a collection of search results together with a flag, set by the caller, marking that there
 * were too many results; both are fixed at construction.
 */
package si.quasara.blagajna.common.gui;

import java.util.Collection;

public class FilterSearchResult<DATA> {
	private Collection<? extends DATA> results;
	private boolean tooManyResults;

	public FilterSearchResult(Collection<? extends DATA> results, boolean tooManyResults) {
		this.results = results;
		this.tooManyResults = tooManyResults;
	}

	public Collection<? extends DATA> getResults() {
		return results;
	}

	public boolean isTooManyResults() {
		return tooManyResults;
	}
}
