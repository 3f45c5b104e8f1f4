package si.quasara.common.data;

/**
 * Annotation to show that some database table is used for temporary data.
 */
public @interface Temporary {
}
