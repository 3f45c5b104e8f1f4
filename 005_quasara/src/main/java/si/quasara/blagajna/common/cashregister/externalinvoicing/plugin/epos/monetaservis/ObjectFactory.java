package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element interface
 * in this package.
 *
 * <p>An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups.  Factory methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {


	/**
	 * Create a new ObjectFactory that can be used to create new instances of schema derived classes for this package
	 *
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link ApproveSaleResponse }
	 *
	 */
	public ApproveSaleResponse createApproveSaleResponse() {
		// JAXB finds the classes of this package through this registry, which IePos names in
		// XmlSeeAlso. Each method returns a new instance with every reference field null and every
		// primitive at false or 0. The factory keeps no state, so one instance can be shared.
		return new ApproveSaleResponse();
	}

	/**
	 * Create an instance of {@link ArrayOfString }
	 *
	 */
	public ArrayOfString createArrayOfString() {
		return new ArrayOfString();
	}

	/**
	 * Create an instance of {@link GetPosStatusResponse }
	 *
	 */
	public GetPosStatusResponse createGetPosStatusResponse() {
		return new GetPosStatusResponse();
	}

	/**
	 * Create an instance of {@link GetPosTransactionListCountResponse }
	 *
	 */
	public GetPosTransactionListCountResponse createGetPosTransactionListCountResponse() {
		return new GetPosTransactionListCountResponse();
	}

	/**
	 * Create an instance of {@link ApproveSale }
	 *
	 */
	public ApproveSale createApproveSale() {
		return new ApproveSale();
	}

	/**
	 * Create an instance of {@link InitiateTransactionResponse }
	 *
	 */
	public InitiateTransactionResponse createInitiateTransactionResponse() {
		return new InitiateTransactionResponse();
	}

	/**
	 * Create an instance of {@link GetPosStatus }
	 *
	 */
	public GetPosStatus createGetPosStatus() {
		return new GetPosStatus();
	}

	/**
	 * Create an instance of {@link GetPosTransactionList }
	 *
	 */
	public GetPosTransactionList createGetPosTransactionList() {
		return new GetPosTransactionList();
	}

	/**
	 * Create an instance of {@link CancelTransactionResponse }
	 *
	 */
	public CancelTransactionResponse createCancelTransactionResponse() {
		return new CancelTransactionResponse();
	}

	/**
	 * Create an instance of {@link GetPosTransactionListResponse }
	 *
	 */
	public GetPosTransactionListResponse createGetPosTransactionListResponse() {
		return new GetPosTransactionListResponse();
	}

	/**
	 * Create an instance of {@link ExtensionDataObject }
	 *
	 */
	public ExtensionDataObject createExtensionDataObject() {
		return new ExtensionDataObject();
	}

	/**
	 * Create an instance of {@link PosDataObject }
	 *
	 */
	public PosDataObject createPosDataObject() {
		// PosDataObject has no root element annotation, so it is only read as a nested element, as
		// in the GetPos result.
		return new PosDataObject();
	}

	/**
	 * Create an instance of {@link StatusCheckResponse }
	 *
	 */
	public StatusCheckResponse createStatusCheckResponse() {
		return new StatusCheckResponse();
	}

	/**
	 * Create an instance of {@link ArrayOfTransaction4GetList }
	 *
	 */
	public ArrayOfTransaction4GetList createArrayOfTransaction4GetList() {
		return new ArrayOfTransaction4GetList();
	}

	/**
	 * Create an instance of {@link GetPosTransactionListCount }
	 *
	 */
	public GetPosTransactionListCount createGetPosTransactionListCount() {
		return new GetPosTransactionListCount();
	}

	/**
	 * Create an instance of {@link Transaction4GetList }
	 *
	 */
	public Transaction4GetList createTransaction4GetList() {
		return new Transaction4GetList();
	}

	/**
	 * Create an instance of {@link Hello }
	 *
	 */
	public Hello createHello() {
		return new Hello();
	}

	/**
	 * Create an instance of {@link GetPosResponse }
	 *
	 */
	public GetPosResponse createGetPosResponse() {
		return new GetPosResponse();
	}

	/**
	 * Create an instance of {@link InitiateTransaction }
	 *
	 */
	public InitiateTransaction createInitiateTransaction() {
		// The returned request has no amount and no reference ID. Both are required elements but
		// are simply omitted if left unset, while the two primitives go out as false and 0.
		return new InitiateTransaction();
	}

	/**
	 * Create an instance of {@link StatusCheck }
	 *
	 */
	public StatusCheck createStatusCheck() {
		// The returned request has a null reference ID, which is sent as a missing element rather
		// than refused.
		return new StatusCheck();
	}

	/**
	 * Create an instance of {@link StatusObject }
	 *
	 */
	public StatusObject createStatusObject() {
		// Creates the type used by the INOUT ReturnStatus holder of statusCheck. ApproveSale and
		// CancelTransaction use an Integer there instead.
		return new StatusObject();
	}

	/**
	 * Create an instance of {@link GetPos }
	 *
	 */
	public GetPos createGetPos() {
		return new GetPos();
	}

	/**
	 * Create an instance of {@link CancelTransaction }
	 *
	 */
	public CancelTransaction createCancelTransaction() {
		return new CancelTransaction();
	}

	/**
	 * Create an instance of {@link HelloResponse }
	 *
	 */
	public HelloResponse createHelloResponse() {
		return new HelloResponse();
	}

	/**
	 * Create an instance of {@link TransactionFilter }
	 *
	 */
	public TransactionFilter createTransactionFilter() {
		return new TransactionFilter();
	}

}
