/*
 * Declares a temporary entity whose long id comes from CompositeHiLoIdGenerator, with max_lo
 * computed as GUID_SEQUENCE_STEP minus one, which is 99.
 */
package si.quasara.blagajna.common.data;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import si.quasara.common.data.Temporary;

@Entity
@Table(name = "guid")
@Temporary
public class Guid {

  /**
   * Changing this value also changes the generator's max_lo, because the annotation derives max_lo
   * from it.
   */
  public static final int GUID_SEQUENCE_STEP = 100;

  //hi/lo generated id, one block of GUID_SEQUENCE_STEP values per hi value
  @Id
  @GeneratedValue(generator = "mgguidgenerator")
  @GenericGenerator(
          name = "mgguidgenerator",
          strategy = "si.quasara.common.hibernate.CompositeHiLoIdGenerator",
          parameters = {
                  @Parameter(name = "max_lo", value = GUID_SEQUENCE_STEP - 1 + "")
          }
  )
  private long id;


}
