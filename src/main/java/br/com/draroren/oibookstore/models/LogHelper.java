package br.com.draroren.oibookstore.models;

import android.util.Log;

import br.com.draroren.oibookstore.util.MBooksConfig;

import com.draroren.corelibrary.util.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Helper class to catch the log of the application and write it to a file
 * on SDCARD, when the application throws an exception. 
 * It configures the environment to collect the log, and makes all the necessary validations.
 */
public final class LogHelper implements Thread.UncaughtExceptionHandler {
    /** Constant tag */
    private static final String TAG = "LogHelper";
    
    /** Constant commands */
    private static final String FLUSH_LOGCAT     = "logcat -c";
    /**
     * The %s is filled with the log file's absolute path, and logcat keeps writing timestamped
     * lines to that file until its process is destroyed.
     */
    private static final String COLLECT_LOGCAT   = "logcat -v time -f %s";
    /**
     * gzip replaces the named file with a compressed copy that has a .gz suffix.
     */
    private static final String COMPRESS_LOGCAT  = "gzip %s";
    /**
     * The %s is filled with FORMATTER's output: year, month, day, hour, minute and milliseconds
     * joined by underscores.
     */
    private static final String LOG_FILE_NAME    = "logfile_%s.log";
    
    /** Formatter to generate unique log files names */
    private static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy_MM_dd_hh_mm_SSS");
    
    /**
     * Handler to which uncaught exceptions are forwarded after the
     * stacktrace has been written to the log file.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler = null;
    
    /** LogHelper instance */
    private static LogHelper INSTANCE = null;

    /** Process that collects the logcat */
    private static Process logProcess = null;    
    
    /** Current log file name */
    private File mLogFileName;
        
    /**
     * Returns the instance of this Singleton.
     * Creates one, if there is not one yet.
     */
    public static synchronized LogHelper getInstance() {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if (INSTANCE == null) {
            INSTANCE = new LogHelper();
        }
        
        return INSTANCE;
    }
    
    /**
     * Default singleton's builder.
     */
    private LogHelper() {
        /* Nothing to do */
    }
    
    /**
     * Sets the handler to which uncaught exceptions are forwarded.
     */
    public void setHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        // This may be null. Uncaught exceptions are then only written to the log file and are not
        // forwarded.
        mDefaultHandler = uncaughtExceptionHandler;
    }
    
    /**
     * Start the logging process.
     */
    public final synchronized void startLoggig() {
        // When logging is disabled, nothing is created or started and no error is logged.
        if (MBooksConfig.Logging) {
            // Only a result of 0 lets logging start. Any other value just logs an error.
            if (FileUtil.isExternalMediaAvailable() == 0) {
                try {
                    // Generate the current date: [YYYY_MM_dd_hh_mm_SSS]
                    final String currentDate = FORMATTER.format(Calendar.getInstance().getTime());
                    
                    // Create the logs folder (if needed)
                    final File logDir = new File("/sdcard/mbooks_logs");
                    if (!logDir.exists()) {
                        logDir.mkdirs();
                    }
                    
                    // Create the log file
                    mLogFileName = new File(logDir.getAbsolutePath(), String.format(LOG_FILE_NAME, currentDate));
                    // The existence check below covers both a newly created file and one that
                    // already existed, since createNewFile does not fail when the file is already
                    // there.
                    mLogFileName.createNewFile();
                    
                    // Stop the current logging (if necessary)
                    if (logProcess != null) {
                        if (MBooksConfig.Logging) {
                           Log.d(TAG, "DBG - >>>>>>>>>>>>> Stopping logcat process <<<<<[ "+ currentDate +" ]<<<<<<<<<<<<<<<<<<<<");
                        }
                        // Only one logcat process writes at a time, and the file it was writing is
                        // not compressed here. If the new file exists, the logcat buffer is then
                        // cleared so the new file holds only entries from this point on. Neither
                        // exec call is waited for.
                        logProcess.destroy();
                    }
                    
                    // Start the logging process
                    if (mLogFileName.exists()) {
                        // Flush the logcat
                        Runtime.getRuntime().exec(FLUSH_LOGCAT);
                        
                        // Start logging again
                        logProcess = Runtime.getRuntime().exec(String.format(COLLECT_LOGCAT, mLogFileName.getAbsolutePath()));
                        
                        if (MBooksConfig.Logging) {
                            Log.d(TAG, "DBG - >>>>>>>>>>>>> Starting logcat process <<<<<[ "+ currentDate +" ]<<<<<<<<<<<<<<<<<<<<");
                        }
                    } else {
                        Log.e(TAG, "DBG - Could not create output log file on SDCARD.");
                    }
                } catch (IOException e) {
                    // An IOException from creating the file or starting either command ends up
                    // here.
                    Log.e(TAG, "DBG - Error thrown when creating output log file.", e);
                }
            } else {
                Log.e(TAG, "DBG - Can not save log to sdcard.");
            }
        }
    }

    /**
     * Stops the logging process and compresses the log file.
     */
    public final synchronized void stopLoggig() {
        if (MBooksConfig.Logging) {
            // Stop logs
            if (logProcess != null) {
                // Nulling the process makes a second stop do nothing, so compression is started at
                // most once per logging session.
                logProcess.destroy();
                logProcess = null;

                // Compress the log
                new Thread(new Runnable() {
					@Override
					public void run() {
						// mLogFileName is read when the thread runs, not when it was started.
						if (mLogFileName != null && mLogFileName.exists()) {
	                        try {
	                            Runtime.getRuntime().exec(String.format(COMPRESS_LOGCAT, mLogFileName.getAbsolutePath()));
	                        } catch (IOException e) {
	                            /* Nothing to do */
	                        }
	                    }						
					}
				}).start();
            }
        }
        
        // Remove the instance
        INSTANCE = null;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (MBooksConfig.Logging) {
            // Formating as string the Throwable error
            final StringBuilder stb = new StringBuilder();
            // The trace is captured before stopLoggig runs. stopLoggig also clears INSTANCE, but
            // this object keeps mLogFileName, so the file can still be written below.
            stb.append(Log.getStackTraceString(ex));
            
            // Add the logging step
            stb.append("\nDBG - >>>>>>>>>>>>> Stopping logcat process <<<<<<<<<<<<<<<<<<<<<<<<<\n");

            // Stop the logging
            stopLoggig();
            
            // Saving stacktrace into file
            if (mLogFileName != null && mLogFileName.exists()) {
                // The trace goes after the logcat output already in the file.
                writeToFile(stb.toString(), mLogFileName);
            }
        }

        // Trigger DefaultExceptionHandler
        if (mDefaultHandler != null) {
            // Forwarding happens even when logging is disabled, so the default crash handling
            // still runs.
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Write the stacktrace into a file.
     * 
     * @param stacktrace Stacktrace to be written.
     * @param outputFile Path of the file in where the stacktrace will be written.
     */
    private void writeToFile(String stacktrace, File outputFile) {
        // Declaring the writer
        BufferedWriter bos = null;
        try {
            // The true flag opens the file for appending, so the existing logcat output is kept.
            bos = new BufferedWriter(new FileWriter(outputFile, true));
            bos.write(stacktrace);
        } catch (IOException e) {
            Log.e(TAG, "DBG - IOException.", e);
        } finally {
            if (bos != null) {
                try {
                    // Errors here are only logged, not rethrown, so the crash path continues to
                    // the forwarding handler.
                    bos.flush();
                    bos.close();
                } catch (IOException ioe) {
                    Log.e(TAG, "DBG - IOException.", ioe);
                }
            }
        }
    }
}
