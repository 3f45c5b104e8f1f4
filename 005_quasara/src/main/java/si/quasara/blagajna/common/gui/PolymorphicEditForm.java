/*
 * A form that can be told which concrete data class to edit.
 */
package si.quasara.blagajna.common.gui;

public interface PolymorphicEditForm {

	void setDataClass(Class clazz);

}
