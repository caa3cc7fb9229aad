package com.igaworks.util.bolts_task;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Stand-in for the framework's task class: a thin wrapper handing on to bolts.Task
 * (bolts-tasks 1.4.0), which cannot be subclassed from outside its package.
 */
public class Task<TResult> {
	public static final ExecutorService BACKGROUND_EXECUTOR = bolts.Task.BACKGROUND_EXECUTOR;

	private final bolts.Task<TResult> task;

	private Task(bolts.Task<TResult> task) {
		this.task = task;
	}

	public static Task<Void> delay(long delay) {
		return new Task<Void>(bolts.Task.delay(delay));
	}

	public <TContinuationResult> Task<TContinuationResult> continueWith(final Continuation<TResult, TContinuationResult> continuation, Executor executor) {
		return new Task<TContinuationResult>(task.continueWith(new bolts.Continuation<TResult, TContinuationResult>() {
			@Override
			public TContinuationResult then(bolts.Task<TResult> t) throws Exception {
				return continuation.then(new Task<TResult>(t));
			}
		}, executor));
	}
}
