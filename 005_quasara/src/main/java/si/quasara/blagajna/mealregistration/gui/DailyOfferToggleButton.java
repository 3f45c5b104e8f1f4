/*
 * A toggle button for one daily offer line, labelled with its catalog product's name. The text
 * wraps and sits at the top-left, the size is fixed at 135x60, and a Metal UI override fills the
 * selected state with green. Painting first runs the normal button paint and then lets a
 * SalesButtonDecorator draw over it. Overriding setFont keeps the decorator's font in step with
 * the button.
 */
package si.quasara.blagajna.mealregistration.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.plaf.metal.MetalToggleButtonUI;

import si.quasara.blagajna.order.gui.touchscreen.productselector.SalesButtonDecorator;
import si.quasara.blagajna.product.catalog.data.DailyOfferLine;
import si.quasara.common.gui.mgwidget.MgToggleButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public class DailyOfferToggleButton extends MgToggleButton {

    public static final Dimension DEFAULT_BTN_DIMENSION = new Dimension(135, 60);

    private static final Color SELECTED_COLOR = Color.GREEN;

    private Color defaultBackgroundColor;

    /**
     * Field initializers run after the superclass constructor, so any setFont made during
     * superclass construction sees this field as null; that is why setFont checks for null.
     */
    private SalesButtonDecorator decorator = new SalesButtonDecorator(this);

    private DailyOfferLine dailyOfferLine;

    // -------------------------------------------------------------------------

    public DailyOfferToggleButton(DailyOfferLine dailyOfferLine) {

        this.dailyOfferLine = dailyOfferLine;
        setText(dailyOfferLine.getCatalogProduct().getName());
        decorate();

    }

    private void decorate() {

        decorator.setFont(getFont());

        // Captured before any later setBackground call in this class, so that setBackground(null)
        // can fall back to the look-and-feel's original colour.
        defaultBackgroundColor = getBackground();

        if (MgWidgetUtils.isNimbus()) {
            setMargin(new Insets(-3, -8, 3, -2));
        } else {
            setMargin(new Insets(3, 5, 3, 5));
        }

        setLineWrap(true);
        setWrapStyleWord(true);
        setVerticalAlignment(JLabel.TOP);
        setHorizontalAlignment(JLabel.LEADING);
        // Installing this UI replaces the look-and-feel's toggle UI; only the selection fill
        // colour is changed.
        setUI(new MetalToggleButtonUI() {
            @Override
            protected Color getSelectColor() {
                return SELECTED_COLOR;
            }
        });

    }

    @Override
    protected void paintComponent(Graphics g) {

        // The colour is restored after the decorator paints, so its drawing colour does not carry
        // over into later painting on the same Graphics.
        Color prevColor = g.getColor();
        super.paintComponent(g);
        decorator.paintComponent(g);
        g.setColor(prevColor);

    }

    @Override
    public void setFont(Font f) {

        super.setFont(f);
        if (decorator != null) {
            decorator.setFont(f);
        }

    }

    @Override
    public void setBackground(Color bg) {

        // A null colour restores the captured default; under Nimbus any other colour is darkened
        // one step first.
        super.setBackground(bg == null ? defaultBackgroundColor : (MgWidgetUtils.isNimbus() ? bg.darker() : bg));

    }

    public DailyOfferLine getDailyOfferLine() {
        return dailyOfferLine;
    }

    @Override
    public Dimension getPreferredSize() {
        // The same size is returned whatever the text length, and the maximum size equals it, so
        // layouts neither stretch nor grow these buttons.
        return DEFAULT_BTN_DIMENSION;
    }

    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

}
