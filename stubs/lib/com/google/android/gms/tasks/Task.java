// Stands in for Google Play services' Task: here always an already completed task, holding either its result
// or the exception it failed with; a listener added to it is told at once.
package com.google.android.gms.tasks;

public class Task<TResult> {
	private final TResult result;
	private final Exception exception;

	/** A completed task: failed when exception is not null. */
	public Task(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		listener.onComplete(this);
		return this;
	}

	public boolean isSuccessful() {
		return exception == null;
	}

	public Exception getException() {
		return exception;
	}

	public TResult getResult() {
		// Null on a failed task, where Play services throws RuntimeExecutionException.
		return result;
	}
}
