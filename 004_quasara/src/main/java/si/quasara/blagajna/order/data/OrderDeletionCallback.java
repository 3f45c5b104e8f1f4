package si.quasara.blagajna.order.data;

/**
 * Callback to check whether order can be safely deleted.
 */
public interface OrderDeletionCallback {

  /**
   * Should throw exception if the order can't be deleted.
   * @param order the order
   */
  void verifyDeletion(Order order);
}
