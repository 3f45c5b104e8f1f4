package si.quasara.common.data;

/**
 * Interface signals names for implementer to be more easily used in generic controls.
 *
 */
public interface HasName {
    /**
     * Name used to present the implementer in generic controls.
     */
    String getName();
}
