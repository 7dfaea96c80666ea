package com.dranetra.tasks;

/**
 * Outcome of a task's background work: either a result or the exception that stopped it. A task
 * reports success when getError() is null, whatever the result holds (it may be null).
 *
 * @param <T> type of the result
 */
public class AsyncTaskResult<T> {

    private T result;
    private Exception error;

    /**
     * A success that carries no value.
     */
    public AsyncTaskResult() {
    }

    /**
     * A success carrying the given result, which may be null.
     *
     * @param result the value produced by the task
     */
    public AsyncTaskResult(T result) {
        this.result = result;
    }

    /**
     * A failure carrying the exception that ended the task.
     *
     * @param error the exception to hand to the caller
     */
    public AsyncTaskResult(Exception error) {
        this.error = error;
    }

    /**
     * @return the result, or null for a failure or a success without a value
     */
    public T getResult() {
        return result;
    }

    /**
     * @return the exception of a failure, or null for a success
     */
    public Exception getError() {
        return error;
    }
}
