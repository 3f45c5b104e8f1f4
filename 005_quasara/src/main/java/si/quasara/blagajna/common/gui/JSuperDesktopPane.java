/*
 * Provides an MDI desktop pane that places internal frames in a scrolling area, keeps a
 * DesktopTabPanel in step with the frames it holds, and arranges frames by cascading or tiling
 * them. Adding a frame sizes it from saved settings and its minimum size, centres it and selects
 * it, then recomputes the desktop extent. The inner desktop manager enforces minimum frame sizes
 * and persists each frame's bounds through FrameSizeAndPositionSaver. It also grows the pane's
 * pinned size to cover all non-maximized frames, so the enclosing scroll pane shows scroll bars.
 * Closing asks each frame's content through ConditionallyCloseable, newest frame first, and Ctrl
 * plus a digit selects a frame by its tab index.
 */
package si.quasara.blagajna.common.gui;

import javax.swing.Painter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultDesktopManager;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import si.quasara.common.gui.ActionCommandLog;
import si.quasara.common.gui.DialogTracker;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.statemanagement.FrameSizeAndPositionSaver;

@SuppressWarnings("serial")
public class JSuperDesktopPane extends JDesktopPane implements ConditionallyCloseable {

    /**
     * Offset used for cascading frames
     */
    private static int FRAME_OFFSET = 25;
    /**
     * My desktop and desktop manager
     */
    private MDIDesktopManager manager = new MDIDesktopManager(this);

    /**
     * Backing value for isOpaque; it stays false until setOpaqueForced is called, so by default
     * the pane reports itself as non-opaque.
     */
    private boolean opaque;
    /**
     * Tab strip that tracks the frames; it is hidden while the pane has no children and shown
     * again by add.
     */
    private DesktopTabPanel desktopTabPanel;

    /**
     * Constructor, set the desktop manager of this Pane
     */
    public JSuperDesktopPane() {
        super();
        setDesktopManager(manager);
        desktopTabPanel = new DesktopTabPanel(this);
        desktopTabPanel.setVisible(false);

        // Binds Ctrl+1 through Ctrl+9 and then Ctrl+0 to tab indexes 0 to 9: for i = 0 the key is
        // "control 1", and for i = 9, (9 + 1) % 10 gives "control 0".
        for (int i = 0; i < 10; i++) {
            registerKeyboardAction(new CtrlNumberActionListener(i), KeyStroke.getKeyStroke("control " + (i + 1) % 10), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }
    }

    @Override
    public void updateUI() {
        // Under Nimbus, installs a per-component override whose background painter draws nothing,
        // so no Nimbus desktop background is painted; the override must be in place before
        // super.updateUI applies the look and feel.
        if (MgWidgetUtils.isNimbus()) {
            UIDefaults map = new UIDefaults();
            Painter<JComponent> painter = new Painter<JComponent>() {
                @Override
                public void paint(Graphics2D g, JComponent object, int width, int height) {

                }
            };
            map.put("DesktopPane[Enabled].backgroundPainter", painter);
            putClientProperty("Nimbus.Overrides", map);

        }
        super.updateUI();
    }

    @Override
    public boolean isOpaque() {
        // Ignores any value given to setOpaque and reports only the flag set through
        // setOpaqueForced.
        return opaque;
    }

    public void setOpaqueForced(boolean opaque) {
        this.opaque = opaque;
    }

    /**
     * Adds the component; internal frames are also sized, centred and selected.
     */
    @Override
    public Component add(Component comp) {
        // Shows the tab panel on the first add and validates its parent so the layout makes room
        // for it.
        if (!desktopTabPanel.isVisible()) {
            desktopTabPanel.setVisible(true);
            desktopTabPanel.getParent().validate();
        }
        Component returnValue = super.add(comp);

        if (comp instanceof JInternalFrame) {

            JInternalFrame frame = ((JInternalFrame) comp);

            frame.addInternalFrameListener(MyInternalFrameAdapter.INSTANCE);

            // A content pane whose minimum size equals its maximum size is fixed, so resizing and
            // maximizing are turned off.
            if (frame.getContentPane().getMinimumSize().equals(frame.getContentPane().getMaximumSize())) {
                frame.setResizable(false);
                frame.setMaximizable(false);
            }
            frame.setIconifiable(false);
            // Packing gives the preferred size first; saved settings may then replace it, and the
            // result is only ever enlarged to the minimum frame size below.
            frame.pack();

            FrameSizeAndPositionSaver.INSTANCE.loadSettings(frame);

            Dimension minimumSize = MgWidgetUtils.getMinimumFrameSize(frame);

            frame.setSize(
                    Math.max(minimumSize.width, frame.getWidth()),
                    Math.max(minimumSize.height, frame.getHeight()));

            // Centres the frame and clamps it at the origin: on an 800-pixel-wide pane a 500-pixel
            // frame goes to x = 150, while a 900-pixel frame would give -50 and is placed at 0.
            Point location = new Point(Math.max(0, (getWidth() - frame.getWidth()) / 2),
                    Math.max(0, (getHeight() - frame.getHeight()) / 2));
            frame.setLocation(location.x, location.y);

            moveToFront(frame);
            frame.setVisible(true);

            // If selection is vetoed, the frame is sent behind the others instead of staying on
            // top.
            try {
                frame.setSelected(true);
            } catch (PropertyVetoException e) {
                frame.toBack();
            }

            checkDesktopSize();
        }
        return returnValue;
    }

    public boolean canClose() {
        // Asks frames newest first and stops at the first refusal, so older frames are not
        // consulted after that.
        for (JInternalFrame internalFrame : getAllFramesReversed()) {
            if (!JSuperDesktopPane.canClose(internalFrame)) {
                return false;
            }
        }
        return true;
    }

    private List<JInternalFrame> getAllFramesReversed() {
        List<JInternalFrame> frames = getAllFramesByOrderOfCreation();
        Collections.reverse(frames);
        return frames;
    }

    /**
     * Looks through a scroll pane to its view, so a ConditionallyCloseable wrapped in a
     * JScrollPane is still asked; any other content allows closing.
     */
    private static boolean canClose(JInternalFrame internalFrame) {
        Component contentPane = internalFrame.getContentPane();
        if (contentPane instanceof JScrollPane) {
            contentPane = ((JScrollPane) contentPane).getViewport().getView();
        }
        if (contentPane instanceof ConditionallyCloseable) {
            ConditionallyCloseable conditionallyCloseable = (ConditionallyCloseable) contentPane;
            return conditionallyCloseable.canClose();
        }
        return true;
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        // Every bounds or size change recomputes the desktop extent so that the scroll area
        // matches the new viewport.
        super.setBounds(x, y, w, h);
        checkDesktopSize();
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        checkDesktopSize();
    }

    @Override
    public void remove(Component c) {
        super.remove(c);
        // The tab panel is hidden once no child components remain; this count covers all children,
        // not only internal frames.
        if (getComponentCount() == 0) {
            desktopTabPanel.setVisible(false);
        }
        checkDesktopSize();
    }


    /**
     * Cascade all internal frames
     */
    public void cascadeFrames() {
        int x = 0;
        int y = 0;
        JInternalFrame allFrames[] = getAllFrames();

        // Resets the desktop's pinned size before frames are placed from the pane's bounds.
        manager.setNormalSize();
        // With three frames on an 805 by 605 pane, each frame becomes 725 by 525; the loop runs
        // from the last array entry, which lands at (0, 0), down to index 0, which ends at (50,
        // 50).
        int frameHeight = (getBounds().height - 5) - allFrames.length * FRAME_OFFSET;
        int frameWidth = (getBounds().width - 5) - allFrames.length * FRAME_OFFSET;
        for (int i = allFrames.length - 1; i >= 0; i--) {

            try {
                // Maximized frames are restored first so that the new size and location take
                // effect; a veto is ignored and the frame is still resized.
                allFrames[i].setMaximum(false);
            } catch (PropertyVetoException ignore) {
            }

            allFrames[i].setSize(frameWidth, frameHeight);
            allFrames[i].setLocation(x, y);
            x = x + FRAME_OFFSET;
            y = y + FRAME_OFFSET;
        }
    }

    /**
     * Tile all internal frames vertically
     */
    public void tileFramesVertically() {
        Component allFrames[] = getAllFrames();
        if (allFrames.length == 0) {
            return;
        }

        manager.setNormalSize();
        // Integer division leaves any remainder at the bottom: three frames on a 100-pixel-high
        // pane get 33 pixels each and end at y = 99.
        int frameHeight = getBounds().height / allFrames.length;
        int y = 0;
        for (Component allFrame : allFrames) {
            allFrame.setSize(getBounds().width, frameHeight);
            allFrame.setLocation(0, y);
            y = y + frameHeight;
        }
    }

    /**
     * Tile all internal frames
     */
    public void tileFrames() {
        Component allFrames[] = getAllFrames();
        if (allFrames.length == 0) {
            return;
        }

        manager.setNormalSize();
        // The column count is the rounded-up square root, and the rows are just enough to hold all
        // frames: five frames give 3 columns and 2 rows, filled left to right and wrapping after
        // the third.
        int sqrt = (int) Math.ceil(Math.sqrt(allFrames.length));

        int rows = (int) Math.ceil((double) allFrames.length / sqrt);

        int frameWidth = getBounds().width / sqrt;
        int frameHeight = getBounds().height / rows;
        int x = 0;
        int y = 0;

        for (Component frame : allFrames) {
            frame.setSize(frameWidth, frameHeight);
            frame.setLocation(x * frameWidth, y * frameHeight);
            if (x < sqrt - 1) {
                x++;
            } else {
                x = 0;
                y++;
            }
        }
    }

    /**
     * Pins the minimum, maximum and preferred size together so that the surrounding layout uses
     * exactly this size.
     */
    public void setAllSize(Dimension d) {
        setMinimumSize(d);
        setMaximumSize(d);
        setPreferredSize(d);
    }

    public void setAllSize(int x, int y) {
        setAllSize(new Dimension(x, y));
    }

    private void checkDesktopSize() {
        // Skipped until the pane is inside a container and visible.
        if (getParent() != null && isVisible()) {
            manager.resizeDesktop();
        }
    }


    /**
     * Desktop manager used for the Desktop Pane
     */
    class MDIDesktopManager extends DefaultDesktopManager {

        /**
         * The pane this manager serves; the methods also reach the enclosing pane directly through
         * JSuperDesktopPane.this, getSize and getViewPortSize.
         */
        private JSuperDesktopPane desktop;

        /**
         * Constructor to set the desktop
         */
        public MDIDesktopManager(JSuperDesktopPane desktop) {
            this.desktop = desktop;
        }

        /**
         * Maximize
         */
        public void maximizeFrame(JInternalFrame f) {
            // An iconified frame is only de-iconified; otherwise its current bounds are kept as
            // its normal bounds and it is sized to the viewport at the origin rather than to its
            // parent's bounds, so it fills the visible area even when the desktop is larger.
            if (f.isIcon()) {
                try {
                    f.setIcon(false);
                } catch (PropertyVetoException ignore) {

                }
            } else {
                f.setNormalBounds(f.getBounds());
                Dimension viewPortSize = getViewPortSize();
                Rectangle r = f.getParent().getBounds();
                setBoundsForFrame(f, 0, 0, viewPortSize.width, viewPortSize.height);
            }
            try {
                f.setSelected(true);
            } catch (PropertyVetoException ignore) {
            }
            FrameSizeAndPositionSaver.INSTANCE.saveSettings(f);

        }

        /**
         * After a frame is restored from maximized, the desktop extent is recomputed, since the
         * frame may now reach beyond the visible area.
         */
        protected void setPreviousBounds(JInternalFrame f, Rectangle r) {
            super.setPreviousBounds(f, r);
            resizeDesktop();
        }

        @Override
        public void setBoundsForFrame(JComponent f, int newX, int newY, int newWidth, int newHeight) {
            // Here getSize resolves to the enclosing pane, so the minimum frame size is limited by
            // the desktop size through MgWidgetUtils.min before it is applied as a lower bound on
            // the requested width and height.
            Dimension minimumSize = MgWidgetUtils.getMinimumFrameSize((JInternalFrame) f);
            minimumSize = MgWidgetUtils.min(minimumSize, getSize());

            super.setBoundsForFrame(f, newX, newY,
                    Math.max(minimumSize.width, newWidth),
                    Math.max(minimumSize.height, newHeight));
            // Every bounds change is persisted, including those from resizeDesktop and
            // maximizeFrame.
            FrameSizeAndPositionSaver.INSTANCE.saveSettings((JInternalFrame) f);
        }

        /**
         * Once a resize finishes, the desktop extent is recalculated and the final bounds are
         * saved.
         */
        public void endResizingFrame(JComponent f) {
            super.endResizingFrame(f);
            resizeDesktop();
            FrameSizeAndPositionSaver.INSTANCE.saveSettings((JInternalFrame) f);
        }

        /**
         * A finished drag can move a frame past the visible edge, so the scroll area is recomputed
         * and the new position saved.
         */
        public void endDraggingFrame(JComponent f) {
            super.endDraggingFrame(f);
            resizeDesktop();
            FrameSizeAndPositionSaver.INSTANCE.saveSettings((JInternalFrame) f);
        }

        /**
         * Resets the desktop size and lets the enclosing scroll pane lay it out again.
         */
        public void setNormalSize() {
            // Does nothing without an enclosing scroll pane; otherwise it pins the desktop to 0 by
            // 0 and validates the scroll pane, dropping any extent left from earlier frame
            // positions before the arrange methods read the bounds.
            JScrollPane scrollPane = MgWidgetUtils.getScrollPane(JSuperDesktopPane.this);
            int x = 0;
            int y = 0;
            Insets scrollInsets = getScrollPaneInsets();

            if (scrollPane != null) {
                Dimension d = scrollPane.getVisibleRect().getSize();
                if (scrollPane.getBorder() != null) {
                    d.setSize(d.getWidth() - scrollInsets.left - scrollInsets.right,
                            d.getHeight() - scrollInsets.top - scrollInsets.bottom);
                }

                d.setSize(d.getWidth() - getScrollBarSize(), d.getHeight() - getScrollBarSize());

                desktop.setAllSize(x, y);
                scrollPane.invalidate();
                scrollPane.validate();
            }
        }

        private Insets getScrollPaneInsets() {
            JScrollPane scrollPane = MgWidgetUtils.getScrollPane(JSuperDesktopPane.this);
            if (scrollPane == null) {
                // Without a scroll pane, no border is subtracted.
                return new Insets(0, 0, 0, 0);
            }
            return scrollPane.getBorder().getBorderInsets(scrollPane);
        }

        /**
         * Calculates the width and height of the desktop and sets the scroll bars,
         * respectively.
         */
        protected void resizeDesktop() {
            // Re-applies each frame's own bounds so that the minimum-size rule holds and settings
            // are saved before the extent is measured.
            for (JInternalFrame frame : desktop.getAllFrames()) {
                setBoundsForFrame(frame, frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight());
            }
            JScrollPane scrollPane = MgWidgetUtils.getScrollPane(JSuperDesktopPane.this);
            if (scrollPane != null) {
                int x = 0;
                int y = 0;
                JInternalFrame allFrames[] = desktop.getAllFrames();
                // Takes the furthest right and bottom edges over non-maximized frames; maximized
                // frames are sized to the viewport and are not counted.
                for (JInternalFrame allFrame : allFrames) {
                    if (!allFrame.isMaximum()) {
                        if (allFrame.getX() + allFrame.getWidth() > x) {
                            x = allFrame.getX() + allFrame.getWidth();
                        }
                        if (allFrame.getY() + allFrame.getHeight() > y) {
                            y = allFrame.getY() + allFrame.getHeight();
                        }
                    }
                }
                Dimension d = scrollPane.getVisibleRect().getSize();
                Insets scrollInsets = getScrollPaneInsets();
                d.setSize(d.getWidth() - scrollInsets.left - scrollInsets.right,
                        d.getHeight() - scrollInsets.top - scrollInsets.bottom);

                // When frames fit inside the visible area less the border, the desktop takes that
                // area minus the scroll bar thickness, so no scroll bar is needed in that
                // direction; a visible 800 by 600 with a 1-pixel border gives 798 by 598, and
                // frames reaching 700 by 900 with 15-pixel bars give a desktop of 783 by 900, so
                // only vertical scrolling appears.
                if (x <= d.getWidth()) {
                    x = (int) d.getWidth() - getScrollBarSize();
                }
                if (y <= d.getHeight()) {
                    y = (int) d.getHeight() - getScrollBarSize();
                }
                desktop.setAllSize(x, y);
                scrollPane.invalidate();
                scrollPane.revalidate();
                scrollPane.repaint();
            }
        }

        public int getScrollBarSize() {
            JScrollPane scrollPane = MgWidgetUtils.getScrollPane(JSuperDesktopPane.this);
            // The current height of the horizontal scroll bar serves as the thickness for both
            // directions.
            return scrollPane.getHorizontalScrollBar().getHeight();
        }

        @Override
        public void activateFrame(JInternalFrame f) {
            // Null activation requests are dropped rather than passed to DefaultDesktopManager.
            if (f != null) {
                super.activateFrame(f);
            }
        }
    }

    public DesktopTabPanel getDesktopTabPanel() {
        return desktopTabPanel;
    }

    public Dimension getViewPortSize() {
        JScrollPane scrollPane = MgWidgetUtils.getScrollPane(this);
        // Without an enclosing scroll pane, the pane's own size serves as the visible area.
        if (scrollPane == null) {
            return getSize();
        }
        return scrollPane.getViewport().getSize();
    }

    public void closeAll() {
        // Disposes every frame, newest first, without asking canClose.
        for (JInternalFrame frame : getAllFramesReversed()) {
            frame.dispose();
        }
    }

    public boolean closeFrame(JInternalFrame internalFrame, boolean checkCanClose) {
        // The DialogTracker call runs before the canClose check and regardless of it; passing
        // false for checkCanClose disposes even content that would refuse.
        DialogTracker.abortIfFrameOwnsOtherFrames(internalFrame);
        if (checkCanClose && !canClose(internalFrame)) {
            return false;
        }
        internalFrame.dispose();
        return true;
    }

    public List<JInternalFrame> getAllFramesByOrderOfCreation() {
        // Creation order comes from the tab panel, not from the stacking order that getAllFrames
        // uses.
        return desktopTabPanel.getFrames();
    }

    private static class MyInternalFrameAdapter extends InternalFrameAdapter {
        /**
         * Holds no state, so one shared instance is attached to every frame that add receives.
         */
        public static final MyInternalFrameAdapter INSTANCE = new MyInternalFrameAdapter();

        @Override
        public void internalFrameClosing(InternalFrameEvent e) {
            ActionCommandLog.add("Internal frame closing: " + e.getInternalFrame().getTitle());
            DialogTracker.abortIfFrameOwnsOtherFrames(e.getInternalFrame());
            JInternalFrame internalFrame = e.getInternalFrame();
            // The frame is disposed only when its content agrees; the listener is detached from
            // the frame before disposal.
            if (canClose(internalFrame)) {
                internalFrame.removeInternalFrameListener(this);
                internalFrame.dispose();
            }
        }
    }

    private class CtrlNumberActionListener implements ActionListener {
        private int index;

        public CtrlNumberActionListener(int index) {
            this.index = index;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // The index is the frame's position in the tab panel; a missing frame or a vetoed
                // selection leaves the current selection unchanged.
                JInternalFrame frame = getDesktopTabPanel().getFrame(index);
                if (frame != null) {
                    frame.setSelected(true);
                }
            } catch (PropertyVetoException ex) {
            }
        }
    }
}
