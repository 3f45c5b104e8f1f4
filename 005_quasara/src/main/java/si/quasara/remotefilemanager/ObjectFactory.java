package si.quasara.remotefilemanager;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the si.quasara.remotefilemanager package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * These are the element names for the JAXBElement wrappers below. Each local name must equal
     * the localName in the matching RequestWrapper or ResponseWrapper on RemoteFileManager, or
     * messages will not bind to these types. All of them share the namespace declared in
     * package-info.
     */
    private final static QName _ExistsResponse_QNAME = new QName("http://remotefilemanager.quasara.si/", "existsResponse");
    private final static QName _GetFileSize_QNAME = new QName("http://remotefilemanager.quasara.si/", "getFileSize");
    private final static QName _Append_QNAME = new QName("http://remotefilemanager.quasara.si/", "append");
    private final static QName _GetFileSizeResponse_QNAME = new QName("http://remotefilemanager.quasara.si/", "getFileSizeResponse");
    private final static QName _GetAddress_QNAME = new QName("http://remotefilemanager.quasara.si/", "getAddress");
    /**
     * This capitalised name follows the fault's name in the WebFault annotation on
     * RemoteFileManagerException_Exception. Both must stay identical so the fault detail maps to
     * RemoteFileManagerException.
     */
    private final static QName _RemoteFileManagerException_QNAME = new QName("http://remotefilemanager.quasara.si/", "RemoteFileManagerException");
    private final static QName _GetAddressResponse_QNAME = new QName("http://remotefilemanager.quasara.si/", "getAddressResponse");
    private final static QName _Read_QNAME = new QName("http://remotefilemanager.quasara.si/", "read");
    private final static QName _Exists_QNAME = new QName("http://remotefilemanager.quasara.si/", "exists");
    private final static QName _Write_QNAME = new QName("http://remotefilemanager.quasara.si/", "write");
    private final static QName _ReadResponse_QNAME = new QName("http://remotefilemanager.quasara.si/", "readResponse");
    private final static QName _WriteResponse_QNAME = new QName("http://remotefilemanager.quasara.si/", "writeResponse");
    private final static QName _AppendResponse_QNAME = new QName("http://remotefilemanager.quasara.si/", "appendResponse");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: si.quasara.remotefilemanager
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Append }
     * 
     */
    public Append createAppend() {
        // Each no-argument factory returns a fresh instance with every field null.
        return new Append();
    }

    /**
     * Create an instance of {@link ExistsResponse }
     * 
     */
    public ExistsResponse createExistsResponse() {
        return new ExistsResponse();
    }

    /**
     * Create an instance of {@link AppendResponse }
     * 
     */
    public AppendResponse createAppendResponse() {
        return new AppendResponse();
    }

    /**
     * Create an instance of {@link Write }
     * 
     */
    public Write createWrite() {
        return new Write();
    }

    /**
     * Create an instance of {@link GetFileSize }
     * 
     */
    public GetFileSize createGetFileSize() {
        return new GetFileSize();
    }

    /**
     * Create an instance of {@link GetAddress }
     * 
     */
    public GetAddress createGetAddress() {
        return new GetAddress();
    }

    /**
     * Create an instance of {@link RemoteFileManagerException }
     * 
     */
    public RemoteFileManagerException createRemoteFileManagerException() {
        // This is the fault bean, a plain data holder rather than a Throwable. The type that is
        // actually thrown is RemoteFileManagerException_Exception.
        return new RemoteFileManagerException();
    }

    /**
     * Create an instance of {@link Read }
     * 
     */
    public Read createRead() {
        return new Read();
    }

    /**
     * Create an instance of {@link GetAddressResponse }
     * 
     */
    public GetAddressResponse createGetAddressResponse() {
        return new GetAddressResponse();
    }

    /**
     * Create an instance of {@link GetFileSizeResponse }
     * 
     */
    public GetFileSizeResponse createGetFileSizeResponse() {
        return new GetFileSizeResponse();
    }

    /**
     * Create an instance of {@link Exists }
     * 
     */
    public Exists createExists() {
        return new Exists();
    }

    /**
     * Create an instance of {@link ReadResponse }
     * 
     */
    public ReadResponse createReadResponse() {
        return new ReadResponse();
    }

    /**
     * Create an instance of {@link WriteResponse }
     * 
     */
    public WriteResponse createWriteResponse() {
        return new WriteResponse();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ExistsResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://remotefilemanager.quasara.si/", name = "existsResponse")
    public JAXBElement<ExistsResponse> createExistsResponse(ExistsResponse value) {
        // None of the bean classes has @XmlRootElement, so they cannot be marshalled as a root
        // element alone. The wrapper supplies the element name. The null scope makes each a global
        // element declaration, and @XmlElementDecl lets JAXB unmarshal an element with that name
        // into this type.
        return new JAXBElement<ExistsResponse>(_ExistsResponse_QNAME, ExistsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFileSize }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://remotefilemanager.quasara.si/", name = "getFileSize")
    public JAXBElement<GetFileSize> createGetFileSize(GetFileSize value) {
        return new JAXBElement<GetFileSize>(_GetFileSize_QNAME, GetFileSize.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Append }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://remotefilemanager.quasara.si/", name = "append")
    public JAXBElement<Append> createAppend(Append value) {
        return new JAXBElement<Append>(_Append_QNAME, Append.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetFileSizeResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://remotefilemanager.quasara.si/", name = "getFileSizeResponse")
    public JAXBElement<GetFileSizeResponse> createGetFileSizeResponse(GetFileSizeResponse value) {
        return new JAXBElement<GetFileSizeResponse>(_GetFileSizeResponse_QNAME, GetFileSizeResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAddress }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://remotefilemanager.quasara.si/", name = "getAddress")
    public JAXBElement<GetAddress> createGetAddress(GetAddress value) {
        return new JAXBElement<GetAddress>(_GetAddress_QNAME, GetAddress.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RemoteFileManagerException }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://remotefilemanager.quasara.si/", name = "RemoteFileManagerException")
    public JAXBElement<RemoteFileManagerException> createRemoteFileManagerException(RemoteFileManagerException value) {
        // A SOAP fault detail with this element name unmarshals here and then becomes the
        // faultInfo of the thrown exception.
        return new JAXBElement<RemoteFileManagerException>(_RemoteFileManagerException_QNAME, RemoteFileManagerException.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetAddressResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://remotefilemanager.quasara.si/", name = "getAddressResponse")
    public JAXBElement<GetAddressResponse> createGetAddressResponse(GetAddressResponse value) {
        return new JAXBElement<GetAddressResponse>(_GetAddressResponse_QNAME, GetAddressResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Read }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://remotefilemanager.quasara.si/", name = "read")
    public JAXBElement<Read> createRead(Read value) {
        return new JAXBElement<Read>(_Read_QNAME, Read.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Exists }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://remotefilemanager.quasara.si/", name = "exists")
    public JAXBElement<Exists> createExists(Exists value) {
        return new JAXBElement<Exists>(_Exists_QNAME, Exists.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Write }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://remotefilemanager.quasara.si/", name = "write")
    public JAXBElement<Write> createWrite(Write value) {
        return new JAXBElement<Write>(_Write_QNAME, Write.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReadResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://remotefilemanager.quasara.si/", name = "readResponse")
    public JAXBElement<ReadResponse> createReadResponse(ReadResponse value) {
        return new JAXBElement<ReadResponse>(_ReadResponse_QNAME, ReadResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link WriteResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://remotefilemanager.quasara.si/", name = "writeResponse")
    public JAXBElement<WriteResponse> createWriteResponse(WriteResponse value) {
        return new JAXBElement<WriteResponse>(_WriteResponse_QNAME, WriteResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AppendResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://remotefilemanager.quasara.si/", name = "appendResponse")
    public JAXBElement<AppendResponse> createAppendResponse(AppendResponse value) {
        return new JAXBElement<AppendResponse>(_AppendResponse_QNAME, AppendResponse.class, null, value);
    }

}
