/*
 * Gives subclasses one cached bidirectional-association view per collection. The four protected
 * getters choose a one-to-many or many-to-many flag and hand off to a private lookup. That lookup
 * scans this instance's list of wrappers and returns the one whose getSourceCollection() is the
 * same object as the argument. If none matches, it builds a new BiDirAssocSet or BiDirAssocList
 * from this object, the two side names and the flag, records it and returns it.
 */
package si.quasara.common.data;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Data {

	/**
	 * Per-instance registry of every wrapper handed out. It is searched linearly on each call, so
	 * lookup cost grows with the number of distinct collections wrapped.
	 */
	private List<BiDirAssocCollection> biDirCollections = new LinkedList<BiDirAssocCollection>();

	protected <T extends Data> Set<T> getOneToManyBiDirAwareSet(Set<T> originalSet, String oneToManyName, String manyToOneName) {
		return getBiDirAwareSet(originalSet, oneToManyName, manyToOneName, false);
	}

	protected <T extends Data> Set<T> getManyToManyBiDirAwareSet(Set<T> originalSet, String thisToOtherName,
			String otherToThisName) {
		return getBiDirAwareSet(originalSet, thisToOtherName, otherToThisName, true);
	}

	protected <T extends Data> List<T> getOneToManyBiDirAwareList(List<T> originalList, String oneToManyName,
			String manyToOneName) {
		return getBiDirAwareList(originalList, oneToManyName, manyToOneName, false);
	}

	protected <T extends Data> List<T> getManyToManyBiDirAwareList(List<T> originalList, String thisToOtherName,
			String otherToThisName) {
		return getBiDirAwareList(originalList, thisToOtherName, otherToThisName, true);
	}

	private <T extends Data> Set<T> getBiDirAwareSet(Set<T> originalSet, String thisToOtherName, String otherToThisName,
			boolean isManyToMany) {
		for (BiDirAssocCollection<?> safeSet : biDirCollections) {
			// Uses identity (==), not equals, so two equal but distinct collections get separate
			// wrappers, while repeated calls with the same collection reuse one wrapper.
			if (safeSet.getSourceCollection() == originalSet) {
				return (Set)safeSet;
			}
		}

		final BiDirAssocSet<T> safeSet = (BiDirAssocSet<T>)new BiDirAssocSet(this, thisToOtherName,
				otherToThisName, isManyToMany);

		// Recording the wrapper here is what lets a later call with the same collection find it
		// instead of creating another.
		biDirCollections.add(safeSet);

		return safeSet;
	}

	private <T extends Data> List<T> getBiDirAwareList(List<T> originalList, String thisSideFieldName,
			String otherSideFieldName, boolean isManyToMany) {
		for (BiDirAssocCollection<?> safeSet : biDirCollections) {
			if (safeSet.getSourceCollection() == originalList) {
				return (List)safeSet;
			}
		}

		final BiDirAssocList<T> safeList = (BiDirAssocList<T>)new BiDirAssocList(this,
				thisSideFieldName, otherSideFieldName, isManyToMany);

		biDirCollections.add(safeList);

		return safeList;
	}

}
