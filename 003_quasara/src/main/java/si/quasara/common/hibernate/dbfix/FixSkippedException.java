/*
 * Unchecked exception that FixUtils.performFixes catches per fix, logging that fix as skipped.
 */
package si.quasara.common.hibernate.dbfix;

public class FixSkippedException extends RuntimeException{

}
