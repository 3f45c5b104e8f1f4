/*
 * Raises ServiceApiException for HTTP 500 responses through the shared logic in
 * AbstractServiceApiFilter.
 */
package si.quasara.edavki.bon.service;

public class ServiceApiInternalServerErrorFilter extends AbstractServiceApiFilter {
    @Override
    protected int getStatus() {
        return 500;
    }
}
