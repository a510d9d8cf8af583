package br.com.draroren.oibookstore.models;

import android.util.Log;

import br.com.draroren.oibookstore.activities.Callback;
import br.com.draroren.oibookstore.util.MBooksConfig;

import java.util.ArrayList;

/**
 * Class responsible for storing the information of the calls to the executionProgress
 * and executionResult methods, in case the Activity's callback is not set yet
 * to receive this information.
 * 
 * This is a Singleton pattern, where is allowed only one instance of this class.
 */
public final class ResultHandlerQueue implements Callback {

    /** Constant tag */
    private static final String TAG = "ResultHandlerQueue";
    
    /** Instance of the Singleton */
    private static ResultHandlerQueue INSTANCE = null;
    
    /** Queue of pending progress and result calls */
    private final ArrayList<Object> mResultStack;
    
    /** Callback object */
    private Callback mActivityCallback;
    
    /**
     * Class responsible for storing the status and the progress of an execution.
     */
    private class ProgressStatus {
      /* Attributes */
      private final long id;
      private final int progress;
      private final int status;
      
      /**
       * Creates a new ProgressStatus object.
       * @param id Identifier of the current source.
       * @param progress Value of the progress.
       * @param status Value of the status.
       */
      public ProgressStatus(long id, int progress, int status) {
          this.id = id;
          this.progress = progress;
          this.status = status;
      }
      
      /* Getters */      
      public final long getId() {
        return id;
      }
      
      public final int getProgress() {
        return progress;
      }

      public final int getStatus() {
        return status;
      }
    }

    /**
     * Class responsible for storing the result of an execution.
     */
    private class Result {
      /* Attributes */
      private final long id;
      /**
       * In this file, Result means this nested class. It hides
       * br.com.draroren.oibookstore.models.Result from the same package.
       */
      private final Object result;
      
      /**
       * Creates a new Result object.
       * @param id Identifier of the current source.
       * @param result Result of the execution.
       */
      public Result(long id, Object result) {
        this.id = id;
        this.result = result;
      }
      
      /* Getters */      
      public final long getId() {
        return id;
      }
      
      public final Object getResult() {
        return result;
      }
    }
    
    /**
     * Returns the instance of this Singleton.
     * Creates one, if there is not one yet.
     */
    public static synchronized ResultHandlerQueue getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ResultHandlerQueue();
        }
        
        return INSTANCE;
    }
    
    /**
     * Default singleton's builder.
     */
    private ResultHandlerQueue() {
        if (MBooksConfig.Logging) {
            Log.d(TAG, "DBG - ResultHandlerQueue constructor.");
        }
        
        // Create a new stack
        mResultStack = new ArrayList<Object>();
        
        // Set the default value of the callback (null)
        mActivityCallback = null;
    }

    /**
     * Sets the callback of the activity.
     * @param callback Callback to be set.
     */
    public synchronized void setCallback(Callback callback) {
        // A null callback starts queueing. A non-null one first receives every queued call in
        // arrival order, then the list is cleared.
        mActivityCallback = callback;
        
        if (!mResultStack.isEmpty()) {
            // Verify that the activity's callback is set
            if (mActivityCallback != null) {
                if (MBooksConfig.Logging) {
                    Log.d(TAG, "DBG - Firing callback calls stored in queue.");
                }
                
                // Notify all objects and clear the stack
                for (Object obj : mResultStack) {
                    // The list mixes progress and result entries, and anything else is skipped.
                    // Delivery runs on the caller's thread while holding this lock, so other calls
                    // wait until the whole queue is delivered.
                    if (obj instanceof ProgressStatus) {
                        if (MBooksConfig.Logging) {
                            Log.d(TAG, "DBG - Executing progress call...");
                        }
                        mActivityCallback.executionProgress(((ProgressStatus)obj).getId(), ((ProgressStatus)obj).getProgress(), ((ProgressStatus)obj).getStatus());
                    } else if (obj instanceof Result) {
                        if (MBooksConfig.Logging) {
                            Log.d(TAG, "DBG - Executing result call...");
                        }
                        // This casts to the nested Result class, not the package-level one.
                        mActivityCallback.executionResult(((Result)obj).getId(), ((Result)obj).getResult());
                    }
                }
                
                // Clean the stack
                mResultStack.clear();
            } else {
                if (MBooksConfig.Logging) {
                    Log.d(TAG, "DBG - Start storing callback calls in queue.");
                }
            }
        } else {
            if (MBooksConfig.Logging) {
                Log.d(TAG, "DBG - There is no callback invocation in queue.");
            }
        }
    }

    // Callback methods
    @Override
    public synchronized void executionProgress(long id, int progress, int status) {
        // Check the value of the activity's callback               
        if (mActivityCallback != null) {
            if (MBooksConfig.Logging) {
                Log.d(TAG, "DBG - Calling the executionProgress directly.");
            }
            // The call is made on the caller's thread while holding this object's lock.
            mActivityCallback.executionProgress(id, progress, status);
        } else {
            if (MBooksConfig.Logging) {
                Log.d(TAG, "DBG - New Progress object added to the queue: progress: [" + progress +"] status: [" + status + "]");
            }            
            // The queue has no size limit and grows until a non-null callback is set.
            mResultStack.add(new ProgressStatus(id, progress, status));
        }
    }

    @Override
    public synchronized void executionResult(long id, Object result) {
        // Check the value of the activity's callback
        if (mActivityCallback != null) {
            if (MBooksConfig.Logging) {
                Log.d(TAG, "DBG - Calling the executionResult directly.");
            }
            mActivityCallback.executionResult(id, result);
        } else {
            if (MBooksConfig.Logging) {
                Log.d(TAG, "DBG - New Result object added to the queue: result = [" + (result == null ? "NULL" : "NOT NULL") + "]");
            }
            // The entry is the nested Result, and a null result is stored as is.
            mResultStack.add(new Result(id, result));
        }
    }
}
