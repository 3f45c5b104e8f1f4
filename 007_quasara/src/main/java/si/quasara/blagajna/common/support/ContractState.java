/*
 * Enumerates the three maintenance-contract states, each with the HTML status sentence shown to
 * the user.
 */
package si.quasara.blagajna.common.support;

enum ContractState {

	UNKNOWN("trenutno ne moremo ugotoviti, ali imate vzdrževalno pogodbo ali ne."),
	CONTRACT("imate veljavno vzdrževalno pogodbo."),
	NO_CONTRACT("nimate vzdrževalne pogodbe.");
	
	private String htmlText;
	
	private ContractState(String htmlText) {
		this.htmlText = htmlText;
	}
	
	/**
	 * Prepends an opening html tag and a status label; no closing tag is added.
	 */
	public String getHtmlText() {
		return "<html>Vaš status: " + this.htmlText;
	}
	
}
