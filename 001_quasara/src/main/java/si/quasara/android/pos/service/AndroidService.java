/*
 * Turns each Android POS HTTP request into a reflective call on RequestHandler. handleRequest
 * checks the device id in the first path segment against the register, then the instanceId query
 * parameter against this process's AndroidRequestValidator. It then checks the requestId against
 * both the in-flight set and the processed set. Next it finds the handler method by action name
 * and argument count and fills its parameters. The method writes into one CsvWriter and one
 * attribute map, which are wrapped into a single csv element as the answer. handleException builds
 * the answer for a failed request. Subclasses supply the register, the logger and the error texts,
 * and every path, header and query lookup reads the injected WebServiceContext.
 */
package si.quasara.android.pos.service;

import com.csvreader.CsvWriter;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.Provider;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.log4j.Logger;

/**
 * HTTP service for the Android POS. A request goes to {service url}/{device id}/{action}/{argument}...,
 * its body is a csv element: the root element line with attributes, then csv records. The action is
 * the name of a RequestHandler method, the arguments fill that method's parameters other than the
 * csv writer and the attributes, in order. The answer is a csv element too: the attributes that the
 * action set, then the records that it wrote.
 * The headers App-Version and Signature carry the client's version and the Base64 signature of the
 * body and device id; the query parameters instanceId and requestId the service instance id that the
 * client read with the version and the request's own id, so that a repeated request is refused.
 */
public abstract class AndroidService implements Provider<Source> {

    public static final String APP_VERSION_HEADER = "App-Version";
    public static final String SIGNATURE_HEADER = "Signature";
    public static final String USER_AGENT_HEADER = "User-Agent";
    public static final String INSTANCE_ID_PARAMETER = "instanceId";
    public static final String REQUEST_ID_PARAMETER = "requestId";

    /**
     * Static, so it is shared by every subclass and instance in the JVM. A requestId stays here
     * only while a request carrying it is running.
     */
    private static final Set<String> requestsInProgress = ConcurrentHashMap.newKeySet();

    @Resource
    protected WebServiceContext context;

    protected abstract String getInvalidRequestIdErrorMessage();

    protected abstract String getInvalidServiceInstanceErrorMessage();

    protected abstract Logger getLogger();

    protected abstract AndroidDevicesRegister getDevicesRegister();

    /**
     * The path after the service URL, such as /dev1/getX/5, and null when there is none.
     */
    protected String getPathInfo() {
        return (String) context.getMessageContext().get(MessageContext.PATH_INFO);
    }

    /**
     * Splitting on '/' and dropping empty pieces makes leading, trailing and doubled slashes
     * harmless: "/d1//act/7/" gives [d1, act, 7].
     */
    private List<String> getPathParts() {
        List<String> parts = new ArrayList<>();
        String pathInfo = getPathInfo();
        if (pathInfo != null) {
            for (String part : pathInfo.split("/")) {
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
        }
        return parts;
    }

    /**
     * The device id is the first path segment, or null when the path has none.
     */
    protected String getDeviceUUID() {
        List<String> parts = getPathParts();
        return parts.isEmpty() ? null : parts.get(0);
    }

    /**
     * Math.min covers the empty path: with no parts the sublist is empty and the result is just
     * "/".
     */
    protected String getPathInfoWithoutDeviceUUID() {
        List<String> parts = getPathParts();
        return "/" + String.join("/", parts.subList(Math.min(1, parts.size()), parts.size()));
    }

    @SuppressWarnings("unchecked")
    private String getHeader(String name) {
        // Header names are matched without regard to case, and of a repeated header only the first
        // value counts.
        Map<String, List<String>> headers = (Map<String, List<String>>) context.getMessageContext().get(MessageContext.HTTP_REQUEST_HEADERS);
        if (headers != null) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (name.equalsIgnoreCase(header.getKey()) && header.getValue() != null && !header.getValue().isEmpty()) {
                    return header.getValue().get(0);
                }
            }
        }
        return null;
    }

    /**
     * The value is not URL-decoded and the first matching pair wins. A pair without '=' is
     * skipped, and the split limit of 2 keeps any further '=' inside the value.
     */
    private String getQueryParameter(String name) {
        String queryString = (String) context.getMessageContext().get(MessageContext.QUERY_STRING);
        if (queryString != null) {
            for (String pair : queryString.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2 && keyValue[0].equals(name)) {
                    return keyValue[1];
                }
            }
        }
        return null;
    }

    protected String getUserAgent() {
        return getHeader(USER_AGENT_HEADER);
    }

    protected String getClientAppVersion() {
        return getHeader(APP_VERSION_HEADER);
    }

    protected AndroidPosVersion getAndroidPosVersion() {
        return new AndroidPosVersion(getClientAppVersion());
    }

    protected String clientVersionInfo() {
        String clientAppVersion = getClientAppVersion();
        return clientAppVersion == null ? "" : " (Client version: " + clientAppVersion + ")";
    }

    /**
     * Clients that sign their requests send the signature header; their requests are checked.
     */
    protected boolean supportsEncryption() {
        return getSignature() != null;
    }

    protected String getSignature() {
        return getHeader(SIGNATURE_HEADER);
    }

    protected String getRequestPayload(Source request) {
        if (request == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // An identity transform serialises the XML Source to bytes, which are then read back
            // as UTF-8.
            TransformerFactory.newInstance().newTransformer().transform(request, new StreamResult(out));
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (TransformerException e) {
            throw new RuntimeException("Cannot read data from request", e);
        }
    }

    /**
     * Runs the RequestHandler method that the request's path names and answers with the attributes
     * and records that it wrote.
     */
    protected String handleRequest(RequestHandler requestHandler) throws Exception {
        // The device is checked first, so an unregistered device is refused before its request id
        // is recorded anywhere.
        String deviceUUID = getDeviceUUID();
        if (!getDevicesRegister().isRegistered(deviceUUID)) {
            throw new AndroidServiceValidationException("Unknown device " + deviceUUID, AndroidServiceValidationException.ExceptionType.INVALID_DEVICE_ID);
        }
        AndroidRequestValidator requestValidator = AndroidRequestValidator.getInstance();
        // A missing instanceId passes. A differing one is an id that this process's validator did
        // not hand out, since each validator draws a random UUID.
        if (!requestValidator.isValidInstanceId(getQueryParameter(INSTANCE_ID_PARAMETER))) {
            throw new AndroidServiceValidationException(getInvalidServiceInstanceErrorMessage(), AndroidServiceValidationException.ExceptionType.INVALID_SERVICE_INSTANCE_ID);
        }
        String requestId = getQueryParameter(REQUEST_ID_PARAMETER);
        // add returns false when the id is already in flight, so of two concurrent copies of one
        // request only the first gets through. Because the refused copy throws before the try, the
        // finally below releases the id only for the copy that added it.
        if (requestId != null && !requestsInProgress.add(requestId)) {
            throw new AndroidServiceValidationException(getInvalidRequestIdErrorMessage(), AndroidServiceValidationException.ExceptionType.INVALID_REQUEST_ID);
        }
        try {
            // Checked inside the try, so the in-flight entry is released even when the request is
            // refused here. A null id never counts as processed.
            if (requestValidator.isProcessed(requestId)) {
                throw new AndroidServiceValidationException(getInvalidRequestIdErrorMessage(), AndroidServiceValidationException.ExceptionType.INVALID_REQUEST_ID);
            }
            List<String> parts = getPathParts();
            if (parts.size() < 2) {
                throw new IllegalArgumentException("No action in request " + getPathInfo());
            }
            // parts[0] is the device id, parts[1] the action and the rest the arguments, so
            // /d1/getX/5/null gives action getX with arguments [5, null].
            List<String> arguments = parts.subList(2, parts.size());
            StringWriter records = new StringWriter();
            CsvWriter csvWriter = new CsvWriter(records, ',');
            Map<String, String> attributes = new LinkedHashMap<>();
            // Overloads are told apart only by how many parameters are neither CsvWriter nor Map.
            // The first match in getMethods order wins, and because the count matches, the
            // argument index below stays within bounds.
            Method method = findMethod(parts.get(1), arguments.size());
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int argument = 0;
            // Every CsvWriter parameter gets the same writer and every Map parameter the same
            // attribute map. Each other parameter takes the next path argument, so arguments bind
            // from left to right.
            for (int i = 0; i < types.length; i++) {
                if (types[i] == CsvWriter.class) {
                    values[i] = csvWriter;
                } else if (types[i] == Map.class) {
                    values[i] = attributes;
                } else {
                    values[i] = convert(arguments.get(argument++), types[i]);
                }
            }
            try {
                method.invoke(requestHandler, values);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof Exception) {
                    throw (Exception) e.getCause();
                }
                throw (Error) e.getCause();
            }
            // Flushed before the records are read; otherwise text still buffered in the CsvWriter
            // would be missing from the answer.
            csvWriter.flush();
            // Marked only after the handler succeeds, so a request whose handler threw can be sent
            // again with the same id.
            requestValidator.markProcessed(requestId);
            return toCsvElement(attributes, records.toString());
        } finally {
            if (requestId != null) {
                requestsInProgress.remove(requestId);
            }
        }
    }

    /**
     * Searches RequestHandler's public methods, inherited ones included, by name and by the count
     * of parameters that path arguments fill. If nothing matches, it throws
     * IllegalArgumentException naming the path.
     */
    private Method findMethod(String action, int argumentCount) {
        for (Method method : RequestHandler.class.getMethods()) {
            if (method.getName().equals(action)
                    && Arrays.stream(method.getParameterTypes()).filter(type -> type != CsvWriter.class && type != Map.class).count() == argumentCount) {
                return method;
            }
        }
        throw new IllegalArgumentException("Unknown request " + getPathInfo());
    }

    private static Object convert(String value, Class<?> type) {
        // "" or "null" in any case means no value for Long and Integer, which then receive null.
        // For long and int, such text goes to valueOf and throws NumberFormatException. Every
        // other parameter type receives the text unchanged.
        boolean empty = value.isEmpty() || value.equalsIgnoreCase("null");
        if (type == long.class || type == Long.class) {
            return empty && type == Long.class ? null : Long.valueOf(value);
        }
        if (type == int.class || type == Integer.class) {
            return empty && type == Integer.class ? null : Integer.valueOf(value);
        }
        return value;
    }

    /**
     * The answer to a request that failed: the error's message for the user, and its type when the
     * service refused the request.
     */
    protected String handleException(String pathInfo, boolean debugLogging, Exception ex) {
        Map<String, String> attributes = new LinkedHashMap<>();
        // Falls back to the simple class name, such as NullPointerException, when the exception
        // has no message.
        attributes.put("error", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.getClass().getSimpleName());
        // Refusals are logged at info level without a stack trace and tagged with errorType so the
        // client can tell them apart. Anything else is logged as an error with its trace.
        if (ex instanceof AndroidServiceValidationException) {
            attributes.put("errorType", ((AndroidServiceValidationException) ex).getExceptionType().name());
            getLogger().info("Request " + pathInfo + " refused: " + ex.getMessage());
        } else {
            getLogger().error("Error while handling request " + pathInfo, ex);
        }
        // A failed answer carries attributes only and no records.
        String content = toCsvElement(attributes, "");
        if (debugLogging) {
            getLogger().info("Response: " + content);
        }
        return content;
    }

    /**
     * Attribute values are escaped for &, < and >, and also for the double quote and line breaks,
     * because they sit inside a double-quoted attribute: a"b becomes a&quot;b. Records get only
     * the first three escapes, and a null value writes an empty attribute.
     */
    private static String toCsvElement(Map<String, String> attributes, String records) {
        StringBuilder element = new StringBuilder("<csv");
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            element.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())
                    .replace("\"", "&quot;").replace("\n", "&#10;").replace("\r", "&#13;")).append('"');
        }
        // Records start on a new line after the opening tag, and the closing tag follows them
        // directly.
        return element.append(">\n").append(escape(records)).append("</csv>").toString();
    }

    /**
     * & is replaced first, so the & of the later &lt; and &gt; is not escaped again.
     */
    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
