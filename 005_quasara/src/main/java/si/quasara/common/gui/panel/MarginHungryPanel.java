package si.quasara.common.gui.panel;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A panel that wraps a component and grows when resized and pushes the margins of the component out to the margins of this
 * panel.
 */
public class MarginHungryPanel extends JPanel {

    /**
     * Same as <code>new MarginHungryPanel(0, 0, <i>component</i>)</code>.
     *
     * @param component to be placed in this panel
     */
    public MarginHungryPanel(JComponent component) {
        // With anchor 0 (ANCHOR_CENTER) and fill 0 (FILL_NONE), the component is centred at its
        // preferred size.
        this(0, 0, component);
    }

    /**
     * @param anchor    GridConstraints anchor constraint
     * @param fill      GridConstraints fill constraint
     * @param component to be placed in this panel
     * @see GridConstraints
     */
    public MarginHungryPanel(int anchor, int fill, JComponent component) {

        this.setLayout(new GridLayoutManager(1, 1));
        GridConstraints gc = new GridConstraints(0, 0, 1, 1, anchor, fill, 1, 1, null, null, null);
        add(component, gc);
    }

    /**
     * Only the first component added later is laid out by PercentageLayoutManager.
     */
    public MarginHungryPanel(int horizontalPercentage, int verticalPercentage) {
        this(null, horizontalPercentage, verticalPercentage);
    }

    /**
     * Ideal if you want a single component centered in both direction.
     *
     * @param component          to be centered and stretched when necessary
     * @param horizontalPercentage of horizontal space allocated to the component (value between 0 and 100).
     * @param verticalPercentage   of vertical space allocated to the component (value between 0 and 100).
     */
    public MarginHungryPanel(JComponent component, int horizontalPercentage, int verticalPercentage) {
        this.setLayout(new PercentageLayoutManager(horizontalPercentage, verticalPercentage));
        if (component != null)
            add(component);
    }

    /**
     * Centers the <code>component</code> and stretches it according to <code>percentage</code> in horizontal direction.
     * The space on the left and the space on the right get the same width.
     *
     * @param percentage the width (in percent) of the place allocated for the
     *                   <code>component</code>
     */
    public MarginHungryPanel(JComponent component, int percentage) {

        // GridBagLayout shares out space beyond preferred sizes by weight. With 60 the middle
        // column gets weight 0.6 and each side 0.2.
        double weight = percentage / 100.0;

        GridBagLayout gridBagLayout = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        this.setLayout(gridBagLayout);

        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = (1.0 - weight) / 2.0;
        // Spacers in columns 0 and 2 take equal halves of the remaining weight.
        Component glue = Box.createHorizontalGlue();
        gridBagLayout.setConstraints(glue, gbc);
        add(glue);

        gbc.gridx = 2;
        glue = Box.createHorizontalGlue();
        gridBagLayout.setConstraints(glue, gbc);
        add(glue);

        gbc.gridx = 1;
        gbc.weightx = weight;
        gridBagLayout.setConstraints(component, gbc);
        add(component);
    }
}
