/*
 * Stand-in for Play services' Task: the stand-ins finish their work before they return one, so a
 * listener added runs at once with the result or the failure.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
    private TResult result;
    private Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }
}
