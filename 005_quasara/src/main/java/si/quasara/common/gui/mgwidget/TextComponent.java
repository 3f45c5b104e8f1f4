/*
 * A text source whose text can also be replaced.
 */
package si.quasara.common.gui.mgwidget;

public interface TextComponent extends TextSource {

  void setText(String newText);
}
