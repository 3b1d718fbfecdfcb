/*
 * Carries one request for AccountApi. url holds the operation name that executeRequest reports as
 * the request code, body holds the address that is posted to, and requestId holds the JSON text
 * sent. method defaults to "post".
 */
package ralviza;

import java.util.Map;

public class ProtocolRequest {
    private String url = null;
    private Class<?> modelClass = null;
    private Class<?> responseClass = null;
    private String method = "post";
    private String requestId; // json
    private String body = null;
    private String contentType = null;
    private String encoding = null;
    private Map<String, String> queryParams = null;
    private Map<String, String> headerParams = null;
    private Map<String, String> formParams = null;
    /**
     * Set to true by the constructor; AccountApi's WeChat calls turn it off through setRetryable.
     */
    private boolean retryable;

    public ProtocolRequest() {
        retryable = true;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Class<?> getModelClass() {
        return modelClass;
    }

    public void setModelClass(Class<?> modelClass) {
        this.modelClass = modelClass;
    }

    public Class<?> getResponseClass() {
        return responseClass;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
