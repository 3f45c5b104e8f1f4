package si.quasara.common.data;

/**
 * Default values for id generation.
 */
public class IdGeneratorDefaults {
    public static final int ID_SUFFIX_SIZE = 1000;
}
