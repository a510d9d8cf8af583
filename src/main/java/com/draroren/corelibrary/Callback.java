package com.draroren.corelibrary;

/**
 * Interface which declares how a callback of the core library should be implemented. A command
 * reports its progress and its result through it, identified by the command id given by the
 * caller.
 */
public interface Callback {

    /**
     * Invoked by the controller to report the execution progress.
     * 
     * @param cmdId
     *            the caller's identifier of the command.
     * @param progress
     *            the progress value.
     * @param status
     *            the progress status: 0 when the command starts, 2 when it is done.
     */
    public void executionProgress(long cmdId, int progress, int status);

    /**
     * Invoked by the controller when the result of a command is ready.
     * 
     * @param cmdId
     *            the caller's identifier of the command.
     * @param result
     *            the result returned by the command (null if it failed).
     */
    public void executionResult(long cmdId, Object result);
}
