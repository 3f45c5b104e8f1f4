/*
 * Raises ServiceApiException for HTTP 400 responses through the shared logic in
 * AbstractServiceApiFilter.
 */
package si.quasara.edavki.bon.service;

public class ServiceApiBadRequestFilter extends AbstractServiceApiFilter {
    @Override
    protected int getStatus() {
        return 400;
    }
}
