/*
 * Implements the statement service over a generated SOAP port: the constructor obtains one port,
 * points it at the given endpoint with credentials, and keeps it for every later call. getDocument
 * filters remote records by document number and converts the first hit to a Document.
 * createDocument converts a Document, sends it and returns the key the server writes back, and
 * postDocument posts a record by that key, so a caller creates first and posts with the returned
 * key. Each method turns a SOAP fault into the checked service exception, using the fault string
 * as its message.
 */
package si.quasara.harveynorman;

import java.util.Collections;
import java.util.Map;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;
import javax.xml.ws.soap.SOAPFaultException;

import si.quasara.harveynorman.converters.DocumentToStatementHeaderExtConverter;
import si.quasara.harveynorman.converters.StatementHeaderExtToDocumentConverter;
import si.quasara.harveynorman.dto.Document;
import si.quasara.harveynorman.service.StatementHeaderExt;
import si.quasara.harveynorman.service.StatementHeaderExtFields;
import si.quasara.harveynorman.service.StatementHeaderExtFilter;
import si.quasara.harveynorman.service.StatementHeaderExtList;
import si.quasara.harveynorman.service.StatementHeaderExtPort;
import si.quasara.harveynorman.service.StatementHeaderExtService;

/**
 * Strežba Statistics Dokument
 * Spaja se na strežbo kreira dokument in plačilo
 */

public class MSDynamicsStatementSoapService implements MSDynamicsStatementServiceApi {

    /**
     * Single port shared by all calls, so the endpoint and credentials set in the constructor
     * apply to each request.
     */
    private final StatementHeaderExtPort statementHeaderExtService;
    /**
     * Written as the general business posting group on every document that createDocument sends.
     */
    private final String busCode;

    public MSDynamicsStatementSoapService(String endpointUri, String username, String password, String busCode) {
        this.statementHeaderExtService = new StatementHeaderExtService().getStatementHeaderExtPort();
        this.busCode = busCode;
        // Must run before any call, since the port's request context is what carries the endpoint
        // address and the HTTP credentials.
        initContext((BindingProvider) statementHeaderExtService, endpointUri, username, password);
    }

    private void initContext(BindingProvider request, String endpointUri, String username, String password) {
        final Map<String, Object> requestContext = request.getRequestContext();
        requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpointUri);
        requestContext.put(BindingProvider.USERNAME_PROPERTY, username);
        requestContext.put(BindingProvider.PASSWORD_PROPERTY, password);
    }

    @Override
    public Document getDocument(String number) throws MSDynamicsStatementServiceApiException {
        try {
            StatementHeaderExtFilter statementHeaderExtFilter = new StatementHeaderExtFilter();
            statementHeaderExtFilter.setField(StatementHeaderExtFields.DOCUMENT_NO);
            statementHeaderExtFilter.setCriteria(number);

            // One filter on DOCUMENT_NO with the number as criteria; an empty result gives null,
            // otherwise only the first returned record is converted.
            StatementHeaderExtList statementHeaderExtList = statementHeaderExtService.readMultiple(Collections.singletonList(statementHeaderExtFilter), null, 1);
            return statementHeaderExtList.getStatementHeaderExt().isEmpty() ? null  : StatementHeaderExtToDocumentConverter.convert(statementHeaderExtList.getStatementHeaderExt().get(0));
        } catch (SOAPFaultException e) {
            // Only SOAP faults are wrapped here; other runtime errors thrown by the port propagate
            // unchanged to the caller.
            throw new MSDynamicsStatementServiceApiException(e.getFault().getFaultString(), e);
        }
    }

    @Override
    public String createDocument(Document document) throws MSDynamicsStatementServiceApiException {
        try {
            // The JAX-WS Holder is in-out: create replaces holder.value with the record as the
            // server returns it, which is where the key is read from.
            final Holder<StatementHeaderExt> holder = new Holder<>(DocumentToStatementHeaderExtConverter.convert(document, busCode));

            statementHeaderExtService.create(holder);

            return holder.value.getKey();
        } catch (SOAPFaultException e) {
            throw new MSDynamicsStatementServiceApiException(e.getFault().getFaultString(), e);
        }
    }

    @Override
    public void postDocument(String documentKey) throws MSDynamicsStatementServiceApiException {
        try {
            statementHeaderExtService.post(documentKey);
        } catch (SOAPFaultException e) {
            throw new MSDynamicsStatementServiceApiException(e.getFault().getFaultString(), e);
        }
    }

}
