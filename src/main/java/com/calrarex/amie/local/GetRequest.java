/*
 * Holds an immutable GET description for AmieLocalHubCommunicator.get: the path appended to the
 * hub URL and the class Gson parses a success body into, plus a failure class.
 */
package com.calrarex.amie.local;

public class GetRequest<T, K> {

    private final String path;
    private final Class<T> successResponseClass;
    private final Class<K> failureResponseClass;

    /**
     * Nothing is checked; a null path would be concatenated into the URL as the text "null".
     */
    public GetRequest(final String path, final Class<T> successResponseClass, final Class<K> failureResponseClass) {
        this.path = path;
        this.successResponseClass = successResponseClass;
        this.failureResponseClass = failureResponseClass;
    }

    public String getPath() {
        return path;
    }

    public Class<T> getSuccessResponseClass() {
        return successResponseClass;
    }

    public Class<K> getFailureResponseClass() {
        return failureResponseClass;
    }
}
