package si.quasara.blagajna.party.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.common.address.Municipality;
import si.quasara.blagajna.party.data.common.address.Post;
import si.quasara.blagajna.party.data.common.address.PostSlovenia;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

public class GeographicAddressForm
        extends ObjectAbstractEditForm<GeographicAddress> {
    private JPanel mainPanel;
    private MgTextField addressLineTextField;
    private MgTextField additionalAddressLineTextField;
    private MgTextField cityTextField;
    private MgTextField zipTextField;
    private CountryField countryField;
    private MgTextArea descriptionTextArea;
    private JScrollPane descriptionScrollPane;
    private MgComboBox municipalityComboBox;
    private MgTextField locationField;
    private Collection<GeographicAddress> allAddresses = new HashSet<>();
    private GeographicAddressType geographicAddressType;

    public GeographicAddressForm() {
        this(null);
    }

    public GeographicAddressForm(GeographicAddressType geographicAddressType) {
        super(I18n.i18n("GeographicAddressForm.Title", "Geographic address"),
                false);
        $$$setupUI$$$();
        add(mainPanel);

        setGeographicAddressType(geographicAddressType);

        municipalityComboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                    JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                if (value != null)
                    value = ((Municipality) value).getName();
                return super.getListCellRendererComponent(list, value, index,
                        isSelected, cellHasFocus);
            }
        });
        municipalityComboBox
                .setVisible(Party.isDefaultPartyInCroatia());

        zipTextField.getDocument().addDocumentListener(
                new MgSimpleDocumentListener() {
                    @Override
                    public void documentChanged(DocumentEvent e) {
                        if (countryField.getCountry() ==
                                Country.SLOVENIA) {
                            String zipCode = zipTextField.getText();
                            cityTextField.setText(
                                    PostSlovenia.getCityByZipCode(zipCode));
                            updateMunicipalityComboBoxOptions();
                        }
                    }
                });
        countryField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                updateMunicipalityComboBoxOptions();
            }
        });
        locationField.setVisible(Party.defaultParty().isQuasara());

    }

    private void updateMunicipalityComboBoxOptions() {
        updateMunicipalityComboBoxOptions(countryField.getCountry());
    }

    private void updateMunicipalityComboBoxOptions(Country country) {
        String zipCode = zipTextField.getText();
        municipalityComboBox.removeAllItems();
        List<Municipality> municipalities =
                Municipality.getMunicipalities(country, zipCode);
        if (municipalities == null || municipalities.isEmpty())
            municipalityComboBox.addItems(
                    Municipality.getMunicipalities(country));
        else municipalityComboBox.addItems(municipalities);
        municipalityComboBox.setSelectedItem(null, true);
    }

    public void setDescriptionVisible( boolean visible ) {
        descriptionTextArea.setVisible(visible);
        descriptionScrollPane.setVisible(visible);
    }

    public boolean isDescriptionVisible() {
        return descriptionTextArea.isVisible();
    }

    public GeographicAddressType getGeographicAddressType() {
        return geographicAddressType;
    }

    public void setGeographicAddressType(GeographicAddressType geographicAddressType) {
        this.geographicAddressType = geographicAddressType;
    }

    @Override
    public void updateForm( boolean isClone) {
        if (data==null) {
            addressLineTextField.reset();
            zipTextField.reset();
            cityTextField.reset();
            descriptionTextArea.reset();
            municipalityComboBox.reset();
            countryField.setSelectedItem(
                    GlobalSettings.getInstance().getDefaultCountry());
            additionalAddressLineTextField.reset();
        } else {
            addressLineTextField.setText(data.getAddressLine());
            zipTextField.setText( data.getPost()!=null ?
                    data.getPost().getZipCode() : "");
            cityTextField.setText( data.getPost()!=null ?
                    data.getPost().getCity() : "");
            descriptionTextArea.setText(data.getDescription());
            countryField.setSelectedItem(data.getCountry());
            updateMunicipalityComboBoxOptions();
            municipalityComboBox.setSelectedItem(data.getMunicipality(), true);
            additionalAddressLineTextField.setText(data.getAdditionalAddressLine());
            locationField.setText(data.getLocation() == null ? "" :
                    data.getLocation().toString());
        }
    }

    @Override
    public void updateData() {
        String addressLine = addressLineTextField.getText();
        String additionalAddressLine = additionalAddressLineTextField.getText();
        Post post = new Post(zipTextField.getText(), cityTextField.getText());
        Municipality municipality =
                (Municipality) municipalityComboBox.getSelectedItem();
        Country country = (Country) countryField.getSelectedItem();
        String description = descriptionTextArea.getText();

        if (isEmpty()) {
            data=null;
            return;
        }
        if (data==null)
            data = new GeographicAddress(getGeographicAddressType(),
                    addressLine, post, country, "", description,
                    additionalAddressLine);
        else {
            data.setAddressLine(addressLine);
            data.setAdditionalAddressLine(additionalAddressLine);
            data.setPost(post);
            data.setCountry(country);
            data.setDescription(description);
        }
        data.setMunicipality(municipality);
    }

    private boolean isEmpty() {
        Post post = new Post(zipTextField.getText(), cityTextField.getText());
        return addressLineTextField.getText().trim().isEmpty() &&
                additionalAddressLineTextField.getText().trim().isEmpty() &&
                post.getZipCode().isEmpty() &&
                post.getCity().isEmpty() &&
                descriptionTextArea.getText().isEmpty();
    }

    @Override
    public boolean isModified() {
        if (data == null)
            return addressLineTextField.isEntered() ||
                    additionalAddressLineTextField.isEntered() ||
                    zipTextField.isEntered() ||
                    cityTextField.isEntered() ||
                    municipalityComboBox.getSelectedItem() != null ||
                    countryField.getSelectedItem() != GlobalSettings.getInstance().getDefaultCountry() ||
                    descriptionTextArea.isEntered();
        if (!HibernateUtils.isPersistent(data)) return true;
        return
                ObjectUtils.isDifferent(addressLineTextField.getText(), data.getAddressLine()) ||
                        ObjectUtils.isDifferent(additionalAddressLineTextField.getText(), data.getAdditionalAddressLine()) ||
                        ObjectUtils.isDifferent( zipTextField.getText(),
                                data.getPost()!=null ? data.getPost().getZipCode() : "") ||
                        ObjectUtils.isDifferent( cityTextField.getText(),
                                data.getPost()!=null ? data.getPost().getCity() : "") ||
                        ObjectUtils.isDifferent(data.getMunicipality(), municipalityComboBox.getSelectedItem()) ||
                        ObjectUtils.isDifferent(data.getCountry(), countryField.getSelectedItem()) ||
                        ObjectUtils.isDifferent(data.getDescription(), descriptionTextArea.getText());
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    @Override
    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    public void setAllAddresses(Collection<GeographicAddress> collection) {
        this.allAddresses = collection;
    }

    private static class DuplicateAddressTypeException
            extends ValidationException {
    }

    public Country getMainAddressCountry() {
        return (Country) countryField.getSelectedItem();
    }

    @Override
    protected void handleException(ValidationException ex) {
        if (! (ex instanceof DuplicateAddressTypeException))
            super.handleException(ex);
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(7, 2, new Insets(0, 0, 0, 0), 5, 5));
        final MgLabel addressLabel = new MgLabel();
        addressLabel.setText("Address:");
        addressLabel.setZz_i18n("Party.GeographicAddressEditForm.StreetNameAndNumberLabel");
        mainPanel.add(addressLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel postLabel = new MgLabel();
        postLabel.setText("Zip  city:");
        postLabel.setDisplayedMnemonic(' ');
        postLabel.setDisplayedMnemonicIndex(4);
        postLabel.setZz_i18n("Party.GeographicAddressEditForm.PostNumerAndCityLabel");
        mainPanel.add(postLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        cityTextField = new MgTextField();
        panel1.add(cityTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        zipTextField = new MgTextField();
        zipTextField.setColumns(5);
        panel1.add(zipTextField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        additionalAddressLineTextField = new MgTextField();
        mainPanel.add(additionalAddressLineTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        addressLineTextField = new MgTextField();
        mainPanel.add(addressLineTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel commentLabel = new MgLabel();
        commentLabel.setText("Comment:");
        commentLabel.setZz_i18n("Party.GeographicAddressEditForm.CommentLabel");
        mainPanel.add(commentLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        descriptionScrollPane = new JScrollPane();
        mainPanel.add(descriptionScrollPane, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setColumns(20);
        descriptionTextArea.setRows(2);
        descriptionScrollPane.setViewportView(descriptionTextArea);
        final MgLabel municipalityLabel = new MgLabel();
        municipalityLabel.setText("Municipality:");
        municipalityLabel.setZz_i18n("Party.GeographicAddressEditForm.MunicipalityLabel");
        mainPanel.add(municipalityLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel2, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        municipalityComboBox = new MgComboBox();
        panel2.add(municipalityComboBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel countryLabel = new MgLabel();
        countryLabel.setText("Country:");
        countryLabel.setZz_i18n("Party.GeographicAddressEditForm.CountryLabel");
        mainPanel.add(countryLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        countryField = new CountryField();
        countryField.setActionCommand("");
        countryField.setAutoscrolls(false);
        mainPanel.add(countryField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel locationLabel = new MgLabel();
        locationLabel.setText("Geo location:");
        locationLabel.setZz_i18n("Party.GeographicAddressEditForm.LocationLabel");
        mainPanel.add(locationLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        locationField = new MgTextField();
        locationField.setEditable(false);
        mainPanel.add(locationField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        addressLabel.setLabelFor(addressLineTextField);
        postLabel.setLabelFor(zipTextField);
        commentLabel.setLabelFor(descriptionTextArea);
        municipalityLabel.setLabelFor(municipalityComboBox);
        countryLabel.setLabelFor(countryField);
        locationLabel.setLabelFor(locationField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
