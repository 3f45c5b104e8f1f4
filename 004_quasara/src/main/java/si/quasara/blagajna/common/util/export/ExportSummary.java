package si.quasara.blagajna.common.util.export;

/**
 * Declares no fields or methods.
 */
public class ExportSummary {
}
