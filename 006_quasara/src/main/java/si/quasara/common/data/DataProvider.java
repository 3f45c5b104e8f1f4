/*
 * A read-only provider that can also store data under an Object key.
 */
package si.quasara.common.data;

public interface DataProvider<DATA> extends ReadonlyDataProvider<Object, DATA> {

	void setData(Object key, DATA data);

}
