/*
 * Signals a finished load with 0 on success or with an error string resource id.
 */
package ru.mivavik.agrikhno.adapter;

public interface LoadDataCallBack {
    void dataIsLoaded(int resultMessageId);
}
