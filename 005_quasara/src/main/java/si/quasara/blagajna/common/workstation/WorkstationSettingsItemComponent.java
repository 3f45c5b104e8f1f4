/*
 * Builds, for one setting, a label and a field for each entity plus a common editor, and writes
 * field values back to the entities. setData reads the named properties through getters and gives
 * each entity's field its values. It gives the common editor the shared values, with
 * GuiField.UNDEFINED for any property whose values differ between entities. updateData later
 * copies each field's data back through setters, so it needs the same entities and property names
 * that setData used. Fields come from the factory; setFieldClass installs one that instantiates
 * the editor class by reflection, and with no factory a placeholder field is used.
 */
package si.quasara.blagajna.common.workstation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.EventListenerList;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.settingseditors.EntityAwareGuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.common.Pair;
import si.quasara.common.data.Entity;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.ReflectionUtils;

/**
 * Component showing one setting for several entities - organization unit settings
 * or workstations - with a field per entity and a common editor.
 */
public class WorkstationSettingsItemComponent extends JComponent
{

    private GuiField commonEditor;
    /**
     * LinkedHashMap keeps rows in the order of the settings collection. Entities are the keys, so
     * their equals and hashCode decide lookups in updateData.
     */
    private Map<Entity, Pair<JLabel, GuiField>> map = new LinkedHashMap<Entity, Pair<JLabel, GuiField>>();
    private GuiFieldFactory guiFieldFactory;
    private Class<? extends GuiField> editorClass;

    public WorkstationSettingsItemComponent()
    {
        // this(null) installs a factory wrapping a null class, and the next call removes it so
        // that createGuiField falls back to the dummy field; without it, creating a field would
        // call newInstance on null.
        this(null);
        setGuiFieldFactory(null);
    }

    public WorkstationSettingsItemComponent(Class<? extends GuiField> fieldClass)
    {
        setFieldClass(fieldClass);
    }

    protected GuiField createGuiField(Entity entity)
    {
        // entity is null when the common editor is created.
        return (guiFieldFactory == null ? new DummyGuiField() : guiFieldFactory.createField(entity));
    }

    /**
     * With one property name each field gets the bare value; with several it gets an Object[] in
     * property-name order.
     */
    public void setData(Collection<? extends Entity> settings, String... propertyNames)
    {
        commonEditor = createGuiField(null);
        if (commonEditor instanceof EntityAwareGuiField) {
            EntityAwareGuiField entityAwareGuiField = (EntityAwareGuiField) commonEditor;
            entityAwareGuiField.setEntity(null);
        }

        // are all objects the same?
        boolean[] objectInColumnEquality = new boolean[propertyNames.length];
        for (int i = 0; i < objectInColumnEquality.length; i++) {
            objectInColumnEquality[i] = true;
        }
        boolean isFirst = true;
        Object[] previousObjects = new Object[propertyNames.length];

        for (Entity entity : settings) {
            JLabel label = new JLabel(getLabelText(entity));
            label.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
            GuiField guiField = createGuiField(entity);
            map.put(entity, new Pair<JLabel, GuiField>(label, guiField));

            // gather objects from current entity and set GUI field data
            for (int i = 0; i < propertyNames.length; i++) {
                String propertyName = propertyNames[i];
                Object currentObject = ReflectionUtils.getValueFromGetter(entity, propertyName);
                Object previousObject = previousObjects[i];
                // The first entity has no predecessor to compare with.
                if (!isFirst) {
                    if (ObjectUtils.isDifferent(previousObject, currentObject)) {
                        objectInColumnEquality[i] = false;
                    }
                }
                previousObjects[i] = currentObject;
            }

            if (guiField instanceof EntityAwareGuiField) {
                EntityAwareGuiField entityAwareGuiField = (EntityAwareGuiField) guiField;
                entityAwareGuiField.setEntity(entity);
            }

            // previousObjects holds the current entity's values at this point.
            guiField.setData(propertyNames.length == 1 ? previousObjects[0] : previousObjects);

            if (isFirst) {
                isFirst = false;
            }
        }

        // set common editor data; differing columns become undefined
        for (int i = 0; i < objectInColumnEquality.length; i++) {
            boolean allObjectsInColumnAreEqual = objectInColumnEquality[i];
            if (!allObjectsInColumnAreEqual) {
                previousObjects[i] = GuiField.UNDEFINED;
            }
        }
        commonEditor.setData(propertyNames.length == 1 ? previousObjects[0] : previousObjects);
    }

    public void updateData(Collection<? extends Entity> settings, String... propertyNames)
    {
        for (Entity entity : settings) {
            // An entity that setData never saw has no entry here, so pair is null. With several
            // properties, the field's data must be an Object[] at least as long as propertyNames.
            Pair<JLabel, GuiField> pair = map.get(entity);
            GuiField guiField = pair.getSecond();
            if (propertyNames.length == 1) {
                ReflectionUtils.setValueWithSetter(entity, propertyNames[0], guiField.getData());
            } else {
                Object[] data = (Object[]) guiField.getData();
                for (int i = 0; i < propertyNames.length; i++) {
                    ReflectionUtils.setValueWithSetter(entity, propertyNames[i], data[i]);
                }
            }
        }
    }

    /**
     * Any entity other than organization unit settings or a workstation is rejected, which aborts
     * setData.
     */
    private String getLabelText(Entity entity)
    {
        if (entity instanceof OrganizationUnitSettings) {
            OrganizationUnitSettings organizationUnitSettings = (OrganizationUnitSettings) entity;
            return organizationUnitSettings.getOrganizationUnit().getName() + ":";
        } else if (entity instanceof Workstation) {
            return ((Workstation) entity).getName() + ":";
        } else {
            throw new IllegalArgumentException("Unsupported entity: " + entity);
        }
    }

    public void setGuiFieldFactory(GuiFieldFactory guiFieldFactory)
    {
        this.guiFieldFactory = guiFieldFactory;
    }

    public Class<? extends GuiField> getEditorClass()
    {
        return editorClass;
    }

    /**
     * Replaces any previous factory. The class needs an accessible no-arg constructor; failures
     * are wrapped in RuntimeException when a field is created, not here.
     */
    public void setFieldClass(final Class<? extends GuiField> editorClass)
    {
        this.editorClass = editorClass;
        setGuiFieldFactory(new GuiFieldFactory()
        {
            @Override
            public GuiField createField(Entity entity)
            {
                try {
                    return (editorClass.newInstance());
                } catch (InstantiationException e) {
                    throw (new RuntimeException(e));
                } catch (IllegalAccessException e) {
                    throw (new RuntimeException(e));
                }
            }
        });
    }

    public GuiField getCommonEditor()
    {
        return (commonEditor);
    }

    public int getRowCount()
    {
        return map.size();
    }

    public Collection<Pair<JLabel, GuiField>> geGuiFieldComponents()
    {
        // Live view of the map's values, in row order.
        return map.values();
    }

    /**
     * Placeholder without state: setData is ignored, getData returns null and listeners are not
     * kept.
     */
    private static class DummyGuiField implements GuiField
    {

        @Override
        public JComponent getFieldComponent()
        {
            return new JLabel("dummy gui field!");
        }

        @Override
        public void setData(Object data)
        {
        }

        @Override
        public Object getData()
        {
            return null;
        }

        @Override
        public void setVisible(boolean visible)
        {
        }

        @Override
        public void addStateChangedListener(GuiFieldListener listener)
        {
        }

        @Override
        public void removeStateChangedListener(GuiFieldListener listener)
        {
        }

        @Override
        public EventListenerList getGuiFieldListeners()
        {
            return null;
        }
    }

}
