package si.quasara.blagajna.common.util;

/**
 * Told what DatabaseOptimizer is doing, as text to show to the user.
 */
public interface DatabaseOptimizerStatusCallback {

    void updateStatus(String status);
}
