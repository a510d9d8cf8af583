package br.com.draroren.oibookstore.models;

import java.util.NoSuchElementException;

/**
 * Class representing a generic result of any execution.
 * It stores the result status and the content of the results.
 */
public final class Result {
    
    /** Enumerator with all the possible results */
    public static final int SUCCESS              = 0;
    public static final int ERROR                = 1;    
    public static final int SERVER_ERROR         = 2;
    public static final int INTERNAL_ERROR       = 3;
    public static final int CONNECTION_ERROR     = 4;
    public static final int HTTP_REQUEST_ERROR   = 5;
    public static final int JSON_PARSING_ERROR   = 6;
    /**
     * SIGNUP_ERROR has no cached instance: valueOf throws for it, so build it with the
     * constructor.
     */
    public static final int SIGNUP_ERROR         = 7;

    /**
     * Cached instances without content, returned by the valueOf method.
     */
    private static final Result SUCCESS_VALUE = new Result(SUCCESS, null);
    /**
     * The shared instances carry null content and must not be given content.
     */
    private static final Result ERROR_VALUE = new Result(ERROR, null);
    private static final Result SERVER_ERROR_VALUE = new Result(SERVER_ERROR, null);
    private static final Result INTERNAL_ERROR_VALUE = new Result(INTERNAL_ERROR, null);
    private static final Result CONNECTION_ERROR_VALUE = new Result(CONNECTION_ERROR, null);
    private static final Result HTTP_REQUEST_ERROR_VALUE = new Result(HTTP_REQUEST_ERROR, null);
    private static final Result JSON_PARSING_ERROR_VALUE = new Result(JSON_PARSING_ERROR, null);
    
    /** Result value */
    private final int mStatus;
    
    /**
     * Content of the result.
     */
    private final Object mContent;    
    
    /**
     * Creates a new Result object.
     * 
     * @param status Result obtained.
     * @param value Content of the results.
     */
    public Result(int status, Object value) {
        mStatus = status;
        mContent = value;
    }

    /**
     * Returns the status of this Result.
     * @return The status as int.
     */
    public int getStatus() {
        return mStatus;
    }
    
    /**
     * Returns the content of this Result.
     * @return The content that may contain any information
     * required by the controller or the UI.
     */
    public Object getContent() {
        // This is null for the instances returned by valueOf.
        return mContent;
    }
    
    /**
     * Returns the shared Result without content for the given status.
     * @param status One of the status constants from SUCCESS to JSON_PARSING_ERROR.
     * @return The cached Result for that status.
     * @throws NoSuchElementException if the status has no cached Result.
     */
    public static Result valueOf(int status) {
        // Any status outside SUCCESS through JSON_PARSING_ERROR, SIGNUP_ERROR included, reaches
        // the default branch and throws.
        Result result = null;
        switch (status) {
            // Common
            case SUCCESS: result = SUCCESS_VALUE;  break;
            case ERROR: result = ERROR_VALUE;  break;
            case SERVER_ERROR: result = SERVER_ERROR_VALUE;  break;
            case INTERNAL_ERROR: result = INTERNAL_ERROR_VALUE; break;
            case CONNECTION_ERROR: result = CONNECTION_ERROR_VALUE; break;
            case HTTP_REQUEST_ERROR: result = HTTP_REQUEST_ERROR_VALUE; break;
            case JSON_PARSING_ERROR: result = JSON_PARSING_ERROR_VALUE; break;            
            
            // Unknown
            default: throw new NoSuchElementException();
        }
        
        return result;
    }
    
    public boolean isSuccess() {
    	// Only SUCCESS counts. Every other code, including ones with no constant, is a failure.
    	return mStatus == SUCCESS;
    }
}
