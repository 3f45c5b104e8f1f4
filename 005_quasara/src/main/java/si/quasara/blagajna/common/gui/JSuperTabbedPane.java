/*
 * Extends a tabbed pane so that a tab can start as a placeholder holding a ComponentFactory and
 * get its real content built the first time it is selected. setSelectedIndex makes the swap: it
 * calls the factory, records the new component against that factory in a map, and puts the
 * component in place, so later lookups by factory find the tab in either state. Every inserted tab
 * also gets an empty titled border and a header label that reads the title and enabled state from
 * the pane each time. While shown, the pane installs a focus policy on its focus cycle root that
 * sends default focus into the selected tab's content.
 */
package si.quasara.blagajna.common.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SwingConstants;

import si.quasara.common.gui.ActionCommandLog;
import si.quasara.common.gui.BusyCursorUtils;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Tabbed pane whose tabs can be created lazily on first selection.
 */
public class JSuperTabbedPane extends JTabbedPane {
    /**
     * Links each built tab content to the factory that made it. Entries are added on lazy creation
     * and dropped when removeLazyTab removes that tab.
     */
    private Map<Component, ComponentFactory> componentToFactoryMap
        = new HashMap<Component, ComponentFactory>();

    public JSuperTabbedPane() {

        // Ancestor-level bindings let ctrl TAB and ctrl shift TAB switch tabs while focus is
        // inside a tab's content, not only on the tab strip.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke("ctrl pressed TAB"),
            "navigateNext");
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke("ctrl shift pressed TAB"),
            "navigatePrevious");

        // Keeps the tabs in one scrollable row instead of wrapping them into several rows.
        setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Replaces the focus policy of the enclosing focus cycle root, so the inner policy class
        // below decides default focus.
        getFocusCycleRootAncestor().setFocusTraversalPolicy(new MyFocusTraversalPolicy());
    }

    @Override
    public void removeNotify() {
        // Cleared before detaching, while the ancestor is still reachable; null lets the root fall
        // back to the default policy.
        getFocusCycleRootAncestor().setFocusTraversalPolicy(null);
        super.removeNotify();
    }

    public void addLazyTab(String title, ComponentFactory componentFactory) {
        // The placeholder goes through addTab and therefore through insertTab below, so it gets
        // the border and header label like any other tab.
        super.addTab(title, new EmptyTab(componentFactory));
    }

    public void insertLazyTab(String title, ComponentFactory componentFactory, int index) {
        insertLazyTab(title, null, componentFactory, null, index);
    }

    public void insertLazyTab(String title, Icon icon, ComponentFactory componentFactory, String tip, int index) {
        super.insertTab(title, icon, new EmptyTab(componentFactory), tip, index);
    }

    @Override
    public void addTab(String title, Component component) {
        // JTabbedPane's addTab delegates to insertTab at the end, so tabs added this way also get
        // the border and header label.
        super.addTab(title, component);
    }

    @Override
    public void insertTab(String title, Icon icon, Component component, String tip, int index) {
        // The border is set before insertion, so the content shows with it from the start.
        installTabBorder(component);
        super.insertTab(title, icon, component, tip, index);
        // The header label looks up its own index on every call, so setTitleAt and setEnabledAt
        // show without updating the label. Once the label is no longer a tab header, it reports no
        // text and disabled.
        setTabComponentAt(index, new MgLabel(title, icon, SwingConstants.LEFT) {
            @Override
            public String getText() {
                final int i = JSuperTabbedPane.this.indexOfTabComponent(this);
                return i == -1 ? null : JSuperTabbedPane.this.getTitleAt(i);
            }

            @Override
            public boolean isEnabled() {
                final int i = JSuperTabbedPane.this.indexOfTabComponent(this);
                return i != -1 && JSuperTabbedPane.this.isEnabledAt(i);
            }
        });
    }

    /**
     * Puts an empty titled border around the tab content.
     *
     * @param component a component to set border
     */
    private void installTabBorder(Component component) {
        // Content that is not a JComponent keeps its own look, since only JComponent carries a
        // border.
        if (component instanceof JComponent) {
            ((JComponent) component).setBorder(BorderFactory.createTitledBorder(""));
        }
    }

    @Override
    public void setComponentAt(int index, Component component) {
        // The border is applied again because the new component, such as freshly built lazy
        // content, has not passed through insertTab.
        super.setComponentAt(index, component);
        installTabBorder(component);
    }

    @Override
    public void setEnabledAt(int index, boolean enabled) {
        super.setEnabledAt(index, enabled);
        // Disabling the selected tab moves the selection to tab 0, which builds that tab if it is
        // still a placeholder. If tab 0 is itself the tab being disabled, setSelectedIndex(0)
        // returns at once because tab 0 is already selected.
        if (!enabled && index == getSelectedIndex())
            setSelectedIndex(0);
    }

    /**
     * Removes the first tab tied to the factory, whether it is still a placeholder or already
     * built, and reports whether one was found. The map entry is dropped so the removed content is
     * no longer held.
     */
    public boolean removeLazyTab(ComponentFactory componentFactory) {
        for (int i = 0; i < getTabCount(); i++) {
            final Component component = getComponentAt(i);
            if (component instanceof EmptyTab) {
                final EmptyTab emptyTab = (EmptyTab) component;
                if (emptyTab.getComponentFactory().equals(componentFactory)) {
                    removeTabAt(i);
                    return true;
                }
            } else if (componentFactory.equals(componentToFactoryMap.get(component))) {
                componentToFactoryMap.remove(component);
                removeTabAt(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public void setSelectedIndex(int index) {
        // Reselecting the current tab does nothing: no factory call and no log entry.
        if (getSelectedIndex() == index)
            return;
        final Component newlySelectedTab = getComponentAt(index);
        if (newlySelectedTab instanceof EmptyTab) {
            final EmptyTab emptyTab = (EmptyTab) newlySelectedTab;
            // The busy cursor covers the factory call, and the finally block clears it even if
            // creation throws.
            BusyCursorUtils.setBusy(this, true);
            try {
                final ComponentFactory componentFactory = emptyTab.getComponentFactory();
                final Component createdComponent = componentFactory.createComponent();
                // Checked only when assertions are enabled.
                assert createdComponent != null
                    : "componentFactory.createComponent() returned null (" + componentFactory + ")";
                // Mapped before the swap, so the built tab can still be found by its factory once
                // it is no longer a placeholder.
                componentToFactoryMap.put(createdComponent, componentFactory);
                setComponentAt(index, createdComponent);
            } finally {
                BusyCursorUtils.setBusy(this, false);
            }
        }
        // Logged before the selection changes, with the tab's title and index.
        ActionCommandLog.add("Tab:" + getTitleAt(index) + " (" + index + ")");
        super.setSelectedIndex(index);
    }

    /**
     * Returns the factory only while the tab is a placeholder; a built tab gives null even though
     * the map still holds its factory.
     */
    public ComponentFactory getComponentFactoryAt(int tabIndex) {
        final Component tab = getComponentAt(tabIndex);
        if (tab instanceof EmptyTab) {
            final EmptyTab emptyTab = (EmptyTab) tab;
            return emptyTab.getComponentFactory();
        }
        return null;
    }

    /**
     * Searches placeholders and built tabs alike and returns the first matching index, or -1 if
     * none matches.
     */
    public int indexOfComponentFactory(ComponentFactory componentFactory) {
        for (int i = 0; i < getTabCount(); i++) {
            final Component tab = getComponentAt(i);
            if (tab instanceof EmptyTab) {
                final EmptyTab emptyTab = (EmptyTab) tab;
                if (componentFactory.equals(emptyTab.getComponentFactory())) {
                    return i;
                }
            } else if (componentFactory.equals(componentToFactoryMap.get(tab))) {
                return i;
            }
        }
        return -1;
    }

    public void setSelectedComponentFactory(ComponentFactory componentFactory) {
        // The factory is called here and its result is not kept; if the tab is still a
        // placeholder, setSelectedIndex below calls the factory again to build the content.
        componentFactory.createComponent();
        setSelectedIndex(indexOfComponentFactory(componentFactory));
    }

    /**
     * Placeholder content: an empty label that only carries the factory until selection replaces
     * it.
     */
    private static class EmptyTab extends JLabel {
        private ComponentFactory componentFactory;

        private EmptyTab(ComponentFactory componentFactory) {
            this.componentFactory = componentFactory;
        }

        public ComponentFactory getComponentFactory() {
            return componentFactory;
        }
    }

    private class MyFocusTraversalPolicy extends LayoutFocusTraversalPolicy {
        @Override
        public Component getDefaultComponent(Container aContainer) {
            // Looks inside the selected tab only when the stock policy would focus the pane
            // itself; otherwise the stock choice stands. A selected component that is not a
            // Container leaves focus on the pane.
            final Component defaultComponent = super.getDefaultComponent(aContainer);
            if (defaultComponent == JSuperTabbedPane.this) {
                final Component selectedComponent = JSuperTabbedPane.this.getSelectedComponent();
                if (selectedComponent instanceof Container) {
                    return super.getDefaultComponent((Container) selectedComponent);
                }
            }
            return defaultComponent;
        }
    }
}
