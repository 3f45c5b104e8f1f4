/*
 * Groups party summaries under a VAT key reduced by StringUtils.extractDigits, so differently
 * formatted numbers with the same digits share one list; removeSingles then keeps only groups of
 * two or more.
 */
package si.quasara.blagajna.party.joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import si.quasara.common.util.StringUtils;

public class JoinCandidates extends HashMap<String, List<DuplicatePartySummary>> {

  /**
   * Doda objekt, ki je morebitni kandidat za join.
   * @param summary
   */
  public void add(DuplicatePartySummary summary) {
    String vatNumber = summary.getVatNumber();
    vatNumber = StringUtils.extractDigits(vatNumber);
    if ( containsKey(vatNumber) ) {
      get(vatNumber).add(summary);
    } else {
      List<DuplicatePartySummary> duplicates = new ArrayList<DuplicatePartySummary>();
      duplicates.add(summary);
      put(vatNumber, duplicates);
    }
  }

  // odstrani entrye iz mape, ki imajo po 1 elementu v seznamu vrednosti
  public void removeSingles() {
    String key;
    for (Iterator<String> keysIterator = keySet().iterator(); keysIterator.hasNext(); ) {
      key = keysIterator.next();
      if (get(key).size() == 1) {
        // Removing through the iterator avoids a ConcurrentModificationException from the key set.
        keysIterator.remove();
      }
    }
  }

  public Iterator<String> getKeysIterator() {
    // A live key-set iterator: changing the map while it is in use makes it fail.
    return keySet().iterator();
  }


}
