/*
 * Holds one search request: the text to look for, whether it must match at the start, and the
 * names of the properties to search in.
 */
package si.quasara.blagajna.party.gui;

import java.util.Collections;
import java.util.Set;

public class SearchData {

	private String searchString;
	private boolean searchAtStart;
	private Set<String> searchProperties;
	
	/**
	 * Defaults to matching anywhere and to an empty property set.
	 */
	public SearchData(String searchString) {
		this(searchString, false, Collections.EMPTY_SET);
	}
	
	public SearchData(String searchString, Set<String> searchProperties) {
		this(searchString, false, searchProperties);
	}
	
	/**
	 * A blank string such as "   " is stored as null, so callers can test for null instead of
	 * emptiness. A null searchString throws NullPointerException at trim. The property set is kept
	 * as given, not copied.
	 */
	public SearchData(String searchString, boolean searchAtStart, Set<String> searchProperties) {
		if ("".equals(searchString.trim())) {
			searchString = null;
		}
		this.searchString = searchString;
		this.searchAtStart = searchAtStart;
		this.searchProperties = searchProperties;
	}

	public boolean isSearchAtStart() {
		return searchAtStart;
	}
	
	public Set<String> getSearchProperties() {
		return searchProperties;
	}

	public String getSearchString() {
		return searchString;
	}
	
}
