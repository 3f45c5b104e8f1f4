/*
 * Two-way mapping between a domain class and its service DTO; some implementations support only
 * one direction.
 */
package si.quasara.edavki.bon.service.converters;

public interface Converter<DATA, DTO> {

    DTO toDto(DATA dataClass);

    DATA fromDto(DTO dto);
}
