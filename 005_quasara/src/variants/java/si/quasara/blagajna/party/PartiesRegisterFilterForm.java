/*
 * Provides the search bar for the parties register: a search text, a choice between searching by
 * VAT number or by name, and a panel for JFilter's buttons. When JFilter asks for rows, getList
 * checks the text length, opens a JDBC connection through PartiesRegisterUtils, runs the search
 * and closes the connection again. The Hibernate session passed to getList is not used, because
 * the register is read over that separate connection. The two setters preset the text and the
 * search mode for callers.
 */
package si.quasara.blagajna.party;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.h2.jdbc.JdbcSQLException;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.party.registry.PartiesRegisterUtils;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.mgwidget.MgTextField;

public class PartiesRegisterFilterForm extends JFilter<PartyRegisterData> {
    private MgTextField searchStringTextField;
    private MgRadioButton byVatNumberRadioButton;
    private MgRadioButton byNameRadioButton;
    private JPanel mainPanel;
    private JPanel filterButtonsPanel;

    public PartiesRegisterFilterForm() {
        super(5000);
        // Order matters: this creates mainPanel and filterButtonsPanel, which add and initFilter
        // would otherwise receive as null.
        $$$setupUI$$$();
        add(mainPanel);
        initFilter(filterButtonsPanel);
    }

    protected Collection<PartyRegisterData> getList(Session session, Integer maxResults) {
        // The length counts every character, spaces included. "a" (length 1) is rejected with a
        // UserException, while "ab" or two spaces (length 2) pass.
        if (searchStringTextField.getText().length() < 2) {
            throw new UserException(I18n.i18n(
                    "PartiesRegisterFilterForm.searchStringToShort",
                    "Search string should be at least 2 characters long."
            ));
        }
        // A null connection is not treated as an error: the search is skipped and the empty list
        // created below is returned.
        Connection connection = PartiesRegisterUtils.connectToDatabase();
        List<PartyRegisterData> list = new ArrayList<PartyRegisterData>();
        if (connection != null) {
            try {
                // Searches by name only when that button is selected; otherwise by VAT number, the
                // button given setSelectedDefault(true) in $$$setupUI$$$.
                list = PartiesRegisterUtils.findParties(
                        byNameRadioButton.isSelected() ?
                                PartiesRegisterUtils.SearchCriteria.NAME :
                                PartiesRegisterUtils.SearchCriteria.VATNUMBER,
                        searchStringTextField.getText(),
                        connection);
            } catch (JdbcSQLException e) {
                // This H2 catch has to come before the SQLException catch, since JdbcSQLException
                // extends it. A missing FULLNAME column is reported as an outdated register
                // database through a UserException; any other H2 error is wrapped unchanged.
                if (e.getMessage().startsWith("Column FULLNAME not found;")) {
                    throw new UserException(I18n.i18n(
                            "PartiesRegisterFilterForm.InvalidDbVersion",
                            "You are using to old parties register database version. Please perform upgrade."
                    ));
                } else {
                    throw new RuntimeException(e);
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            } finally {
                try {
                    // Runs on success and on every failure path, so each getList call opens and
                    // closes its own connection.
                    connection.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return list;
    }

    public void setSearchVatId(String searchVatId) {
        // Both setters only change the inputs and start no search.
        searchStringTextField.setText(searchVatId);
        // Selecting one radio button clears the other, because both share the ButtonGroup built in
        // $$$setupUI$$$.
        byVatNumberRadioButton.setSelected(true);
    }

    public void setSearchName(String searchName) {
        searchStringTextField.setText(searchName);
        byNameRadioButton.setSelected(true);
    }

    // Builds the designer-generated layout
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // One row and four columns: label, text field, search-by panel and filter buttons panel.
        mainPanel.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1));
        searchStringTextField = new MgTextField();
        // A preferred width of 150 and horizontal size policy 4 (wants to grow) let the text field
        // widen with the form.
        mainPanel.add(searchStringTextField,
                new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(150, -1), null, 0, false));
        MgLabel searchStringLabel = new MgLabel();
        searchStringLabel.setText("Search string");
        searchStringLabel.setZz_i18n("PartiesRegisterFilterForm.searchString");
        mainPanel.add(searchStringLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        JPanel searchByPanel = new JPanel();
        // A left inset of 10 and a horizontal gap of 3 separate the search-by group from the text
        // field.
        searchByPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 10, 0, 0), 3, -1));
        mainPanel.add(searchByPanel, new GridConstraints(0, 2, 1, 1, 8, 2, 3, 3, null, null, null, 0, false));
        byNameRadioButton = new MgRadioButton();
        byNameRadioButton.setSelected(false);
        byNameRadioButton.setSelectedDefault(false);
        byNameRadioButton.setText("by name");
        byNameRadioButton.setZz_i18n("PartiesRegisterFilterForm.byNameRadioButton");
        searchByPanel.add(byNameRadioButton, new GridConstraints(0, 2, 1, 1, 0, 0, 3, 0, null, null, null, 0, false));
        byVatNumberRadioButton = new MgRadioButton();
        byVatNumberRadioButton.setSelectedDefault(true);
        byVatNumberRadioButton.setText("by VAT number");
        byVatNumberRadioButton.setZz_i18n("PartiesRegisterFilterForm.byVATNumberRadioButton");
        searchByPanel.add(byVatNumberRadioButton, new GridConstraints(0, 1, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
        MgLabel searchByLabel = new MgLabel();
        searchByLabel.setText("Search by:");
        searchByLabel.setZz_i18n("PartiesRegisterFilterForm.searchByLabel");
        searchByPanel.add(searchByLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        // Anchor 6 (south-east) places the panel later handed to initFilter at the bottom right of
        // column 3.
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 3, 1, 1, 6, 0, 0, 0, null, null, null, 0, false));
        // Grouping makes the two search modes mutually exclusive.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(byNameRadioButton);
        buttonGroup.add(byVatNumberRadioButton);
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
