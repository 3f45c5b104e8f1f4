package si.quasara.common.data;

/**
 * Annotation for marker which can be used on classes for entities which are read from database views.
 */
public @interface ViewEntity {
}
