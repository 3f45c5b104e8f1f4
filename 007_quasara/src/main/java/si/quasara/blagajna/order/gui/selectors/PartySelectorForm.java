/*
 * Lets the user pick a party from a tabbed panel that can show a persons tab, an organizations
 * tab, or both. Each tab is built lazily by a component factory. The factory creates the party
 * form, hands it the current filter and validator, and wraps it so its table gains an OK button.
 * Adding a party, updating an organization, any action from the wrapped form, or pressing OK fires
 * an action event with command "PartySelected" to this panel's listeners. Callers then read the
 * chosen party from the selected tab, optionally reloaded into a Hibernate session.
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

    public enum Mode {PERSONS, ORGANIZATIONS}

    private JSuperTabbedPane tabbedPane;
    private boolean showPersonsTab;
    private boolean showOrganizationsTab;
    /**
     * Both form fields stay null until their tab's component factory runs, so every method that
     * touches them depends on that tab having been created.
     */
    private OrganizationsForm organizationsForm;
    private PersonsForm personsForm;
    /**
     * The filter and validator are kept here so that a tab created later starts with the current
     * values.
     */
    private PartyFilter filter;
    private Validator<Party> validator;
    private final boolean createFilterForm;

    /**
     * Shows both tabs - Organizations tab would be selected
     */
    public PartySelectorForm() {
        this(true, true, PartyFilter.ALL_PARTIES);
    }

    public PartySelectorForm(boolean showPersonsTab, boolean showOrganizationsTab, PartyFilter initialFilter) {
        // Delegates with organizations as the default mode and with the filter form enabled.
        this(showPersonsTab, showOrganizationsTab, initialFilter, Mode.ORGANIZATIONS, true);
    }

    public PartySelectorForm(boolean showPersonsTab, boolean showOrganizationsTab, PartyFilter initialFilter, Mode showByDefault,
                             boolean createFilterForm) {
        super(new BorderLayout());

        // A selector with no tabs would have nothing to choose from, so that combination is
        // rejected before any component is built.
        if (!showOrganizationsTab && !showPersonsTab) {
            throw new IllegalArgumentException("At least one tab should be shown in PartySelectorForm!");
        }
        this.showPersonsTab = showPersonsTab;
        this.showOrganizationsTab = showOrganizationsTab;
        this.createFilterForm = createFilterForm;
        // At this point both forms are still null, so setFilter only stores the filter for the
        // factories to use later.
        setFilter(initialFilter);

        tabbedPane = new JSuperTabbedPane();
        add(tabbedPane);
        // Either branch ends with organizations at index 0 and persons after it. In PERSONS mode
        // persons is added first and organizations is then inserted in front of it. The tab
        // selectors rely on this order.
        if (showByDefault == Mode.PERSONS && showPersonsTab) {
            addPersonsTab();
        }
        if (showOrganizationsTab) {
            String orgTitle = I18n.i18n("PartySelectorForm.OrganizationsTitle", "Organizations");
            if (showByDefault == Mode.PERSONS && showPersonsTab) {
                tabbedPane.insertLazyTab(orgTitle, new OrganizationsTabComponentFactory(), 0);
            } else {
                tabbedPane.addLazyTab(orgTitle, new OrganizationsTabComponentFactory());
            }
        }
        if (showByDefault != Mode.PERSONS && showPersonsTab) {
            addPersonsTab();
        }
    }

    private void addPersonsTab() {
        tabbedPane.addLazyTab(I18n.i18n("PartySelectorForm.PeronsTitle", "Persons"), new ComponentFactory() {
            @Override
            public Component createComponent() {
                // Only performAdd is overridden here, so adding a person notifies listeners but
                // updating one does not.
                personsForm = new PersonsForm(null, true, createFilterForm) {
                    @Override
                    protected void performAdd(Person o) {
                        super.performAdd(o);
                        PartySelectorForm.this.fireActionPerformed("PartySelected");
                    }
                };
                // Takes the filter and validator current at creation time. Later changes reach
                // this form through setFilter and setValidator once personsForm is non-null.
                personsForm.setFilter(filter);
                personsForm.setValidator(validator);
                personsForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
                JTableAndEditFormSelector tableAndEditFormSelector = new JTableAndEditFormSelector(personsForm);
                // getTableAndEditForm returns the form that was passed in, so the tab component is
                // the PersonsForm itself, which is what the instanceof checks in getSelectedParty
                // expect.
                return tableAndEditFormSelector.getTableAndEditForm();
            }
        });
    }

    /**
     * Builds the organizations tab on demand. Unlike the persons tab, both adding and updating an
     * organization notify listeners.
     */
    private class OrganizationsTabComponentFactory implements ComponentFactory {
        @Override
        public Component createComponent() {
            organizationsForm = new OrganizationsForm(true, createFilterForm) {
                // notify listeners after a party is added or updated
                @Override
                protected void performAdd(Organization e) {
                    super.performAdd(e);
                    PartySelectorForm.this.fireActionPerformed("PartySelected");
                }

                @Override
                protected void performUpdate(Organization e) {
                    super.performUpdate(e);
                    PartySelectorForm.this.fireActionPerformed("PartySelected");
                }
            };
            organizationsForm.setFilter(filter);
            organizationsForm.setValidator(validator);
            organizationsForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
            JTableAndEditFormSelector tableAndEditFormSelector = new JTableAndEditFormSelector(organizationsForm);
            return tableAndEditFormSelector.getTableAndEditForm();
        }
    }

    /**
     * Stores the filter and pushes it to whichever forms already exist; a form not yet created
     * picks it up in its factory.
     */
    public void setFilter(PartyFilter filter) {
        this.filter = filter;
        if (personsForm != null) {
            personsForm.setFilter(filter);
        }
        if (organizationsForm != null) {
            organizationsForm.setFilter(filter);
        }
    }

    public void setValidator(Validator<Party> validator) {
        this.validator = validator;
        if (personsForm != null) {
            personsForm.setValidator(validator);
        }
        if (organizationsForm != null) {
            organizationsForm.setValidator(validator);
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Runs each time the panel joins a displayable hierarchy, and it picks the tab from the
        // filter, not from the constructor's mode. USERS_ONLY selects persons; any other filter,
        // including null, selects organizations. Nothing changes if the wanted tab is hidden.
        final boolean organizationsTabIsDefault = filter != PartyFilter.USERS_ONLY; // otherwise personsTab is selected by default
        if (organizationsTabIsDefault) {
            if (showOrganizationsTab) {
                selectOrganizationsTab();
            }
        } else {
            if (showPersonsTab) {
                selectPersonsTab();
            }
        }
    }

    public void selectOrganizationsTab() {
        // When the organizations tab is hidden, index 0 is the persons tab instead.
        tabbedPane.setSelectedIndex(0); // it's the leftmost tab anyway
    }

    public void selectPersonsTab() {
        // With two tabs persons is at index 1. With one tab it must be the only tab, at index 0.
        tabbedPane.setSelectedIndex(tabbedPane.getTabCount() == 2 ? 1 : 0);
    }

    @Override
    public Dimension getPreferredSize() {
        return tabbedPane.getPreferredSize();
    }

    @Override
    public boolean requestFocusInWindow() {
        // Focuses the first component of the current tab and always reports success.
        MgWidgetUtils.focusFirstComponent(tabbedPane.getSelectedComponent());
        return true;
    }

    /**
     * Adapts a table-and-edit form for picking. It hides export, printing and navigation, forwards
     * the form's actions as "PartySelected", and adds an OK button that is enabled only while a
     * row is selected.
     */
    private class JTableAndEditFormSelector {
        JTableAndEditForm tableAndEditForm;

        private JOkCancel okCancel;

        public JTableAndEditFormSelector(JTableAndEditForm tableAndEditForm) {
            this.tableAndEditForm = tableAndEditForm;
            this.tableAndEditForm.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The form's own action command is dropped; every event is re-fired as
                    // "PartySelected".
                    fireActionPerformed("PartySelected");
                }
            });
            this.tableAndEditForm.disableExportingAndPrinting();
            this.tableAndEditForm.setNavigationPanelVisible(false);

            okCancel = new JOkCancel();
            // OK uses the same command as the other selection events, so listeners can treat them
            // alike.
            okCancel.setOkActionCommand("PartySelected");
            // OK starts disabled because nothing is selected yet. The selection listener below
            // re-evaluates it on every selection change.
            okCancel.setOkEnabled(false);
            this.tableAndEditForm.getSuperTable().getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    okCancel.setOkEnabled(JTableAndEditFormSelector.this.tableAndEditForm.getSuperTable().getSelectedObject() != null);
                }
            });
            okCancel.addActionListener(new ForwardingActionListener(PartySelectorForm.this));
            this.tableAndEditForm.getSuperTable().addSpecialActionButton(okCancel);
        }

        public JTableAndEditForm getTableAndEditForm() {
            return tableAndEditForm;
        }
    }

    private void fireActionPerformed(String actionCommand) {
        // The event's source is this panel. Listeners are called in the order listenerList returns
        // them.
        final ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener l : listenerList.getListeners(ActionListener.class)) {
            l.actionPerformed(event);
        }
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    /**
     * Returns null when the selected tab's component is neither party form or when nothing is
     * selected. With a null session the party comes back as the form holds it; otherwise it is
     * loaded into the given session.
     */
    public Party getSelectedParty(Session session) {
        Component c = tabbedPane.getSelectedComponent();
        Party p;
        if (c instanceof OrganizationsForm) {
            p = ((OrganizationsForm) c).getSelectedParty();
        } else if (c instanceof PersonsForm) {
            p = ((PersonsForm) c).getSelectedParty();
        } else {
            return null;
        }
        if (p == null) {
            return null;
        }
        if (session == null) {
            return p; // user will have to make sure the party is added to a new session!
        }
        return HibernateUtils.loadInSession(session, p);
    }

    public List<Party> getSelectedParties(Session session) {
        // Assumes the selected tab component is a PartiesForm. Unlike getSelectedParty, every
        // party is passed through loadInSession with the given session.
        PartiesForm form = (PartiesForm) tabbedPane.getSelectedComponent();
        List<Party> parties = new ArrayList<>();
        for (Party party : (List<Party>) form.getSelectedParties()) {
            parties.add(HibernateUtils.loadInSession(session, party));
        }
        return parties;
    }

    /**
     * Delegates to the form in the selected tab and throws when that component is neither party
     * form.
     */
    public boolean isNewParty() {
        Component c = tabbedPane.getSelectedComponent();
        if (c instanceof OrganizationsForm) {
            return ((OrganizationsForm) c).isNewParty();
        } else if (c instanceof PersonsForm) {
            return ((PersonsForm) c).isNewParty();
        } else {
            throw new RuntimeException("This should not happen");
        }
    }

    public void showEditPersonDialog(JComponent parent, Person person) {
        // Switches to the persons tab, then opens the dialog on personsForm, which is assigned
        // when that tab's factory runs.
        selectPersonsTab();
        personsForm.showEditDialog(parent, person);
    }

    public void showEditOrganizationDialog(JComponent parent, Organization org) {
        selectOrganizationsTab();
        organizationsForm.showEditDialog(parent, org);
    }

    public void showAddPersonDialog(EditFormDecorator<AbstractPartyForm<Person>> decorator, JComponent parent) {
        selectPersonsTab();
        personsForm.showAddDialog(decorator, parent);
    }

    public void showAddOrganizationDialog(EditFormDecorator<AbstractPartyForm<Organization>> decorator, JComponent parent) {
        // Same pattern as the other dialog methods: select the organizations tab, then delegate to
        // organizationsForm.
        selectOrganizationsTab();
        organizationsForm.showAddDialog(decorator, parent);
    }
}
