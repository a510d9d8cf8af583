/*
 * Holds one queued request for the book service: id, name, the FutureTask to run, an optional
 * callback and a flag choosing execute or stop. The notify methods forward to the callback only
 * when one is set, so a null callback silently drops progress and results.
 */
package br.com.draroren.oibookstore.services;

import br.com.draroren.oibookstore.activities.Callback;

import java.util.concurrent.FutureTask;

class Command <T>
{
   /**
    * EXEC marks work to run; any other value, such as STOP, ends the worker loop.
    */
   public static final int BOOKSERVICE_EXEC = 0;
   public static final int BOOKSERVICE_STOP = 1;
   private final long cmdId;
   private final String cmdName;
   private final FutureTask<T> cmdFutureTask;
   private final Callback cmdCallback;
   private final int cmdFlag;

   public Command (long id, String name, FutureTask<T> futureTask, Callback cb, int flag)
   {
      cmdId = id;
      cmdName = name;
      cmdFutureTask = futureTask;
      cmdCallback = cb;
      cmdFlag = flag;
   }

   public long getCmdId () {
      return cmdId;
   }

   public  String getCmdName ()
   {
      return cmdName;
   }

   public FutureTask<T> getCmdFutureTask ()
   {
      return cmdFutureTask;
   }

   public Callback getCmdCallback()
   {
      return cmdCallback;
   }

   public int getCmdFlag ()
   {
      return cmdFlag;
   }

   public void notifyProgress(long id, int progress, int state)
   {
      if (cmdCallback != null) {
         cmdCallback.executionProgress(id, progress, state);
      }
   }

   public void notifyResult(long id, Object arg)
   {
      if (cmdCallback != null) {
         cmdCallback.executionResult(id, arg);
      }
   }
}
