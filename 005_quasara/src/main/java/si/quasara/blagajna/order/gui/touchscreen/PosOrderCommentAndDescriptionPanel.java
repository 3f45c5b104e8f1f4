/*
 * Order-level comment and description panel that only swaps in its own localized caption for the
 * description label.
 */
package si.quasara.blagajna.order.gui.touchscreen;

import si.quasara.common.i18n.I18n;

public class PosOrderCommentAndDescriptionPanel extends PosCommentAndDescriptionPanel {
    public PosOrderCommentAndDescriptionPanel() {
        getDescriptionLabel().setWidgetI18n(I18n.widgetI18n("PosOrderCommentAndDescriptionPanel.DescriptionLabel", "Description:"));
    }
}
