package si.quasara.blagajna.common.util;

/**
 * A setting stored in ComponentStatesContainer: its key within the property name and the class of
 * its value.
 */
public interface ComponentKey {

	String getKey();

	Class getValueClazz();
}
