package si.quasara.common.collection;

/**
 * Slušalec za spremembe kolekcije.
 * 
 * Hranimo seznam slušalcev, da lahko kontejnerske komponente na spremembe odzovejo in pobrišejo ali dodajo vizualno komponento, ki smo ji dodali t.č.
 * 
 * @see CollectionWithListener
 * 
 * @param <T>
 */
public interface CollectionListener<T> {

	/**
	 * Dodan element v kolekcijo.
	 * 
	 * @param element
	 */
	void elementAdded(T element);

	/**
	 * Izbrisan element.
	 * 
	 * @param element
	 */
	void elementRemoved(T element);
}
