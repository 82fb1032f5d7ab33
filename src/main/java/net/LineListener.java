/*
 * Callbacks the RequestSender receives: onData for response text, onError for failures.
 */
package net;

public interface LineListener {
    void onData(String line);
    void onError(String errMess);
}
