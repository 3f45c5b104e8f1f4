/*
 * Supplies a title and subtitle for a printout's header.
 */
package si.quasara.blagajna.common.gui;

public interface PrintHeader {
	String getTitle();

	String getSubtitle();
}
