/*
 * Holds an immutable POST description for AmieLocalHubCommunicator.post: the path appended to the
 * hub URL, the form fields, the class Gson parses a success body into and the class for a JSON
 * error body.
 */
package com.calrarex.amie.local;

import java.util.Map;

import javax.annotation.Nullable;

public class PostRequest<T, K> {

    private final String path;
    private final Class<T> successResponseClass;
    private final Map<String,String> params;
    private final Class<K> failureResponseClass;

    /**
     * params may be null, as marked, and the map is stored as given, not copied, so later changes
     * by the caller show up in what post sends.
     */
    public PostRequest(
            final String path,
            @Nullable final Map<String,String> params,
            final Class<T> successResponseClass,
            final Class<K> failureResponseClass) {
        this.path = path;
        this.successResponseClass = successResponseClass;
        this.params = params;
        this.failureResponseClass = failureResponseClass;
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Class<T> getSuccessResponseClass() {
        return successResponseClass;
    }

    public Class<K> getFailureResponseClass() {
        return failureResponseClass;
    }
}
