/*
 * Empty marker interface implemented by KeyInfo, DoubleKeyInfo, ChangePageKey and
 * ComponentFrameKey.
 */
package si.quasara.common.gui.keyboard;

public interface Key {

}
