/*
 * Builds one labelled editor row per workstation or organization-unit settings entity, plus a
 * shared common editor. setData creates each row's GuiField, fills it with values pulled by
 * DataProviders and records, per provider column, whether every entity agrees. The common editor
 * then gets the agreed value, or GuiField.UNDEFINED where entities differ. updateData writes each
 * row field's data back through the providers, and isModified compares that data with the
 * providers' current values. Both look rows up in the map that setData fills, so setData must run
 * first.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.EventListenerList;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.GuiFieldFactory;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.common.Pair;
import si.quasara.common.UserException;
import si.quasara.common.data.DataProvider;
import si.quasara.common.data.Entity;
import si.quasara.common.util.ObjectUtils;

public class SettingsItemComponent extends JComponent {

    private GuiField commonEditor;
    /**
     * Keyed by entity in insertion order, so getGuiFieldComponents yields rows in the order the
     * settings were iterated; updateData and isModified skip entities not found here.
     */
    private Map<Entity, Pair<JLabel, GuiField>> map = new LinkedHashMap<>();
    private GuiFieldFactory guiFieldFactory;
    /**
     * Only recorded by setFieldClass; the factory that method installs is what actually creates
     * the fields.
     */
    private Class<? extends GuiField> editorClass;

    public SettingsItemComponent() {
        this(null);
    }

    public SettingsItemComponent(Class<? extends GuiField> fieldClass) {
        if (fieldClass != null) {
            setFieldClass(fieldClass);
        }
    }

    /*
    Returns a DummyGuiField that shows a JLabel when no factory is set.
     */
    protected GuiField createGuiField(Entity entity) {
        // The common editor is created by passing null here, so any factory in use must accept a
        // null entity.
        return guiFieldFactory == null ? new DummyGuiField() : guiFieldFactory.createField(entity);
    }

    public void setData(Collection<? extends Entity> settings, String... propertyNames) {
        setData(settings, createProviders(propertyNames));
    }

    /**
     * Each name becomes a PropertyNamePropertyExtractor at the same index, so column i of the data
     * matches the i-th property name.
     */
    private DataProvider[] createProviders(String... propertyNames) {
        DataProvider[] providers = new DataProvider[propertyNames.length];
        for (int i = 0; i < propertyNames.length; i++) {
            String propertyName = propertyNames[i];
            providers[i] = new PropertyNamePropertyExtractor(propertyName);
        }
        return providers;
    }

    public void setData(Collection<? extends Entity> settings, DataProvider... dataProviders) {
        // An empty collection is rejected here, whereas updateData and isModified simply return
        // for it.
        if (settings.isEmpty()) {
            throw new UserException(I18n.i18n("SettingsItemComponent.NoWorkstationsOrOrgUnits",
                    "There are either no workstations or no organization units to show settings for!"));
        }
        // The common editor is told about a null entity because it edits the value shared by all
        // rows rather than one entity's.
        commonEditor = createGuiField(null);
        if (commonEditor instanceof EntityAwareGuiField) {
            EntityAwareGuiField entityAwareGuiField = (EntityAwareGuiField) commonEditor;
            entityAwareGuiField.setEntity(null);
        }
        // One flag per provider column, starting true; a column's flag turns false once any
        // entity's value differs from the one before it.
        boolean[] objectInColumnEquality = new boolean[dataProviders.length];
        for (int i = 0; i < objectInColumnEquality.length; i++) {
            objectInColumnEquality[i] = true;
        }

        boolean isFirst = true;
        // Holds each provider's value for the entity last processed; after the loop it also
        // becomes the common editor's data.
        Object[] previousObjects = new Object[dataProviders.length];
        for (Entity entity : settings) {
            JLabel label = new JLabel(getLabelText(entity));
            label.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
            GuiField guiField = createGuiField(entity);
            map.put(entity, new Pair<>(label, guiField));

            for (int i = 0; i < dataProviders.length; i++) {
                DataProvider propertyExtractor = dataProviders[i];
                Object currentObject = propertyExtractor.getData(entity);
                Object previousObject = previousObjects[i];
                // Comparing neighbours is enough, since any difference shows up between some
                // adjacent pair: values A, A, B clear the flag at the third entity. The first
                // entity is skipped because nothing precedes it.
                if (!isFirst && ObjectUtils.isDifferent(previousObject, currentObject)) {
                    objectInColumnEquality[i] = false;
                }
                previousObjects[i] = currentObject;
            }
            if (guiField instanceof EntityAwareGuiField) {
                EntityAwareGuiField entityAwareGuiField = (EntityAwareGuiField) guiField;
                entityAwareGuiField.setEntity(entity);
            }
            // A PartialGuiField receives the whole array of column values; any other field
            // receives only the first column, so at least one provider is then required.
            guiField.setData(guiField instanceof PartialGuiField ? previousObjects : previousObjects[0]);
            if (isFirst) {
                isFirst = false;
            }
        }
        // Columns where every entity agreed keep the last entity's value, which equals all the
        // others.
        for (int i = 0; i < objectInColumnEquality.length; i++) {
            boolean allObjectsInColumnAreEqual = objectInColumnEquality[i];
            // if not all objects equal, set undefined
            if (!allObjectsInColumnAreEqual) {
                previousObjects[i] = GuiField.UNDEFINED;
            }
        }
        // For example, two workstations with values 5 and 5 give the common editor 5, while 5 and
        // 7 give it GuiField.UNDEFINED.
        commonEditor.setData(commonEditor instanceof PartialGuiField ? previousObjects : previousObjects[0]);
    }

    public void updateData(Collection<? extends Entity> settings, String... propertyNames) {
        updateData(settings, createProviders(propertyNames));
    }

    /**
     * Writes edited values back using the same column layout as setData, so the providers must
     * come in the same order as they did there.
     */
    public void updateData(Collection<? extends Entity> settings, DataProvider... propertyExtractors) {
        if (settings.isEmpty()) {
            return;
        }
        for (Entity entity : settings) {
            Pair<JLabel, GuiField> pair = map.get(entity);
            if (pair != null) {
                GuiField guiField = pair.getSecond();
                if (guiField instanceof PartialGuiField) {
                    // The field's array is expected to hold at least as many entries as there are
                    // providers.
                    Object[] data = (Object[]) guiField.getData();
                    for (int i = 0; i < propertyExtractors.length; i++) {
                        propertyExtractors[i].setData(entity, data[i]);
                    }
                } else {
                    propertyExtractors[0].setData(entity, guiField.getData());
                }
            }
        }
    }

    /**
     * The row label is the unit's or workstation's name followed by a colon; any other entity type
     * throws, which aborts setData.
     */
    private String getLabelText(Entity entity) {
        if (entity instanceof OrganizationUnitSettings) {
            OrganizationUnitSettings organizationUnitSettings = (OrganizationUnitSettings) entity;
            return organizationUnitSettings.getOrganizationUnit().getName() + ":";
        }
        if (entity instanceof Workstation) {
            return ((Workstation) entity).getName() + ":";
        }
        throw new IllegalArgumentException("Unsupported entity: " + entity);
    }

    public void setGuiFieldFactory(GuiFieldFactory guiFieldFactory) {
        this.guiFieldFactory = guiFieldFactory;
    }

    public Class<? extends GuiField> getEditorClass() {
        return editorClass;
    }

    /**
     * Replaces any factory set earlier with one that builds a fresh instance of the class for
     * every entity, ignoring the entity itself. The class therefore needs an accessible
     * no-argument constructor, and instantiation failures are rethrown unchecked.
     */
    public void setFieldClass(final Class<? extends GuiField> editorClass) {
        this.editorClass = editorClass;
        setGuiFieldFactory(new GuiFieldFactory() {
            @Override
            public GuiField createField(Entity entity) {
                try {
                    return editorClass.newInstance();
                } catch (InstantiationException e) {
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    public GuiField getCommonEditor() {
        return commonEditor;
    }

    public int getRowCount() {
        return map.size();
    }

    /**
     * Returns the map's values in row order, each pairing a label with its editor field.
     */
    public Collection<Pair<JLabel, GuiField>> getGuiFieldComponents() {
        return map.values();
    }

    public boolean isModified(Collection<? extends Entity> settings, String... propertyNames) {
        return isModified(settings, createProviders(propertyNames));
    }

    /**
     * Returns true at the first mismatch between a provider's current value and the row field's
     * data, using the same column layout as updateData; entities without a row are ignored.
     */
    public boolean isModified(Collection<? extends Entity> settings, DataProvider... propertyExtractors) {
        if (settings.isEmpty()) {
            return false;
        }
        for (Entity entity : settings) {
            Pair<JLabel, GuiField> pair = map.get(entity);
            if (pair != null) {
                GuiField guiField = pair.getSecond();
                if (guiField instanceof PartialGuiField) {
                    Object[] data = (Object[]) guiField.getData();
                    for (int i = 0; i < propertyExtractors.length; i++) {
                        Object object1 = propertyExtractors[i].getData(entity);
                        Object object2 = data[i];
                        if (isDifferent(object1, object2)) {
                            return true;
                        }
                    }
                } else {
                    Object object1 = propertyExtractors[0].getData(entity);
                    Object object2 = guiField.getData();
                    if (isDifferent(object1, object2)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * When both values are collections, their contents are passed to ObjectUtils.isDifferent as
     * arrays in iteration order rather than the collections themselves; anything else is passed to
     * it unchanged.
     */
    private boolean isDifferent(Object object1, Object object2) {
        if (object1 instanceof Collection && object2 instanceof Collection) {
            Object[] object1Arr = ((Collection) object1).toArray();
            Object[] object2Arr = ((Collection) object2).toArray();
            return ObjectUtils.isDifferent(object1Arr, object2Arr);
        } else {
            return ObjectUtils.isDifferent(object1, object2);
        }
    }

    /**
     * Placeholder used when no factory is set: it shows a fixed label, ignores incoming data,
     * returns null data and has no listener list.
     */
    private static class DummyGuiField implements GuiField {

        @Override
        public JComponent getFieldComponent() {
            return new JLabel("dummy gui field!");
        }

        @Override
        public void setData(Object data) {
        }

        @Override
        public Object getData() {
            return null;
        }

        @Override
        public void setVisible(boolean visible) {
        }

        @Override
        public void addStateChangedListener(GuiFieldListener listener) {
        }

        @Override
        public void removeStateChangedListener(GuiFieldListener listener) {

        }

        @Override
        public EventListenerList getGuiFieldListeners() {
            return null;
        }
    }
}
