/*
 * Assigns addresses from an AddressGenerator to a Form subclass and to each of its widget-typed
 * instance fields, then uses them to fill form instances. The constructor takes one address for
 * the form, then one per eligible field in field-name order, so the same class and generator state
 * yield the same numbering. prepareFile creates one throwaway instance to capture its File.
 * initialize builds a fresh widget for each recorded field, gives it its address, stores it in the
 * field and adds it to the form.
 */
package si.quasara.mobile.orderman.sol.preloader;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.quasara.mobile.orderman.sol.File;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Form;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Widget;

public class FormDescriptor 
{
    private int formAddress;
    /**
     * Keys are reflected fields already made accessible; values are their assigned addresses.
     */
    private Map<Field, Integer> fieldToAddressMap = new HashMap();
    private Class<? extends Form> clazz;
    private File file;

    public FormDescriptor(Class<? extends Form> clazz,
            AddressGenerator addressGenerator)
    {
        this.clazz = clazz;
        
        this.formAddress = addressGenerator.nextAddress();
        // Logged in hex, e.g. address 10 prints as 000a.
        System.out.println("Form " + clazz.getSimpleName() + ": " + String.format("%04x", formAddress));
        initializeFieldToAddressMap(clazz, addressGenerator);
    }

    private void initializeFieldToAddressMap(Class<? extends Form> clazz,
            AddressGenerator addressGenerator)
    {
        // Sorting by name keeps address numbering stable, since getDeclaredFields returns fields
        // in no guaranteed order; only fields declared on this class itself are seen.
        for (Field field : getDeclaredFieldsSortedByName(clazz))
        {
            // Static and final fields are skipped, because initialize sets each field per
            // instance.
            if (Modifier.isStatic(field.getModifiers()) || 
                    Modifier.isFinal(field.getModifiers()))
            {
                continue;
            }
            
            if (!isWidgetField(field))
            {
                continue;
            }
            
            // Required so that field.set in initialize can write private fields.
            field.setAccessible(true);
            
            int address = addressGenerator.nextAddress();
            System.out.println("  Field " + field.getName() + ": " + String.format("%04x", address));
            fieldToAddressMap.put(field, address);
        }
    }

    private boolean isWidgetField(Field field)
    {
        // Accepts fields whose declared type is Widget or any subtype of it.
        return Widget.class.isAssignableFrom(field.getType());
    }

    private static List<Field> getDeclaredFieldsSortedByName(
            Class<? extends Form> clazz)
    {
        List<Field> fields = new ArrayList(Arrays.asList(clazz.getDeclaredFields()));
        Collections.sort(fields, new Comparator<Field>()
        {
            @Override
            public int compare(Field o1, java.lang.reflect.Field o2)
            {
                return o1.getName().compareTo(o2.getName());
            }
        });
        
        return fields;
    }

    public void prepareFile()
    {
        try
        {
            // Needs an accessible no-argument constructor; the checked reflection exceptions are
            // rethrown as RuntimeException.
            Form form = clazz.newInstance();
            
            this.file = form.getFile();
        } 
        catch (InstantiationException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    public void initialize(Form f)
    {
        f.setAddress(formAddress);
        
        try
        {
            // Widgets are added to the form in HashMap iteration order, not in name order.
            for (Map.Entry<Field, Integer> entry : fieldToAddressMap.entrySet())
            {
                Field field = entry.getKey();
                int address = entry.getValue();
                Class<? extends Widget> widgetClass = (Class<? extends Widget>)field.getType();
                // The field's declared type must be a concrete class with a no-argument
                // constructor.
                Widget widget = widgetClass.newInstance();
                widget.setAddress(address);
                field.set(f, widget);
                f.add(widget);
            }
        } 
        catch (InstantiationException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    public File getFile()
    {
        return file;
    }
}
