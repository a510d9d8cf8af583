/*
 * Runs queued work off the main thread as a bound Android service. Callers get the instance
 * through the binder and put Callables, which a single worker thread started in the constructor
 * takes one at a time in FIFO order. For each command the worker reports progress 0, runs its
 * FutureTask and passes the result to the callback, or null on failure. It then reports progress
 * 100 with state 2. onDestroy enqueues a stop command that ends the loop once earlier commands
 * finish.
 */
package br.com.draroren.oibookstore.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import br.com.draroren.oibookstore.activities.Callback;
import br.com.draroren.oibookstore.util.MBooksConfig;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

public class BookServices extends Service implements Runnable
{
   private static final String TAG = "BookServices";
   
   /**
    * Lets clients bound in the same process reach this instance directly.
    */
   public class BookServicesBinder extends Binder {
      public BookServices getService () {
         return (BookServices.this);
      }
   }

   private final IBinder mBinder = new BookServicesBinder();
   /**
    * Unbounded queue shared by put callers and the worker; add never blocks.
    */
   private final LinkedBlockingQueue<Command<?>> mServicesQueue;


   /**
    * No-op callback attached to the stop command.
    */
   Callback stopServiceCb = new Callback() {
      @Override
      public void executionResult ( long commandId, Object value ) {}

      @Override
      public void executionProgress ( long commandId, int progress, int state ) {}
   };


   public BookServices ()
   {
      super();
      if (MBooksConfig.Logging) Log.d (TAG, "DBG - Service constructor being called!!!");
      mServicesQueue = new LinkedBlockingQueue<Command<?>> ();
      // The worker starts with the object, before onCreate, and lives until it takes a stop
      // command.
      new Thread (this, "BookServices").start();
   }

   @Override
   public IBinder onBind (Intent intent)
   {
      return mBinder;
   }

   @Override
   public void onCreate ()
   {
      super.onCreate ();
      if (MBooksConfig.Logging) Log.d (TAG, "DBG - The service is waking up.");
   }

   @Override
   public void onDestroy ()
   {
      // Queued behind pending commands, so those still run before the worker stops.
      put("Stopping Service.", Command.BOOKSERVICE_STOP);
      super.onDestroy ();
      if (MBooksConfig.Logging) Log.d (TAG, "DBG - >>>>>>>>[ The service is going down ]<<<<<<<");
   }

   public <T> void put(long id, String cmdName, Callable<T> command, Callback cb) {
      if (MBooksConfig.Logging) Log.d (TAG, "DBG - Adding service request with callback into the queue. Request:" + cmdName);
      mServicesQueue.add(new Command<T>(id, cmdName, new FutureTask<T>(command), cb, Command.BOOKSERVICE_EXEC));
   }

   /**
    * Id 0 and no callback, so the result and progress reports are discarded.
    */
   public <T> void put(String cmdName, Callable<T> command) {
      if (MBooksConfig.Logging) Log.d (TAG, "DBG - Adding service request to the queue. Request:" + cmdName);
      mServicesQueue.add(new Command<T>(0, cmdName, new FutureTask<T>(command), null, Command.BOOKSERVICE_EXEC));
   }


   private void put(String cmdName, int flag) {
      if (MBooksConfig.Logging) Log.d(TAG, "DBG - Adding service request to the queue.");
      mServicesQueue.add(new Command<Object>(0, cmdName, null, stopServiceCb, flag));
   }


   @Override
   public void run ()
   {
      boolean flag_run = true;
      Command<?> currentCmd = null;

      Process.setThreadPriority (Process.THREAD_PRIORITY_DEFAULT);
      while (flag_run) {
         try {
            // Blocks until a command is available.
            currentCmd = mServicesQueue.take ();

            if (MBooksConfig.Logging) Log.d (TAG, "DBG - Inside service queue!" );
            if (currentCmd.getCmdFlag () == Command.BOOKSERVICE_EXEC) {

               if (MBooksConfig.Logging) Log.d (TAG, "DBG - Running service: " + currentCmd.getCmdName ());

               currentCmd.notifyProgress(currentCmd.getCmdId(), 0, 0);
               currentCmd.getCmdFutureTask().run();
               // get returns at once because run has already completed; a Callable that threw
               // surfaces here as ExecutionException.
               currentCmd.notifyResult(currentCmd.getCmdId(), currentCmd.getCmdFutureTask ().get ());

               if (MBooksConfig.Logging) Log.d (TAG, "DBG - Service answering: " + currentCmd.getCmdName ());
            } else {
               // Any flag other than EXEC ends the loop.
               flag_run = false;
            }
         }
         catch (ExecutionException ee) {
            Log.e(TAG, "DBG - ExecutionException at BookServices.", ee);
            // The callback receives null as the result when the Callable threw.
            currentCmd.notifyResult(currentCmd.getCmdId(), null);
         }
         catch (InterruptedException ie) {
            Log.e(TAG, "DBG - InterruptedException at BookServices.", ie);
            currentCmd.notifyResult(currentCmd.getCmdId(), null);
         }
         finally {
            if (MBooksConfig.Logging) Log.d (TAG, "DBG - Service sending command complition warning from: " + currentCmd.getCmdName ());
            // Runs for every command, including the stop command, so each callback sees a final
            // report of progress 100 with state 2.
            currentCmd.notifyProgress(currentCmd.getCmdId(), 100, 2);
         }
      }
   }
}
