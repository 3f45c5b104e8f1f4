/*
 * A single-method contract for objects that report a Class through getDataClass.
 */
package si.quasara.blagajna.common.data;

public interface DataClassProvider {
	public Class getDataClass();
}
