package si.quasara.blagajna.common.data;

/**
 * Specific product-discount combination exceeds maximum allowed discount.
 */
public class ProductDiscountExceededException
      extends DiscountExceededException
{
  /**
   * Only a localized message is accepted; there is no cause constructor.
   */
  public ProductDiscountExceededException(String localizedMessage) {
    super(localizedMessage);
  }
}
