/*
 * Declares a single method returning the current text as a String.
 */
package si.quasara.common.gui.mgwidget;

public interface TextSource {

  String getText();
}
