/*
 * Supplies one factory method for each bound request, reply and record class of the statement
 * service binding, so that a JAXB context built from this package can find every class in it. Each
 * method takes no arguments and returns a new instance from the class's no-argument constructor.
 * Nothing is cached or shared between calls. Request classes such as Read or Post pair with reply
 * classes named with a Result suffix. The record and list classes near the end make up the nested
 * content of a statement header.
 */
package si.quasara.harveynorman.service;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
    /**
     * Returns a fresh Delete request that has not been filled in, and the caller sets its fields
     * before marshalling. Every method below follows this same pattern for its own type.
     */
    public Delete createDelete() {
        return new Delete();
    }

    public UpdateMultiple createUpdateMultiple() {
        return new UpdateMultiple();
    }

    /**
     * ReadMultipleResult carries this list wrapper. The wrapper's getter creates its inner list on
     * first access, so a freshly created wrapper can be filled without further setup.
     */
    public StatementHeaderExtList createStatementHeaderExtList() {
        return new StatementHeaderExtList();
    }

    public ReadByRecIdResult createReadByRecIdResult() {
        return new ReadByRecIdResult();
    }

    public StatementHeaderExt createStatementHeaderExt() {
        return new StatementHeaderExt();
    }

    public DeleteStatementLinesExternalResult createDeleteStatementLinesExternalResult() {
        return new DeleteStatementLinesExternalResult();
    }

    public Update createUpdate() {
        return new Update();
    }

    public UpdateResult createUpdateResult() {
        return new UpdateResult();
    }

    public DeleteStatementLinesExternal createDeleteStatementLinesExternal() {
        return new DeleteStatementLinesExternal();
    }

    public Read createRead() {
        return new Read();
    }

    public ReadMultipleResult createReadMultipleResult() {
        return new ReadMultipleResult();
    }

    public Create createCreate() {
        return new Create();
    }

    public CreateMultipleResult createCreateMultipleResult() {
        return new CreateMultipleResult();
    }

    public DeleteStatementNivelationExternalResult createDeleteStatementNivelationExternalResult() {
        return new DeleteStatementNivelationExternalResult();
    }

    public DeleteSafeStatementLineForm createDeleteSafeStatementLineForm() {
        return new DeleteSafeStatementLineForm();
    }

    public DeleteStatementShipmentLineForm createDeleteStatementShipmentLineForm() {
        return new DeleteStatementShipmentLineForm();
    }

    public DeleteStatementLinesExternalSpec createDeleteStatementLinesExternalSpec() {
        return new DeleteStatementLinesExternalSpec();
    }

    public DeleteStatementDivisionExternalResult createDeleteStatementDivisionExternalResult() {
        return new DeleteStatementDivisionExternalResult();
    }

    public IsUpdatedResult createIsUpdatedResult() {
        return new IsUpdatedResult();
    }

    public GetRecIdFromKeyResult createGetRecIdFromKeyResult() {
        return new GetRecIdFromKeyResult();
    }

    public PostResult createPostResult() {
        return new PostResult();
    }

    public ReadMultiple createReadMultiple() {
        return new ReadMultiple();
    }

    /**
     * A new filter starts with both field and criteria null. Both are declared required in the
     * binding, so they are set before the filter is sent.
     */
    public StatementHeaderExtFilter createStatementHeaderExtFilter() {
        return new StatementHeaderExtFilter();
    }

    public DeleteResult createDeleteResult() {
        return new DeleteResult();
    }

    public GetRecIdFromKey createGetRecIdFromKey() {
        return new GetRecIdFromKey();
    }

    public Post createPost() {
        return new Post();
    }

    public ReadResult createReadResult() {
        return new ReadResult();
    }

    public DeleteStatementLinesExternalSpecResult createDeleteStatementLinesExternalSpecResult() {
        return new DeleteStatementLinesExternalSpecResult();
    }

    public DeleteStatementNivelationExternal createDeleteStatementNivelationExternal() {
        return new DeleteStatementNivelationExternal();
    }

    public DeleteStatementIncExpExternalFormResult createDeleteStatementIncExpExternalFormResult() {
        return new DeleteStatementIncExpExternalFormResult();
    }

    public DeleteStatementIncExpExternalForm createDeleteStatementIncExpExternalForm() {
        return new DeleteStatementIncExpExternalForm();
    }

    public CreateResult createCreateResult() {
        return new CreateResult();
    }

    public CreateMultiple createCreateMultiple() {
        return new CreateMultiple();
    }

    public DeleteSafeStatementLineFormResult createDeleteSafeStatementLineFormResult() {
        return new DeleteSafeStatementLineFormResult();
    }

    public DeleteStatementDivisionExternal createDeleteStatementDivisionExternal() {
        return new DeleteStatementDivisionExternal();
    }

    public ReadByRecId createReadByRecId() {
        return new ReadByRecId();
    }

    public UpdateMultipleResult createUpdateMultipleResult() {
        return new UpdateMultipleResult();
    }

    public IsUpdated createIsUpdated() {
        return new IsUpdated();
    }

    public DeleteStatementShipmentLineFormResult createDeleteStatementShipmentLineFormResult() {
        return new DeleteStatementShipmentLineFormResult();
    }

    /**
     * The types from here on are the ones StatementHeaderExt nests. For example, its
     * statementLinesExternal field is a StatementLinesExternalList and its safeStatementLineForm
     * field is a StatementPaymentExternalList.
     */
    public StatementShipmentExternalList createStatementShipmentExternalList() {
        return new StatementShipmentExternalList();
    }

    public StatementShipmentExternal createStatementShipmentExternal() {
        return new StatementShipmentExternal();
    }

    public StatementPaymentExternalList createStatementPaymentExternalList() {
        return new StatementPaymentExternalList();
    }

    public StatementPaymentExternal createStatementPaymentExternal() {
        return new StatementPaymentExternal();
    }

    public InvoiceDivisionExtRclEd createInvoiceDivisionExtRclEd() {
        return new InvoiceDivisionExtRclEd();
    }

    public StatementIncExpExternal createStatementIncExpExternal() {
        return new StatementIncExpExternal();
    }

    public StatementLinesExternalSpec createStatementLinesExternalSpec() {
        return new StatementLinesExternalSpec();
    }

    public StatementNivelationExternal createStatementNivelationExternal() {
        return new StatementNivelationExternal();
    }

    public StatementNivelationExternalList createStatementNivelationExternalList() {
        return new StatementNivelationExternalList();
    }

    public StatementLinesExternalList createStatementLinesExternalList() {
        return new StatementLinesExternalList();
    }

    public StatementLinesExternal createStatementLinesExternal() {
        return new StatementLinesExternal();
    }

    public StatementLinesExternalSpecList createStatementLinesExternalSpecList() {
        return new StatementLinesExternalSpecList();
    }

    /**
     * StatementHeaderExt exposes this list type under the StatementDivisionExternal element name,
     * not a name that matches the type.
     */
    public InvoiceDivisionExtRclEdList createInvoiceDivisionExtRclEdList() {
        return new InvoiceDivisionExtRclEdList();
    }

    public StatementIncExpExternalList createStatementIncExpExternalList() {
        return new StatementIncExpExternalList();
    }
}
