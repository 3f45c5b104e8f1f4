/*
 * Lists customer workstations in a table with an edit form, built on JTableAndEditForm. The table
 * columns come from plain property names plus extra link columns; each link column has a renderer
 * that shows a label and asks CustomerWorkstationForm for the command to launch. Deactivated
 * workstations are drawn in the negative-value color. Deletion goes through the list's session.
 */
package si.quasara.blagajna.party.gui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.RowObjectTableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.party.data.common.CustomerWorkstation;
import si.quasara.common.data.Deletable;
import si.quasara.common.i18n.I18n;

public class CustomerWorkstationsForm extends JTableAndEditForm<CustomerWorkstationForm, CustomerWorkstation> {

    public CustomerWorkstationsForm() {
        this(I18n.i18n("CustomerWorkstations.Plural"));
    }

    public CustomerWorkstationsForm(String title) {
        super(title, new JSuperTable(CustomerWorkstation.class, createTableColumns()), true, true, true, true);

        // Returning null keeps the table's default text color, so only deactivated rows get the
        // colored text.
        getSuperTable().setRowDecorator(new TableRowDecorator() {

            @Override
            public Color getRowTextColor(int rowIndex, Object rowData) {
                CustomerWorkstation workstation = (CustomerWorkstation)rowData;
                return !workstation.isDeactivated() ? null : AdvantikConstants.NEGATIVE_VALUE_COLUMN_COLOR;
            }
        });
    }

    @Override
    protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
        deletable.delete(getListSession());
        return true;
    }

    /**
     * Plain strings name CustomerWorkstation properties shown as ordinary columns. Each
     * RowObjectTableColumnProvider adds a link column whose renderer receives the whole
     * workstation, which is why getText below casts its value to CustomerWorkstation.
     */
    private static List createTableColumns() {
        List list = new ArrayList<>(Arrays.asList(new String[]{
            "name",
            "operatingSystem",
            "programVersion",
            "serviceIpAddress",
            "internalIpAddress",
            "ipAddress",
            "vncPassword",
            "quasaraUuid",
            "deactivated"
        }));
        list.add(new RowObjectTableColumnProvider("vncHyperlink", "VNC", CustomerWorkstation.class, new VncHyperlinkTableCellRenderer(false)));
        // The two VNC columns differ only in withParameter, which changes both the label and the
        // command.
        list.add(new RowObjectTableColumnProvider("vnc1Hyperlink", "VNC:1", CustomerWorkstation.class, new VncHyperlinkTableCellRenderer(true)));
        list.add(new RowObjectTableColumnProvider("sshHyperlink", "SSH", CustomerWorkstation.class, new SshHyperlinkTableCellRenderer()));
        list.add(new RowObjectTableColumnProvider("scpHyperlink", "SCP", CustomerWorkstation.class, new ScpHyperlinkTableCellRenderer()));
        list.add(new RowObjectTableColumnProvider("teamViewerHyperlink", "TeamViewer", CustomerWorkstation.class, new TeamViewerHyperlinkTableCellRenderer()));
        list.add(new RowObjectTableColumnProvider("advantikHyperlink", "ADV", CustomerWorkstation.class, new AdvantikHyperlinkTableCellRenderer()));
        return list;
    }

    @Override
    protected CustomerWorkstationForm createEditForm() {
        return new CustomerWorkstationForm();
    }

    /**
     * Turns a workstation's service IP into a VNC link; withParameter selects the "VNC:1" label
     * and is passed on to getVncCmd.
     */
    private static class VncHyperlinkTableCellRenderer extends ProgramHyperlinkTableCellRenderer<CustomerWorkstation> {
        private boolean withParameter;

        /**
         * The no-argument form is the plain "VNC" variant.
         */
        private VncHyperlinkTableCellRenderer() {
            this(false);
        }

        private VncHyperlinkTableCellRenderer(boolean withParameter) {
            super("VNC");
            this.withParameter = withParameter;
        }

        @Override
        protected Object getText(Object value) {
            CustomerWorkstation customerWorkstation = (CustomerWorkstation)value;
            // A null or empty service IP gives an empty cell. Otherwise the label is "VNC:1" when
            // withParameter is true and "VNC" when it is false.
            return customerWorkstation.getServiceIpAddress() == null || customerWorkstation.getServiceIpAddress().isEmpty() ?
                "" : withParameter ? "VNC:1" : "VNC";
        }

        @Override
        protected String getCmd(CustomerWorkstation value) {
            // The command is built only from the service IP and the flag.
            return CustomerWorkstationForm.getVncCmd(value.getServiceIpAddress(), withParameter);
        }
    }

    private static class SshHyperlinkTableCellRenderer extends ProgramHyperlinkTableCellRenderer<CustomerWorkstation> {

        private SshHyperlinkTableCellRenderer() {
            super("SSH");
        }

        @Override
        protected Object getText(Object value) {
            CustomerWorkstation customerWorkstation = (CustomerWorkstation)value;
            // Same rule as VNC: no service IP means an empty cell.
            return customerWorkstation.getServiceIpAddress() == null || customerWorkstation.getServiceIpAddress().isEmpty() ? "" : "SSH";
        }

        @Override
        protected String getCmd(CustomerWorkstation value) {
            return CustomerWorkstationForm.getSshCmd(value.getServiceIpAddress());
        }
    }

    private static class ScpHyperlinkTableCellRenderer extends ProgramHyperlinkTableCellRenderer<CustomerWorkstation> {

        private ScpHyperlinkTableCellRenderer() {
            super("SCP");
        }

        @Override
        protected Object getText(Object value) {
            CustomerWorkstation customerWorkstation = (CustomerWorkstation)value;
            // Same rule: no service IP means an empty cell.
            return customerWorkstation.getServiceIpAddress() == null || customerWorkstation.getServiceIpAddress().isEmpty() ? "" : "SCP";
        }

        @Override
        protected String getCmd(CustomerWorkstation value) {
            return CustomerWorkstationForm.getScpCmd(value.getServiceIpAddress());
        }
    }

    private static class AdvantikHyperlinkTableCellRenderer extends ProgramHyperlinkTableCellRenderer<CustomerWorkstation> {

        private AdvantikHyperlinkTableCellRenderer() {
            super("ADV");
        }

        @Override
        protected Object getText(Object value) {
            CustomerWorkstation ws = (CustomerWorkstation)value;
            // Same rule: no service IP means an empty cell.
            return ws.getServiceIpAddress() == null || ws.getServiceIpAddress().isEmpty() ? "" : "ADV";
        }

        @Override
        protected String getCmd(CustomerWorkstation value) {
            // Unlike the other renderers, it passes itself to the helper along with the service
            // IP.
            return CustomerWorkstationForm.getAdvantikCmd(value.getServiceIpAddress(), this);
        }
    }

    private static class TeamViewerHyperlinkTableCellRenderer extends ProgramHyperlinkTableCellRenderer<CustomerWorkstation> {

        private TeamViewerHyperlinkTableCellRenderer() {
            super("TeamViewer");
        }

        @Override
        protected Object getText(Object value) {
            CustomerWorkstation workstation = (CustomerWorkstation)value;
            // This column depends on the TeamViewer ID, not the service IP, so it can show a link
            // even when the other link cells are empty.
            return workstation.getTeamViewerId() == null || workstation.getTeamViewerId().isEmpty() ? "" : "TeamViewer";
        }

        @Override
        protected String getCmd(CustomerWorkstation value) {
            // Spaces are removed before the command is built, so an ID entered as "123 456 789" is
            // passed as "123456789" along with the stored password.
            String teamViewerId = value.getTeamViewerId().replace(" ", "");
            return CustomerWorkstationForm.getTeamViewerCmd(teamViewerId, value.getTeamViewerPassword());
        }
    }
}
