/*
 * Service type codes, marshalled by constant name; Data defaults to G.
 */
package si.quasara.edavki.bon.service.dto.document;

public enum Bon21ServiceType {
    G,
    T,
    S,
    K;
}
