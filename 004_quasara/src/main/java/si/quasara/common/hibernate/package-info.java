/**
 * Registers the package-level generator "mggenerator", backed by CompositeHiLoIdGenerator with
 * max_lo set to 9.
 */
@GenericGenerator(name = "mggenerator", strategy = "si.quasara.common.hibernate.CompositeHiLoIdGenerator", parameters = @Parameter(name = "max_lo", value = "9"))
package si.quasara.common.hibernate;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;
