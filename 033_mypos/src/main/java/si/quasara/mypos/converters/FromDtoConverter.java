package si.quasara.mypos.converters;

/**
 * Converting DTOs to data classes.
 */
public interface FromDtoConverter<DTO, DATA> {
    /**
     * Converts DTO to data.
     */
    DATA fromDto(DTO dto);

}
