/*
 * Buffers progress and result callbacks in arrival order while no receiver is attached, and passes
 * them straight on once one is. A single shared instance sits between the code that reports
 * outcomes and whoever listens. setCallback with a receiver replays the stored calls in order and
 * empties the buffer. setCallback(null) sends later calls back into the buffer. Every public
 * method locks the instance, so buffering, replay and direct delivery never interleave.
 */
package com.draroren.corelibrary.model;

import com.draroren.corelibrary.Callback;
import com.draroren.corelibrary.util.VLog;

import java.util.ArrayList;

public class ResultHandlerQueue implements Callback {
	/**
	 * Created lazily by getInstance. The lock on getInstance keeps two threads from each building
	 * an instance.
	 */
	private static ResultHandlerQueue INSTANCE = null;

	private static final String TAG = "ResultHandlerQueue";

	private Callback mCallback;

	/**
	 * Holds ProgressStatus and Result entries, oldest first. It is only added to while mCallback
	 * is null.
	 */
	private final ArrayList<Object> mResultHandlerQueue;

	public static synchronized ResultHandlerQueue getInstance() {
		if (INSTANCE == null)
			INSTANCE = new ResultHandlerQueue();
		return INSTANCE;
	}


	private ResultHandlerQueue() {
		VLog.d(TAG, "ResultHandlerQueue constructor.");
		mResultHandlerQueue = new ArrayList<Object>();
		mCallback = null;
	}

	public synchronized void setCallback(Callback callback) {
		mCallback = callback;
		// The receiver is stored before the replay loop. If it calls executionProgress or
		// executionResult from inside the loop, the reentrant lock lets it in and the call goes
		// straight through, instead of adding to the list being iterated.
		if (mResultHandlerQueue.isEmpty()) {
			VLog.d(TAG, "There is no callback invocation in queue.");
		} else {
			if (mCallback != null) {
				VLog.d(TAG, "Firing callback calls stored in queue.");
				for (Object handler : mResultHandlerQueue) {
					if (handler instanceof ProgressStatus) {
						VLog.d(TAG, "Executing progress call...");
						mCallback.executionProgress(
								((ProgressStatus)handler).getId(),
								((ProgressStatus)handler).getProgress(),
								((ProgressStatus)handler).getStatus()
						);
					} else if (handler instanceof Result) {
						VLog.d(TAG, "Executing result call...");
						mCallback.executionResult(
								((Result)handler).getId(),
								((Result)handler).getResult()
						);
					}
				}
				// restart the queue up
				mResultHandlerQueue.clear();
			} else {
				VLog.d(TAG, "Start storing callback calls in queue.");
			}
		}
	}

	@Override
	public synchronized void executionProgress(long id, int progress, int status) {
		if (mCallback != null) {
			VLog.d(TAG,"Calling the executionProgress directly.");
			mCallback.executionProgress(id, progress, status);
		} else {
			VLog.d(TAG, "New Progress object added " +
					"to the queue: progress: [" + progress + "] " +
					"status: [" + status + "]");
			mResultHandlerQueue.add(new ProgressStatus(id, progress, status));
		}
	}

	@Override
	public synchronized void executionResult(long id, Object result) {
		if (mCallback != null) {
			VLog.d(TAG,"Calling the executionResult directly.");
			mCallback.executionResult(id, result);
		} else {
			VLog.d(TAG, "New Result object added " +
					"to the queue: result = [" + ((result == null)?"NULL":"NOT NULL") + "]");
			mResultHandlerQueue.add(new Result(id, result));
		}
	}

	/**
	 * One buffered executionResult call, kept until setCallback replays it.
	 */
	private class Result {
		private final long id;
		private final Object result;

		public Result(long id, Object result) {
			this.id = id;
			this.result = result;
		}

		public final long getId() {
			return this.id;
		}

		public final Object getResult() {
			return this.result;
		}
	}

	private class ProgressStatus {
		private final long id;
		private final int progress;
		private final int status;

		public ProgressStatus(long id, int progress, int status) {
			this.id = id;
			this.progress = progress;
			this.status = status;
		}

		public final long getId() {
			return this.id;
		}

		public final int getProgress() {
			return this.progress;
		}

		public final int getStatus() {
			return this.status;
		}
	}
}
