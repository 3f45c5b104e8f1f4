package si.quasara.android.pos.service;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Knows this service instance's id, which the Android POS reads with the version and sends back
 * with its requests, and the ids of the requests already processed, so that a repeated request
 * is not processed twice.
 */
public class AndroidRequestValidator {

    private static final int REMEMBERED_REQUESTS = 10000;

    private static AndroidRequestValidator instance;

    private final String instanceId = UUID.randomUUID().toString();

    private final Set<String> processedRequestIds = Collections.newSetFromMap(new LinkedHashMap<String, Boolean>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > REMEMBERED_REQUESTS;
        }
    });

    public static synchronized AndroidRequestValidator getInstance() {
        if (instance == null) {
            instance = new AndroidRequestValidator();
        }
        return instance;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public boolean isValidInstanceId(String requestInstanceId) {
        return requestInstanceId == null || instanceId.equals(requestInstanceId);
    }

    public synchronized boolean isProcessed(String requestId) {
        return requestId != null && processedRequestIds.contains(requestId);
    }

    public synchronized void markProcessed(String requestId) {
        if (requestId != null) {
            processedRequestIds.add(requestId);
        }
    }
}
