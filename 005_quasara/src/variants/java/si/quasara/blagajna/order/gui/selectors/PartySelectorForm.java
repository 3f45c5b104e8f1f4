/*
 * Panel with up to two lazily built tabs, one listing organizations and one listing persons, from
 * which the user picks a party. Each tab's form is made on demand by a ComponentFactory, wrapped
 * with an OK button, and given the current filter and validator. setFilter and setValidator store
 * their values so forms built later still get them, and they also update forms already built.
 * Table actions, OK clicks, adds and organization updates are announced as ActionEvents with the
 * command PartySelected to listeners registered on this panel. Callers then read the chosen party
 * from the selected tab, optionally reloaded in a Hibernate session.
 */
package si.quasara.blagajna.order.gui.selectors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ComponentFactory;
import si.quasara.blagajna.common.gui.EditFormDecorator;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSuperTabbedPane;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.party.gui.AbstractPartyForm;
import si.quasara.blagajna.party.gui.OrganizationsForm;
import si.quasara.blagajna.party.gui.PartiesForm;
import si.quasara.blagajna.party.gui.PersonsForm;
import si.quasara.common.gui.Validator;
import si.quasara.common.gui.mgwidget.BigPosForm;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;

public class PartySelectorForm extends JPanel implements BigPosForm {

    public enum Mode {
        PERSONS,
        ORGANIZATIONS
    }

    private JSuperTabbedPane tabbedPane;
    private OrganizationsForm organizationsForm;
    private PersonsForm personsForm;
    private boolean showPersonsTab;
    private boolean showOrganizationsTab;
    private PartyFilter filter;
    private Validator<Party> validator;
    /**
     * Passed to each tab form's constructor when that tab is built.
     */
    private final boolean createFilterForm;

    public PartySelectorForm() {
        this(true, true, PartyFilter.ALL_PARTIES);
    }

    public PartySelectorForm(boolean showPersonsTab, boolean showOrganizationsTab, PartyFilter filter) {
        this(showPersonsTab, showOrganizationsTab, filter, Mode.ORGANIZATIONS, true);
    }

    public PartySelectorForm(boolean showPersonsTab, boolean showOrganizationsTab, PartyFilter filter,
                             Mode initialMode, boolean createFilterForm) {
        super(new BorderLayout());
        // With both flags false the tabbed pane would stay empty, so that case is rejected.
        if (!showOrganizationsTab && !showPersonsTab)
            throw new IllegalArgumentException("At least one tab should be shown in PartySelectorForm!");

        this.showPersonsTab = showPersonsTab;
        this.showOrganizationsTab = showOrganizationsTab;
        this.createFilterForm = createFilterForm;

        // At this point no form exists yet, so setFilter only stores the filter for the tab
        // factories to read later.
        setFilter(filter);
        tabbedPane = new JSuperTabbedPane();
        add(tabbedPane);

        // With initial mode PERSONS and a persons tab, persons is added first and organizations is
        // then inserted at index 0. Otherwise organizations is appended before persons. Either
        // way, when both tabs are shown, organizations is at index 0 and persons at index 1.
        if (initialMode == Mode.PERSONS && showPersonsTab) {
            addPersonsTab();
        }

        if (showOrganizationsTab) {
            String title = I18n.i18n("PartySelectorForm.OrganizationsTitle", "Organizations");
            if (initialMode == Mode.PERSONS && showPersonsTab) {
                tabbedPane.insertLazyTab(title, new OrganizationsTabComponentFactory(), 0);
            } else {
                tabbedPane.addLazyTab(title, new OrganizationsTabComponentFactory());
            }
        }

        if (initialMode != Mode.PERSONS && showPersonsTab) {
            addPersonsTab();
        }
    }

    private void addPersonsTab() {
        // Persons tab is created lazily too.
        tabbedPane.addLazyTab(I18n.i18n("PartySelectorForm.PeronsTitle", "Persons"), new ComponentFactory() {
            @Override
            public Component createComponent() {
                // Runs only when the tab's component is created, so the filter, validator and
                // createFilterForm used are the values the fields hold at that moment. The
                // subclass announces a newly added person as a selection.
                personsForm = new PersonsForm(null, true, createFilterForm) {
                    @Override
                    protected void performAdd(Person editData) {
                        super.performAdd(editData);
                        fireActionPerformed("PartySelected");
                    }
                };
                personsForm.setFilter(filter);
                personsForm.setValidator(validator);
                personsForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
                // The returned component is personsForm itself, which lets getSelectedParty
                // recognise the tab by instanceof.
                JTableAndEditFormSelector tableAndEditFormSelector = new JTableAndEditFormSelector(personsForm);
                return tableAndEditFormSelector.getTableAndEditForm();
            }
        });

    }

    public void setFilter(PartyFilter filter) {
        // Forms not built yet pick the stored filter up in their factory; built ones are updated
        // now.
        this.filter = filter;
        if (personsForm != null)
            personsForm.setFilter(filter);
        if (organizationsForm != null)
            organizationsForm.setFilter(filter);
    }

    public void setValidator(Validator<Party> validator) {
        this.validator = validator;
        if (personsForm != null)
            personsForm.setValidator(validator);
        if (organizationsForm != null)
            organizationsForm.setValidator(validator);
    }

    public void addNotify() {
        super.addNotify();

        // From the user point of view organizations tab is the default unless it is not shown
        // or we are only interested in users.
        boolean organizationsTabIsDefault = filter != PartyFilter.USERS_ONLY;

        // When the preferred tab is hidden, no tab is selected here.
        if (organizationsTabIsDefault) {
            if (showOrganizationsTab)
                selectOrganizationsTab();
        } else {
            if (showPersonsTab)
                selectPersonsTab();
        }
    }

    public void selectOrganizationsTab() {
        // Index 0 holds organizations whenever that tab exists; if only persons is shown, this
        // selects persons.
        tabbedPane.setSelectedIndex(0);
    }

    public void selectPersonsTab() {
        // With two tabs persons is at index 1; with a single tab it is at 0.
        tabbedPane.setSelectedIndex(tabbedPane.getTabCount()==2 ? 1 : 0);
    }

    public Dimension getPreferredSize() {
        return tabbedPane.getPreferredSize();
    }

    public boolean requestFocusInWindow() {
        // Moves focus into the first component of the selected tab and returns true in every case.
        MgWidgetUtils.focusFirstComponent(tabbedPane.getSelectedComponent());
        return true;
    }

    /*
     Fires an ActionEvent to all the registered ActionListeners.
     */
    private void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        // listenerList is JComponent's EventListenerList, filled by addActionListener; every
        // registered listener gets the same event with this panel as source.
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class))
            actionListener.actionPerformed(actionEvent);
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    public Party getSelectedParty(Session session) {
        Party selectedParty;
        Component selectedTab = tabbedPane.getSelectedComponent();
        // The tab component is the form itself, so its type shows which kind of party is selected;
        // any other component yields null.
        if (selectedTab instanceof OrganizationsForm) {
            selectedParty = ((OrganizationsForm) selectedTab).getSelectedParty();
        } else if (selectedTab instanceof PersonsForm) {
            selectedParty = ((PersonsForm) selectedTab).getSelectedParty();
        } else {
            return null;
        }

        if (selectedParty == null)
            return null;
        // Without a session the form's own instance is returned; with one, the party is reloaded
        // in that session.
        if (session == null)
            return selectedParty;

        return (Party) HibernateUtils.loadInSession(session, selectedParty);
    }

    public List<Party> getSelectedParties(Session session) {
        // Unlike getSelectedParty, the selected tab is cast to PartiesForm, and every selected
        // party is passed through loadInSession with the given session, keeping the order of
        // getSelectedParties.
        PartiesForm selectedTab = (PartiesForm)tabbedPane.getSelectedComponent();
        List<Party> parties = new ArrayList<Party>();
        for (Party party : (List<Party>) selectedTab.getSelectedParties()) {
            parties.add(HibernateUtils.loadInSession(session, party));
        }
        return parties;
    }


    public boolean isNewParty() {
        Component selectedTab = tabbedPane.getSelectedComponent();
        // Dispatches on the tab type like getSelectedParty, but any other component throws
        // RuntimeException instead of giving a result.
        if (selectedTab instanceof OrganizationsForm) {
            return ((OrganizationsForm) selectedTab).isNewParty();
        } else if (selectedTab instanceof PersonsForm) {
            return ((PersonsForm) selectedTab).isNewParty();
        } else {
            throw new RuntimeException("This should not happen");
        }
    }

    public void showEditPersonDialog(JComponent owner, Person person) {
        // personsForm is assigned only once the persons tab's factory has run; the tab is selected
        // before the dialog is opened on it.
        selectPersonsTab();
        personsForm.showEditDialog(owner, person);
    }

    public void showEditOrganizationDialog(JComponent owner, Organization organization) {
        // organizationsForm is likewise assigned only by the organizations tab's factory.
        selectOrganizationsTab();
        organizationsForm.showEditDialog(owner, organization);
    }

    public void showAddPersonDialog(EditFormDecorator<AbstractPartyForm<Person>> editFormDecorator, JComponent owner) {
        selectPersonsTab();
        personsForm.showAddDialog(editFormDecorator, owner);
    }

    public void showAddOrganizationDialog(EditFormDecorator<AbstractPartyForm<Organization>> editFormDecorator, JComponent owner) {
        selectOrganizationsTab();
        organizationsForm.showAddDialog(editFormDecorator, owner);
    }

    /**
     * Wraps a tab's table form. It forwards the form's action events as PartySelected, turns off
     * exporting, printing and the navigation panel, and adds an OK button that is enabled only
     * while a row is selected.
     */
    private class JTableAndEditFormSelector {
        JTableAndEditForm tableAndEditForm;
        private JOkCancel okCancel;

        public JTableAndEditFormSelector(JTableAndEditForm tableAndEditForm) {
            this.tableAndEditForm = tableAndEditForm;
            this.tableAndEditForm.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    fireActionPerformed("PartySelected");
                }
            });
            this.tableAndEditForm.disableExportingAndPrinting();
            this.tableAndEditForm.setNavigationPanelEnabled(false);
            this.okCancel = new JOkCancel();
            this.okCancel.setOkActionCommand("PartySelected");
            this.okCancel.setOkEnabled(false);
            // The OK button starts disabled and follows the view selection, turning on whenever
            // the table reports a selected object.
            this.tableAndEditForm.getSuperTable().getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    okCancel.setOkEnabled(JTableAndEditFormSelector.this.tableAndEditForm.getSuperTable().getSelectedObject() != null);
                }
            });
            // OK clicks go through a ForwardingActionListener built on this panel and carry the
            // PartySelected command set above.
            okCancel.addActionListener(new ForwardingActionListener(PartySelectorForm.this));
            this.tableAndEditForm.getSuperTable().addSpecialActionButton(okCancel);
        }

        public JTableAndEditForm getTableAndEditForm() {
            return tableAndEditForm;
        }
    }

    /**
     * Builds the organizations tab on demand. Unlike the persons form, this form also announces an
     * update of an existing organization as a selection.
     */
    private class OrganizationsTabComponentFactory implements ComponentFactory {
        public Component createComponent() {
            organizationsForm = new OrganizationsForm(true, createFilterForm) {
                protected void performAdd(Organization editData) {
                    super.performAdd(editData);
                    fireActionPerformed("PartySelected");
                }

                protected void performUpdate(Organization editData) {
                    super.performUpdate(editData);
                    fireActionPerformed("PartySelected");
                }
            };
            organizationsForm.setFilter(filter);
            organizationsForm.setValidator(validator);
            organizationsForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
            JTableAndEditFormSelector tableAndEditFormSelector = new JTableAndEditFormSelector(organizationsForm);
            return tableAndEditFormSelector.getTableAndEditForm();
        }
    }
}
