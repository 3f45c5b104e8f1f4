package si.quasara.mypos.converters;

/**
 * Converts data to DTO
 */
public interface ToDtoConverter<DATA, DTO> {
    /**
     * Converts data to DTO
     */
    DTO toDto(DATA dataClass);
}
