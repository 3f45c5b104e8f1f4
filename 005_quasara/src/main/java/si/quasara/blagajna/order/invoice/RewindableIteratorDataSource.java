/*
 * Base JasperReports data source that walks a collection with an iterator. next() advances and
 * remembers the element for subclasses to read fields from. moveFirst() starts a fresh iterator
 * over the same collection, so the report can read the rows again.
 */
package si.quasara.blagajna.order.invoice;

import java.util.Collection;
import java.util.Iterator;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRRewindableDataSource;

public abstract class RewindableIteratorDataSource<E> implements JRRewindableDataSource {
  protected Collection<E> collection;
  protected Iterator<E> iterator;
  private E currentElement;

  /**
   * With this constructor, setCollection must be called before next().
   */
  protected RewindableIteratorDataSource() {}

  protected RewindableIteratorDataSource(Collection<E> collection) {
    this.setCollection(collection);
  }

  /**
   * Setting a new collection also restarts iteration from its first element.
   */
  public void setCollection(Collection<E> collection) {
    this.collection = collection;
    this.iterator = this.collection.iterator();
  }

  public boolean next() throws JRException {
    if (!iterator.hasNext()) return false;
    currentElement = iterator.next();
    return true;
  }

  protected E getCurrentElement() {
    return currentElement;
  }

  public void moveFirst() throws JRException {
    this.iterator = collection.iterator();
  }
}
