package com.igaworks.util.bolts_task;

/**
 * Stand-in for the framework's task continuation: the same shape as bolts.Continuation,
 * taking the wrapper Task.
 */
public interface Continuation<TTaskResult, TContinuationResult> {
	TContinuationResult then(Task<TTaskResult> task) throws Exception;
}
