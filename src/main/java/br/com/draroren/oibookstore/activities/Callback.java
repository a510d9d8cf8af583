package br.com.draroren.oibookstore.activities;

/**
 * @brief Interface which declares how callback should be implemented.
 */
public interface Callback {
    /**
     * Constant for identifying a callback.
     */
    public static final int NONE = -1;

    /**
     * Constants for identifying which status progress are being
     * reported/executed for a specific command.
     */
    public static final int STATUS_STARTING = 0;

    /**
     * ResultHandler acts only on STATUS_DONE; the other statuses are logged and otherwise ignored
     * there.
     */
    public static final int STATUS_INPROGRESS = 1;

    /**
     * Receiving this status for a command id ends that command for ResultHandler and frees it for
     * the next request.
     */
    public static final int STATUS_DONE = 2;

    /**
     * Invoked by controller to reports the execution progress.
     * 
     * @param cmdId
     *            application's internal identifier for previous command
     *            executed.
     * @param progress
     *            the progress identifier.
     * @param status
     *            the progress status.
     */
    public void executionProgress(long cmdId, int progress, int status);

    /**
     * Invoked by controller when an execution results is ready.
     * 
     * @param cmdId
     *            application's internal identifier for previous command
     *            executed.
     * @param results
     *            the result returned by the command.
     */
    public void executionResult(long cmdId, Object results);
}
