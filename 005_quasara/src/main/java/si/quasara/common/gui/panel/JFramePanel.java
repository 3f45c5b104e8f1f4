/*
 * Panel that holds a single child in the centre of a BorderLayout: add(Component) replaces
 * whatever was there, and every other add overload throws, so the child count stays at most one.
 */
package si.quasara.common.gui.panel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * A panel which can only have one component attached.
 */
public class JFramePanel extends JPanel {

    public JFramePanel() {
        super(new BorderLayout());
    }

    public void setContent(Component component) {
        add(component);
    }

    @Override
    public Component add(Component comp) {
        // Clearing first is what keeps only the newest component; revalidate and repaint then lay
        // out and show it.
        removeAll();
        Component component = super.add(comp);
        revalidate();
        repaint();
        return component;
    }

    @Override
    public void add(Component comp, Object constraints) {
        // Constraints cannot be honoured here, so this overload is rejected.
        throw new UnsupportedOperationException("only add(Component) is supported by JFramePanel!");
    }

    @Override
    public void add(Component comp, Object constraints, int index) {
        throw new UnsupportedOperationException("only add(Component) is supported by JFramePanel!");
    }

    @Override
    public Component add(Component comp, int index) {
        throw new UnsupportedOperationException("only add(Component) is supported by JFramePanel!");
    }

    @Override
    public Component add(String name, Component comp) {
        throw new UnsupportedOperationException("only add(Component) is supported by JFramePanel!");
    }
}
