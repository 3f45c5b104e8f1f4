package si.quasara.common.data;

/**
 * Interface for objects which generate data or states for other objects.
 * This is done with only getters.
 *
 */
public interface ReadonlyDataProvider<SOURCE, DATA> {
    /**
     * Implementations derive data from target using getters only.
     */
    DATA getData(SOURCE target);
}
