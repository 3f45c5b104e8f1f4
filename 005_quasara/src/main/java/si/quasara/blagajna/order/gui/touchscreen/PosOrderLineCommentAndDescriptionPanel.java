/*
 * Order-line comment and description panel that takes all behavior unchanged from its base.
 */
package si.quasara.blagajna.order.gui.touchscreen;

public class PosOrderLineCommentAndDescriptionPanel extends PosCommentAndDescriptionPanel {
}
