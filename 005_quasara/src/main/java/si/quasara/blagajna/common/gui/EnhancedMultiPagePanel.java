/*
 * Shows one page at a time from a MultiPagePanelModel, with optional previous and next buttons
 * below the page. Every page change goes through setSelectedPageIndex, which swaps the displayed
 * component, moves focus into it and, when the buttons exist, enables each one only if a page lies
 * in its direction. When no model is given, an internal one-page model with a blank panel is used,
 * so the panel always has a model to ask.
 */
package si.quasara.blagajna.common.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.common.gui.MultiPagePanelModel;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public class EnhancedMultiPagePanel extends JPanel {
        
        /**
         * Both buttons are created only when prevNextPanelVisible is true and otherwise stay null,
         * which is why setSelectedPageIndex checks them before changing their state.
         */
        private MgButton prevPageButton, nextPageButton;
        
        private MultiPagePanelModel model;
        
        /**
         * This is index of page that is currently selected.
         */
        private int selectedPageIndex;
        
        /**
         * This is component that represents page that is currently displayed.
         */
        private JComponent selectedPage;
        
        public EnhancedMultiPagePanel(MultiPagePanelModel model) {
                this(model, true);
        }
        
        public EnhancedMultiPagePanel(boolean prevNextPanelVisible) {
                this(null, prevNextPanelVisible);
        }
        
        public EnhancedMultiPagePanel(MultiPagePanelModel model, boolean prevNextPanelVisible) {
                // The vertical gap of 10 separates the page in the center from the button row in
                // the south.
                super(new BorderLayout(0, 10));
                
                // The replacement model reports a count of one, so with it both buttons start
                // disabled.
                if (model == null) { model = new EmptyPageModel(); }
                
                if (prevNextPanelVisible) {
                        prevPageButton = new MgButton();
                        prevPageButton.setText("Prev page");
                        nextPageButton = new MgButton();
                        nextPageButton.setText("Next page");
                        
                        prevPageButton.addActionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                        prevPage();
                                }
                        });

                        nextPageButton.addActionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                        nextPage();
                                }
                        });
                        
                        JPanel prevNextPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
                        prevNextPanel.add(prevPageButton);
                        prevNextPanel.add(nextPageButton);
                        
                        add(new RightAlignedPanel(prevNextPanel), BorderLayout.SOUTH);
                }
                
                // After the buttons exist, so that the first page sets their enabled state.
                setModel(model);
        }
        
        /**
         * Replacing the model always goes back to the first page and recomputes the button states
         * against the new page count.
         */
        public void setModel(MultiPagePanelModel model) {
                this.model = model;
                setSelectedPageIndex(0);
        }

        /**
         * The buttons call these, and each button is disabled at its end of the range, so clicks
         * keep the index within 0 to getCount() - 1.
         */
        public void nextPage() { setSelectedPageIndex(selectedPageIndex + 1); }
        public void prevPage() { setSelectedPageIndex(selectedPageIndex - 1); }

        public JComponent getCurrentPage() {
                return selectedPage;
        }
        
        public void setSelectedPageIndex(int selectedPageIndex) {
                // The previous page must be removed first, otherwise pages would pile up in the
                // layout; revalidate and repaint then lay out and draw the new page.
                if (selectedPage != null) {
                        remove(selectedPage);
                }
                
                this.selectedPageIndex = selectedPageIndex;

                JComponent page = model.getPage(selectedPageIndex);
                // A null page from the model is shown as a blank panel, so a component is always
                // displayed and the next call always has one to remove.
                selectedPage = page == null? new JPanel() : page;
                // With no constraint, BorderLayout puts the page in the center, leaving the south
                // for the buttons.
                add(selectedPage);
                revalidate();
                repaint();
                
                MgWidgetUtils.focusFirstComponent(selectedPage);

                if (prevPageButton != null && nextPageButton != null) {
                        prevPageButton.setEnabled(selectedPageIndex > 0);
                        // Example with getCount() 3: at index 0 previous is disabled and next
                        // enabled; at index 2 previous is enabled and next disabled.
                        nextPageButton.setEnabled(selectedPageIndex < model.getCount() - 1);
                }
        }
        
        /**
         * One-page model that returns the same blank panel for any index.
         */
        private static class EmptyPageModel
                        implements MultiPagePanelModel {
                private JPanel emptyPage = new JPanel();
                
                public int getCount() {
                        return 1;
                }

                public JComponent getPage(int index) {
                        return emptyPage;
                }
                
        }

}
