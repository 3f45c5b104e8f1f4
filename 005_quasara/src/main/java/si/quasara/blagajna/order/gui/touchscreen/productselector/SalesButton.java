/*
 * Touchscreen sales button that draws a small corner label over its own text: the current price
 * for products, ">>" for categories and "[abc]" for comments, with inactive entries struck
 * through. A SalesButtonDecorator paints the corner label after the button's normal painting, and
 * font changes are forwarded to it so the label follows the button font. Prices come from the
 * product's active price under the rule context of the nearest RuleContextProvider ancestor.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.product.catalog.data.CatalogCategory;
import si.quasara.blagajna.product.catalog.data.CatalogComment;
import si.quasara.blagajna.product.catalog.data.CatalogEntry;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.rule.data.RuleContextProvider;
import si.quasara.common.gui.JMoneyLabel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.util.ObjectUtils;

public class SalesButton extends MgButton {
	private SalesButtonDecorator decorator = new SalesButtonDecorator(this);

	private JMoneyLabel priceLabel;
	/**
	 * Captured in the constructor so that setBackground(null) can restore the look-and-feel
	 * default.
	 */
	private Color defaultBackgroundColor;

	private boolean useDisplayColor = true;

	public SalesButton() {
		this("", null);
	}

	public SalesButton(String text) {
		this(text, null);
	}

	public SalesButton(JComponent bottomRightLabel) {
		this("", bottomRightLabel);
	}

	public SalesButton(String text, JComponent bottomRightLabel) {
		decorator.setBottomRightComponent(bottomRightLabel);
		decorator.setFont(getFont());
		defaultBackgroundColor = getBackground();
		// Nimbus gets tighter margins, negative on the left and right, than other look-and-feels.
		if (MgWidgetUtils.isNimbus()) {
			setMargin(new Insets(-3, -8, 3, -2));
		} else {
			setMargin(new Insets(3, 5, 3, 5));
		}
		setLineWrap(true);
		setWrapStyleWord(true);
		setVerticalAlignment(JLabel.TOP);
		setHorizontalAlignment(JLabel.LEADING);
		setText(text);
	}

	public void setBottomRightLabel(JComponent bottomRightLabel) {
		// A replaced price label is dropped, so the next refreshPrice attaches a new one.
		if (bottomRightLabel != priceLabel)
			priceLabel = null;
		decorator.setBottomRightComponent(bottomRightLabel);
	}

	/**
	 * Only products get a price label; categories and comments get fixed text labels instead.
	 */
	protected void decorateButton(CatalogEntry catalogEntry) {
		if (catalogEntry instanceof CatalogProduct) {
			refreshPrice(catalogEntry);
		} else if (catalogEntry instanceof CatalogCategory) {
			setBottomRightLabel(new JLabel(">>"));
		} else if ((Object) catalogEntry instanceof CatalogComment) {
			setBottomRightLabel(new JLabel("[abc]"));
			setFont(getFont().deriveFont(Font.ITALIC));
		}

		// Strike-through is applied to the current font, so a comment's italic style set above is
		// kept.
		if (!catalogEntry.isActive(true)) {
            @SuppressWarnings("unchecked")
            Map<TextAttribute, Object> map = (Map<TextAttribute, Object>)getFont().getAttributes();
			map.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
			setFont(new Font(map));
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The colour is restored after the decorator paints, so colours it sets do not carry over
		// into later painting with the same Graphics.
		Color prevColor = g.getColor();
		super.paintComponent(g);
		decorator.paintComponent(g);
		g.setColor(prevColor);
	}

	@Override
	public void setFont(Font f) {
		super.setFont(f);
		// If the superclass constructor calls setFont, the decorator field has not been assigned
		// yet, so the call is guarded against null.
		if (decorator != null) {
			decorator.setFont(f);
		}
	}

	@Override
	public void setBackground(Color bg) {
		// Null restores the saved default; under Nimbus a given colour is drawn one shade darker.
		super.setBackground(bg == null ? defaultBackgroundColor : MgWidgetUtils.isNimbus() ? bg.darker() : bg);
	}

	protected void refreshPrice(CatalogEntry catalogEntry) {
		if (catalogEntry instanceof CatalogProduct) {
			// When the organization turns off prices on product buttons, any existing label is
			// removed.
			if (OrganizationUnitSettings.getInstance().isPriceOnProductButtonVisible()) {
				CatalogProductPrice activePrice = ((CatalogProduct) catalogEntry).getActivePrice(getRuleContext());
				if (activePrice == null) {
					// A product with no active price shows no corner label.
					setBottomRightLabel(null);
				} else {
					Money grossPrice = activePrice.getGrossPrice();
					// The label is created when attached and then only updated. Repaint happens only when
					// the amount actually changes.
					if (priceLabel == null) {
						priceLabel = new JMoneyLabel(grossPrice);
						setBottomRightLabel(priceLabel);
					} else {
						// Comparing with equalOrBothNull means a refresh that returns the same
						// amount causes no repaint.
						if (!ObjectUtils.equalOrBothNull(grossPrice, priceLabel.getMoney())) {
							priceLabel.setMoney(grossPrice);
							repaint();
						}
					}
				}
			} else {
				setBottomRightLabel(null);
			}
		}
	}

	private RuleContext getRuleContext() {
		// Without such an ancestor, for example before the button is added to a container, an
		// empty RuleContext is used.
		RuleContextProvider ruleContextProvider = MgWidgetUtils.getAncestorOfClass(RuleContextProvider.class, this);
		return ruleContextProvider == null ? new RuleContext() : ruleContextProvider.getRuleContext();
	}

	/**
	 * This flag is only stored here.
	 */
	public boolean isUseDisplayColor() {
		return useDisplayColor;
	}

	public void setUseDisplayColor(boolean useDisplayColor) {
		this.useDisplayColor = useDisplayColor;
	}
}
