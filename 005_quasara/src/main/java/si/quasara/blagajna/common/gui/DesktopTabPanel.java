/*
 * Mirrors the internal frames of a JSuperDesktopPane as tabs. Every JInternalFrame added to the
 * desktop gets a zero-size DummyPanel tab with a ButtonTabComponent, plus a title listener and an
 * activation listener. Paired maps link each frame and its panel both ways and keep the listener
 * instances, so removeFrame can undo exactly what addFrame set up. Selection stays in step both
 * ways: picking a tab selects its frame, and activating a frame selects its tab.
 */
package si.quasara.blagajna.common.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import org.apache.log4j.Logger;

import si.quasara.common.gui.ActionCommandLog;

public class DesktopTabPanel
    extends JPanel
{
    private static final Logger LOG = Logger.getLogger(DesktopTabPanel.class);

    private DesktopTabbedPane tabbedPane = new DesktopTabbedPane();
    /**
     * dummyPanelMap and frameMap are inverse views of one pairing and are always updated together
     * in addFrame and removeFrame.
     */
    private Map<JInternalFrame, JPanel> dummyPanelMap = new HashMap<JInternalFrame, JPanel>();
    private Map<JPanel, JInternalFrame> frameMap = new HashMap<JPanel, JInternalFrame>();
    /**
     * The listeners are kept per frame so removeFrame can detach the exact instances it attached.
     */
    private Map<JInternalFrame, PropertyChangeListener> titleListenerMap = new HashMap<JInternalFrame, PropertyChangeListener>();
    private Map<JInternalFrame, InternalFrameAdapter> frameListenerMap = new HashMap<JInternalFrame, InternalFrameAdapter>();
    private JSuperDesktopPane desktopPane;

    public DesktopTabPanel(JSuperDesktopPane desktopPane)
    {
        super(new BorderLayout());
        add(tabbedPane);
        this.desktopPane = desktopPane;

        tabbedPane.setFocusable(false);
        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        tabbedPane.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                int selectedIndex = tabbedPane.getSelectedIndex();
                // Every selection change is logged, e.g. "Main Tab:Sales (2)", or "Main Tab:NO TAB
                // (-1)" when nothing is selected.
                ActionCommandLog.add("Main Tab:" +
                                     (selectedIndex == -1 ? "NO TAB" : tabbedPane.getTitleAt(selectedIndex)) + " ("
                                     + selectedIndex + ")");
                Component selectedTab = tabbedPane.getSelectedComponent();
                // With no tab selected, the lookup is done with a null key and returns null, so no
                // frame is touched.
                JInternalFrame selectedFrame = frameMap.get(selectedTab);
                if (selectedFrame != null) {
                    // A vetoed selection is ignored, which leaves the selected tab and the
                    // selected frame out of step.
                    try {
                        selectedFrame.setSelected(true);
                    }
                    catch (PropertyVetoException e1) {
                        // Ignore
                    }
                }
            }
        });

        desktopPane.addContainerListener(new ContainerAdapter()
        {
            @Override
            public void componentAdded(ContainerEvent e)
            {
                // Only internal frames get tabs; other children of the desktop pane are ignored.
                if (e.getChild() instanceof JInternalFrame) {
                    JInternalFrame frame = (JInternalFrame)e.getChild();
                    addFrame(frame);
                }
            }

            @Override
            public void componentRemoved(ContainerEvent e)
            {
                if (e.getChild() instanceof JInternalFrame) {
                    JInternalFrame frame = (JInternalFrame)e.getChild();
                    removeFrame(frame);
                }
            }
        });
    }

    private void addFrame(JInternalFrame frame)
    {
        JPanel dummyPanel = new DummyPanel();
        dummyPanelMap.put(frame, dummyPanel);
        frameMap.put(dummyPanel, frame);
        tabbedPane.addTab(frame.getTitle(), dummyPanel);
        final ButtonTabComponent buttonTabComponent = new ButtonTabComponent(tabbedPane);
        // addTab appends, so the new tab is always at getTabCount() - 1.
        tabbedPane.setTabComponentAt(tabbedPane.getTabCount() - 1, buttonTabComponent);
        PropertyChangeListener titleListener = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                // The index is looked up again on each change rather than captured, since earlier
                // tabs may have been removed in the meantime.
                tabbedPane.setTitleAt(tabbedPane.indexOfTabComponent(buttonTabComponent), (String)evt.getNewValue());
            }
        };
        frame.addPropertyChangeListener("title", titleListener);
        titleListenerMap.put(frame, titleListener);

        InternalFrameAdapter frameListener = new InternalFrameAdapter()
        {
            @Override
            public void internalFrameActivated(InternalFrameEvent e)
            {
                // Selecting the tab fires the change listener, which calls setSelected(true) again
                // on the frame that is already active.
                tabbedPane.setSelectedComponent(dummyPanelMap.get(e.getInternalFrame()));
            }
        };
        frame.addInternalFrameListener(frameListener);
        frameListenerMap.put(frame, frameListener);
    }

    private void removeFrame(JInternalFrame frame)
    {
        // The map entries and listeners are cleared before the tab is removed; remove returns the
        // stored listener, so each listener is detached and dropped from its map in one step.
        JPanel dummyPanel = dummyPanelMap.get(frame);
        dummyPanelMap.remove(frame);
        frameMap.remove(dummyPanel);
        frame.removePropertyChangeListener("title", titleListenerMap.remove(frame));
        frame.removeInternalFrameListener(frameListenerMap.remove(frame));
        tabbedPane.remove(dummyPanel);
    }

    public JInternalFrame getFrame(int index)
    {
        // Indexes at or past the tab count yield null instead of failing.
        if (index < tabbedPane.getTabCount()) {
            // The cast assumes every tab component was created by addFrame as a DummyPanel.
            DummyPanel dummyPanel = (DummyPanel)tabbedPane.getComponentAt(index);
            return frameMap.get(dummyPanel);
        }
        else {
            return null;
        }
    }

    public List<JInternalFrame> getFrames()
    {
        List<JInternalFrame> list = new ArrayList<JInternalFrame>();
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            list.add(getFrame(i));
        }
        return list;
    }

    /**
     * Zero-size placeholder used as tab content, so the tab strip takes up no content area; the
     * real content stays in the internal frame.
     */
    private static class DummyPanel
        extends JPanel
    {
        @Override
        public Dimension getPreferredSize()
        {
            return new Dimension(0, 0);
        }

        @Override
        public Dimension getMaximumSize()
        {
            return getPreferredSize();
        }
    }

    public class DesktopTabbedPane
        extends JTabbedPane
    {
        /**
         * Keeps the tabbed pane always opaque, whatever value is passed.
         */
        @Override
        public void setOpaque(boolean isOpaque)
        {
            super.setOpaque(true);
        }

        /**
         * Closes the frame through the desktop pane without removing the tab; the tab is dropped
         * by removeFrame once the desktop reports the frame's removal.
         */
        public void closeTabAndFrame(int index)
        {
            JInternalFrame internalFrame = frameMap.get(getComponentAt(index));
            desktopPane.closeFrame(internalFrame, true);
        }

        @Override
        public void revalidate()
        {
            // Each custom tab component is re-validated first, so a ButtonTabComponent re-lays
            // itself out, for example after a title change.
            for (int i = 0; i < getTabCount(); i++) {
                Component tabComponent = getTabComponentAt(i);
                if (tabComponent != null) {
                    tabComponent.invalidate();
                    tabComponent.validate();
                }
            }
            super.revalidate();
        }
    }
}
