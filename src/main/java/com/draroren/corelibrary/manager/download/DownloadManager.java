/*
 * Runs a singleton download manager: callers queue HTTP downloads, and a fixed pool of worker
 * threads fetches each one to a local file. Every worker runs this same object's call loop: it
 * blocks on a shared priority queue, waits while the network is down, and streams the file through
 * downloadFile and copyStream. The DAO stores each state change, and registered listeners get
 * events by download id. Failed downloads are put back on the queue by a timer until retries run
 * out. init must run before any other call; finish shuts the pool down.
 */
package com.draroren.corelibrary.manager.download;

import android.content.Context;
import android.text.TextUtils;

import com.draroren.corelibrary.manager.NetworkManager;
import com.draroren.corelibrary.util.FileUtil;
import com.draroren.corelibrary.util.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.http.client.ClientProtocolException;

/**
 * Download manager, responsible to download contents from HTTP server.
 *
 */
public class DownloadManager implements Callable<Integer>, Observer {
	
	/**
	 * Log TAG constant.
	 */
	private static final String TAG = "DownloadManager";
	/**
	 * Number of available processors.
	 */
	private static final int PROCESSORS = Runtime.getRuntime().availableProcessors();
	/**
	 * HTTP GET method name.
	 */
	private static final String GET = "GET";
	/**
	 * HTTP connection read timeout in milliseconds.
	 */
	private static final int READ_TIMEOUT = 10000;
	
	/**
	 * HTTP connection timeout in milliseconds.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	
	/**
	 * Built once in the static block, so every getInstance call returns this same object.
	 */
	private static final DownloadManager INSTANCE;
	private Context mContext;
	private ExecutorService mExecutor;
	/**
	 * One future per worker slot, in submit order; reset cancels and replaces them by index.
	 */
	private List<Future<Integer>> mTask;
	private volatile boolean mIsRunning = false;
	/**
	 * Written by update from the NetworkManager callback and read by workers before each download.
	 */
	private volatile boolean mIsNetworkAvailable;
	/**
	 * Set by a worker before it waits; only update clears it, and the worker's wait loop tests it
	 * again after each wakeup.
	 */
	private volatile boolean mIsWaitingNotification = false;
	private int mNumOfThreads;
	private final DownloadDAO mDownloadDAO;
	private volatile boolean mDownloadInProgress;
	/**
	 * Changed only inside the synchronized changeActiveDownloads, which also sets
	 * mDownloadInProgress from it.
	 */
	private int mActiveDownloads;
	/**
	 * Ordered by Download's natural ordering; every worker takes from it, and the compound edits
	 * here lock on the queue itself.
	 */
	private final BlockingQueue<Download> mDownloadQueue;
	/**
	 * Maps a download id to its listener wrappers; all access locks on the map itself, because
	 * callbacks run on worker threads.
	 */
	private final Map<Long, List<DownloadListener>> mListeners;
	private DownloadConfiguration mDownloadConfiguration;
	
	static {
		INSTANCE = new DownloadManager();
	}
	
	/**
	 * Returns the singleton instance of DownloadManager.
	 * @return DownloadManager instance.
	 */
	public static DownloadManager getInstance() {
		return INSTANCE;
	}
	
	private DownloadManager() {
		mListeners = new HashMap<Long, List<DownloadListener>>();
		mDownloadDAO = DownloadDAO.getInstance();
		// A priority queue fixes an element's place when it is inserted, which is why
		// changeDownloadPriority removes an entry and adds it again.
		mDownloadQueue = new PriorityBlockingQueue<Download>();
	}
	
	/**
	 * Initialize the download manager with default configuration.
	 * @param context
	 */
	public synchronized void init(final Context context) {
		
		// Builds the default configuration from the context and hands it to the other init.
		init(DownloadConfiguration.createDefault(context));
		
	}
	
	/**
	 * Initialize the download manager.
	 * @param downloadConfiguration
	 */
	public synchronized void init(final DownloadConfiguration downloadConfiguration) {
	
		if (downloadConfiguration == null) {
			throw new InvalidParameterException("Download configuration is null.");
		}
		
		// Repeat calls while running are ignored; after finish has cleared mIsRunning, init builds
		// a new executor and reloads pending downloads.
		if (mIsRunning == false) {
			
			
			mDownloadConfiguration = downloadConfiguration;
			
			mContext = mDownloadConfiguration.mContext;
			
			mDownloadDAO.init(mContext);
			
			mDownloadInProgress = false;
	
			// Reads the current network state once here; after that, only update changes it,
			// through the observer registered next.
			mIsNetworkAvailable = NetworkUtil.isNetworkAvailable(mContext);
			NetworkManager.getInstance(mContext).addObserver(this);
				
			// -1 means the pool size is chosen from the number of processors, capped at 3.
			if ( mDownloadConfiguration.mThreadPoolSize == -1 ) {  
						
				// For example, 8 processors give 3 threads and 2 processors give 2.
				mNumOfThreads = (PROCESSORS > 3 ? 3 : PROCESSORS);
			
			} else if ( mDownloadConfiguration.mThreadPoolSize > 0 ) { 
					
				mNumOfThreads = mDownloadConfiguration.mThreadPoolSize;
					
			} else {
					
				// Zero, or any negative size other than -1, falls back to 3 threads.
				mNumOfThreads = 3;
			}
				
				
			mExecutor = Executors.newFixedThreadPool(mNumOfThreads);
			
			mTask = new ArrayList<Future<Integer>>(mNumOfThreads);
				
			DLog.setEnable(mDownloadConfiguration.mWriteLogs);
			
			// The queue is refilled from stored pending downloads before the workers start, so
			// their first take sees them.
			loadPendingDownloads();
				
			DLog.d(TAG, "DBG - Starting DownloadManager");
			
			for (int i = 0; i < mNumOfThreads; i++) {
					
				// Submits this object as the Callable, so every worker runs the same call loop
				// over the shared queue.
				mTask.add(mExecutor.submit(this));
				
			}
				
			
			mIsRunning = true;
		}
	}
	
	/**
	 * Stop the DownloadManager.
	 */
	public synchronized void finish() {
		
		if (mIsRunning) {
			
			DLog.d(TAG, "DBG - Finishing DownloadManager");
			// The observer is removed before the pool stops, so update no longer wakes workers
			// that are shutting down.
			NetworkManager.getInstance(mContext).deleteObserver(this);
			stopDownloadManager();
		}
		
	}
	
	public synchronized boolean isDownloadInProgress() {
		return mDownloadInProgress;
	}
	
	public synchronized void setDownloadInProgress(boolean downloadInProgress) {
		this.mDownloadInProgress = downloadInProgress;
	}
	
	private synchronized void changeActiveDownloads(final int delta) {
		mActiveDownloads += delta;
		// With two downloads running, a delta of -1 leaves 1 and the flag stays true; a second -1
		// leaves 0 and sets it false.
		mDownloadInProgress = mActiveDownloads > 0;
	}
	
	/**
	 * Adds a DownloadListener to monitor the download status.
	 * @param dwnlId the download id to be monitored.
	 * @param listener the listener object that will manage the download events.
	 */
	public void addListener(final long dwnlId, final DownloadListener listener) {
		
		DLog.d(TAG, "DBG - Monitoring the download:" + dwnlId);
		
		synchronized (mListeners) {
			
			List<DownloadListener> listeners = null;
			
			if (mListeners.containsKey(dwnlId)) {
			
				listeners = mListeners.get(dwnlId);
			
			} else {
				
				listeners = new ArrayList<DownloadListener>();
				mListeners.put(dwnlId, listeners);
			
			}
			
			// Each listener is stored inside a wrapper that forwards only events whose id equals
			// dwnlId; a null listener still gets a wrapper, and that wrapper forwards nothing.
			listeners.add(new DownloadListener() {
				
				@Override
				public void onDownloadStatusChange(long downloadId, int status,
						int reason) {
					if(downloadId == dwnlId && listener != null) {
						listener.onDownloadStatusChange(downloadId, status, reason);
					}
					
				}
				
				@Override
				public void onDownloadStart(long id) {
					if(id == dwnlId && listener != null) {
						listener.onDownloadStart(id);
					}
				}
				
				@Override
				public void onDownloadProgressChange(long id, int progress) {
					if(id == dwnlId && listener != null) {
						listener.onDownloadProgressChange(id, progress);
					}
				}
				
				@Override
				public void onDownloadFailed(long id, int fail) {
					if(id == dwnlId && listener != null) {
						listener.onDownloadFailed(id, fail);
					}
				}
				
				@Override
				public void onDownloadComplete(long id, String filePath) {
					if(id == dwnlId && listener != null) {
						listener.onDownloadComplete(id, filePath);
					}
				}
			});
		}
		
		
	}
	
	/**
	 * Changes the priority for the currently pending download.
	 * @param downloadId the download id.
	 * @param priority new priority for the given download.
	 */
	public void changeDownloadPriority(final long downloadId, final Priority priority) {
		
		// The queue lock keeps adders and removers from changing the queue during this scan.
		synchronized (mDownloadQueue) {
		
			Iterator<Download> it =  mDownloadQueue.iterator();
			
			while(it.hasNext()) {
				
				Download dwnl = it.next();
				if(dwnl.getId() == downloadId) {
					DLog.d(TAG, "DBG - Changing download [ " + downloadId + " ] priority from: [ " + dwnl.getPriority().name() + " ] to [ " + priority.name() + " ]");
					// The entry is replaced rather than edited so that it is placed again under
					// the new priority; only the first entry with a matching id is changed.
					it.remove();
					mDownloadQueue.add(new Download(priority, dwnl.getId(), dwnl.getUrl(), dwnl.getLocalFilePath(), dwnl.getStatus(), dwnl.getReason(), dwnl.getCounter()));
					break;
				}
				
			}
		}
	}
	
	/**
	 * Adds a new download with default configuration.
	 * @param url the url to be downloaded.
	 * @param localFilePath the file path on local file system.
	 * @return the download id.
	 * @throws InvalidParameterException if the url is invalid.
	 */
	public long addDownload(final String url,final String localFilePath) throws InvalidParameterException {
		
		// Uses the configured default priority, so init must have run first; before it,
		// mDownloadConfiguration is null.
		return addDownload(url, localFilePath, null, mDownloadConfiguration.mDownloadPriority);
		
	}
	
	/**
	 * Adds a new download with the given priority.
	 * @param url the url to be downloaded.
	 * @param localFilePath the file path on local file system.
	 * @param priority the prioty for the given download.
	 * @return the download id
	 * @throws InvalidParameterException if the url is invalid.
	 */
	public long addDownload(final String url,final String localFilePath, final Priority priority) throws InvalidParameterException {
		
		return addDownload(url, localFilePath, null, priority);
		
	}
	
	/**
	 * Adds a new download with the listener and priority configured.
	 * @param url the url to be downloaded.
	 * @param localFilePath the file path on local file system.
	 * @param listener the listener object.
	 * @param priority the prioty for the given download.
	 * @return the download id.
	 * @throws InvalidParameterException if the url is invalid.
	 */
	public long addDownload(final String url, final String localFilePath, 
			final DownloadListener listener, final Priority priority) throws InvalidParameterException {
		
		synchronized (mDownloadQueue) {
			
			// The download is stored, its listener registered and then it is queued, all under the
			// queue lock, so a worker cannot take it before its listener is in place.
			final Download download = new Download(priority, url, localFilePath);
			
			mDownloadDAO.addDownload(download);
			
			addListener(download.getId(), listener);
			
			DLog.d(TAG, "DBG - Adding content url " + url + " to download in file: " + localFilePath);
			
			mDownloadQueue.add(download);
			
			return download.getId();
			
		}
		
	}
	
	/**
	 * Retrieves the stored download info for a given download id.
	 * @param downloadId the download id.
	 * @return the Download object.
	 */
	public Download getDownload(final long downloadId) {
		
		return mDownloadDAO.getDownload(downloadId);
		
	}
	
	private void updateDownload(final Download download) {
		
		mDownloadDAO.updateDownload(download);
		
	}
	
	/**
	 * Removes a given download.
	 * @param downloadId
	 * @return true case download was removed, false otherwise.
	 */
	public boolean removeDownload(final long downloadId) {
		
		boolean result = false;
		synchronized (mDownloadQueue) {
			
			// The stored record is deleted even when the id is no longer queued, for example while
			// a worker is already downloading it; the result reports only the queue removal.
			mDownloadDAO.removeDownload(downloadId);
			
			Iterator<Download> it = mDownloadQueue.iterator();
			
			while(it.hasNext()) {
				
				Download dwnl = it.next();
				if(dwnl.getId() == downloadId) {
					
					it.remove();
					result = true;
					break;
					
				}
				
			}
		}
		
		return result;
	}
	
	private void loadPendingDownloads() {
		
		// The DAO is read outside the queue lock; clear then addAll replace the queue's contents
		// under the lock.
		List<Download> pendingDownloads = mDownloadDAO.getPeddingDownloads();
		synchronized (mDownloadQueue) {
			mDownloadQueue.clear();
			if (pendingDownloads != null && !pendingDownloads.isEmpty()) {
				mDownloadQueue.addAll(pendingDownloads);
			}
		}
		
	}
	
	/**
	 * Stop the current downloads, and clear all queued downloads.
	 */
	public void reset() {
		
		// mTask is null until init runs, so a reset before that does nothing.
		if (mTask != null) {
			
			DLog.d(TAG, "DBG - Stopping current download and clearing all previously submitted downloads.");
			
			synchronized (mDownloadQueue) {
		
				// Clear intended queue list.
				mDownloadQueue.clear();
				
				// Cancel all download tasks and submit new ones.
				for (int i = 0; i < mNumOfThreads; i++) {
					
					// cancel(true) interrupts a busy worker, so its copy loop or its take stops;
					// the slot then gets a fresh submission of this object at the same index.
					mTask.get(i).cancel(true);
					mTask.remove(i);
					mTask.add(i, mExecutor.submit(this));
					
				}
			}
			
			
			
		}
	}
	
	private void stopDownloadManager() {
		
		DLog.d(TAG, "DBG - < DownloadManager > Stopping DownloadManager");
		
		// shutdownNow() refuses new tasks and interrupts running workers, so those blocked in
		// take() stop.
		mExecutor.shutdownNow();
		// Clearing the flag lets a later init build a new pool.
		mIsRunning = false;

	}
	
	@Override
	public Integer call() {

		DLog.d(TAG, "DBG - < DownloadManager > Starting DownloadManager thread.");
		
		while(true) {
			// A one-element array lets the anonymous callback below record the start, so the
			// finally block balances changeActiveDownloads only for downloads that really began.
			final boolean[] started = new boolean[1];
			
			try {
					
				DLog.d(TAG, "DBG - < DownloadManager > Reading queue to get a new download to process.");
				// Blocks until a download is queued; an interrupt from reset or finish ends this
				// worker through the InterruptedException catch below.
				final Download current = mDownloadQueue.take();
				current.setMaxiumRetries(mDownloadConfiguration.mMaximumRetries);
				
				// The wait needs this object's monitor; wait releases it, so update, which is
				// synchronized on the same object, can run and call notifyAll.
				synchronized (this) {
				
					if(mIsNetworkAvailable == false) {
						
						DLog.d(TAG, "DBG - < DownloadManager > Entering in waiting mode, now we should expect a data connection change.");
						current.setState(4, 1024);
						updateDownload(current);
						synchronized (mListeners) {
							List<DownloadListener> listeners = mListeners.get(current.getId());
							if (listeners != null) {
								for (DownloadListener l : listeners) {
									l.onDownloadStatusChange(current.getId(), current.getStatus(), current.getReason());
								}
							}
						}
						
						mIsWaitingNotification = true;
						
						// Looping on the flag makes a wakeup count only after update has cleared
						// it.
						while(mIsWaitingNotification) {
							wait();
						}
					}
				}					
				
				final String fileURL = current.getUrl();
				
				DLog.d(TAG, "DBG - < DownloadManager > Download id: " + current.getId() + ", URL: " + fileURL);
				
				// An entry with an empty URL is dropped without any state change or listener call.
				if (TextUtils.isEmpty(fileURL) == false) {
					
					// downloadFile runs the callbacks below synchronously on this worker thread,
					// so current and started are used by one thread at a time.
					downloadFile(fileURL, current.getLocalFilePath(), new FileDownloadListener() {
						
						@Override
						public void onDownloadStart() {
							
							DLog.d(TAG, "DBG - < DownloadManager > Download RUNNING, id [" + current.getId() + "]");
							started[0] = true;
							// Counted only here, after the connection, space and file checks have
							// passed.
							changeActiveDownloads(1);
							current.setState(2, 256);
							updateDownload(current);
							synchronized (mListeners) {
								List<DownloadListener> listeners = mListeners.get(current.getId());
								if(listeners != null) {
									for (DownloadListener l : listeners) {
										l.onDownloadStart(current.getId());
										l.onDownloadStatusChange(current.getId(), current.getStatus(), current.getReason());
									}
								}
							}
							
						}
						
						
						@Override
						public void onDownloadProgressChange(int progress) {
							
							synchronized (mListeners) {
								List<DownloadListener> listeners = mListeners.get(current.getId());
								if(listeners != null) {
									for(DownloadListener l: listeners) {
										l.onDownloadProgressChange(current.getId(), progress);
									}
								}
							}
							
						}
						
						@Override
						public void onDownloadFailed(int error) {
							
							// Insufficient space (16384) and file not created (32768) are never retried.
							if ( current.hasRetry() == true && 
								 error != 16384 &&
								 error != 32768 &&
								 !Thread.currentThread().isInterrupted()) {
								
								current.setState(4, 512);
								// The counter is raised before the delay is worked out, so the
								// delay below uses the new count.
								current.increaseRetry();
								updateDownload(current);
								
								synchronized (mListeners) {
									List<DownloadListener> listeners = mListeners.get(current.getId());
									if (listeners != null) {
										for (DownloadListener l : listeners) {
											l.onDownloadStatusChange(current.getId(), current.getStatus(), current.getReason());
										}
									}
								}
								DLog.e(TAG, "DBG - < DownloadManager > Lets try again to download id: [" + 
										         current.getId() + "], count: [" + current.getCounter() + "]");
								
								// Schedule the download to be reprocessed after 1 second multiplied by the counter (1 second for HIGH priority).
								final Timer timer = new Timer();
								
								// Each retry gets its own Timer thread; the task puts the same
								// Download object back on the queue and cancels its timer so that
								// thread ends.
								final TimerTask timerTask = new TimerTask() {
									
									@Override
									public void run() {
										
										synchronized (mDownloadQueue) {
											
											mDownloadQueue.add(current);
											timer.cancel();
										}
									}
									
								};
								
								
								// For example, a non-HIGH download whose counter is now 3 comes
								// back after 3000 ms; a HIGH one always comes back after 1000 ms.
								timer.schedule(timerTask, 
										       1000 * ( current.getPriority().equals(Priority.HIGH) ? 1 : current.getCounter()));
								
								
							} else {
								
								if (error == 16384) {
								
									DLog.e(TAG, "< DownloadManager > Giving up to download id: [" + current.getId()
											+ "] download result error: " + "[ INSUFFICIENT_SPACE ]");
									
									current.setState(16, 16384);
								
								} else if(error == 32768) {
									
									DLog.e(TAG, "< DownloadManager > Giving up to download id: [" + current.getId()
											+ "] download result error: " + "[ FILE_NOT_CREATED ]");
									
									current.setState(16, 32768);
									
								}else if(error == 4096) {
									
									DLog.e(TAG, "< DownloadManager > Giving up to download id: [" + current.getId()
											+ "] download result error: " + "[ UNKNOWN ]");
									
									current.setState(16, 4096);
									
								} else if ( current.hasRetry() == false ){
									
									DLog.e(TAG, "< DownloadManager > Giving up to download id: [" + current.getId()
											+ "] download result error: " + "[ DOWNLOAD_MANAGER_MAXIMUM_RETRIES ]");
									
									current.setState(16, 8192);
									
								}
								
								// Stores the final state; the listeners are then told and dropped,
								// because no more events will come for this id.
								updateDownload(current);
								
								synchronized (mListeners) {
									
									List<DownloadListener> listeners = mListeners.get(current.getId());
									
									if (listeners != null) {
										
										for (DownloadListener l : listeners) {
										
											l.onDownloadFailed(current.getId(), current.getReason());
											l.onDownloadStatusChange(current.getId(), current.getStatus(), current.getReason());
											
										}
										
										DLog.d(TAG, "DBG - Removing listener for id: [ " + current.getId() + " ] from download listeners");
										// The list is emptied and unmapped together, so a later
										// addListener for this id starts a new list.
										listeners.clear();
										mListeners.remove(current.getId());
									}
								}
									
							}
							
						}
						
						@Override
						public void onDownloadComplete(String filePath) {
							
							DLog.d(TAG, "DBG - < DownloadManager > Final download id: " + current.getId() + " result: STATUS_SUCCESSFULLY.");
							// Also reached when the local file already matches the content length
							// and nothing was transferred.
							current.setState(8, 256);
							updateDownload(current);
							synchronized (mListeners) {
								
								List<DownloadListener> listeners = mListeners.get(current.getId());
								
								if(listeners != null) {
									for (DownloadListener l : listeners) {
										
										l.onDownloadComplete(current.getId(), current.getLocalFilePath());
										l.onDownloadStatusChange(current.getId(), current.getStatus(), current.getReason());
										
									}
									
									DLog.d(TAG, "DBG - Removing listener for id: [ " + current.getId() + " ] from download listeners");
									// As on final failure, this id's listeners are dropped once
									// the download is done.
									listeners.clear();
									mListeners.remove(current.getId());
								}
							}
						}
						
					});
				}
				
			} catch (InterruptedException ie) {
				
				DLog.e(TAG, "DBG - < DownloadManager > InterruptedException when downloading file.", ie);
				// Returning ends this worker's loop; reset submits a replacement, while finish
				// does not.
				return 0;

			} catch (Exception ex) {
				
				// Any other exception is logged and the loop carries on with the next queued
				// download.
				DLog.e(TAG, "DBG - < DownloadManager > Exception when downloading file.", ex);

			} finally {
				
				DLog.d(TAG, "DBG - Number of elements to be donwloaded: " + mDownloadQueue.size());
				
				if (started[0]) {
					// Runs even when an exception escaped after onDownloadStart, so the active
					// count cannot stay raised.
					changeActiveDownloads(-1);
				}
				
			}
			
		}
	}

	@Override
	public synchronized void update(Observable observable, Object data) {
		
		if (observable instanceof NetworkManager) {
		
			// The observable data is cast directly to Boolean, so NetworkManager must pass the
			// availability flag as a Boolean.
			mIsNetworkAvailable = (Boolean) data;
			
			if (mIsNetworkAvailable == true) {
			
				DLog.d(TAG, "DBG - Notify DonwloadManager data connection.");
				
				// Only a change to available wakes waiting workers; a change to unavailable just
				// updates the flag checked before the next download.
				if(mIsWaitingNotification == true) {
					
					mIsWaitingNotification = false;
					notifyAll();
					
				}
			}
		}
	}
	
	/**
	 * Each check that fails reports one error code and returns early; the finally block still
	 * disconnects. The boolean result is true only when copyStream reached the end of the stream.
	 */
	private boolean downloadFile(final String fileURL, final String localFilePath, final FileDownloadListener listener) {
		
		boolean result = false;
		HttpURLConnection urlConnection = null;
		OutputStream outputStream = null;
		InputStream inputStream = null;
		
		if (TextUtils.isEmpty(fileURL)) {
			
			DLog.e(TAG, "DBG - Empty URL being requested at downloadFile.");
		
		} else {
		
			try {
				
				URL url = new URL(fileURL);
				
				urlConnection = (HttpURLConnection)url.openConnection();
				urlConnection.setReadTimeout(READ_TIMEOUT);
				urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
				urlConnection.setRequestMethod(GET);
				urlConnection.setDoInput(true);
				urlConnection.connect();
				
				// Any status other than 200, redirects included, counts as a failure with code
				// 4096.
				if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					
					if (listener != null) {
						
						DLog.e(TAG, "DBG - Could not download the requested URL: " + fileURL);
						listener.onDownloadFailed(4096);
					
					}
					
					return false;
					
				}
				
				// getContentLength returns -1 when the server sends no length, and that value
				// passes the space check whenever any space is free.
				if (!hasEnoughSpaceAvailable(urlConnection.getContentLength())) {
					
					if (listener != null) {
						
						DLog.e(TAG, "DBG - There is no space left on device.");
						
						listener.onDownloadFailed(16384);

					}
					
					return false;
				}
				
				File downloadedFile = FileUtil.createFile(localFilePath);
				
				if (downloadedFile == null || !downloadedFile.exists()) {
					
					if (listener != null) {
						
						DLog.e(TAG, "DBG - Could not create file to store content.");
						
						listener.onDownloadFailed(32768);
						
					}
					
					return false;
				}
				
				// Validate if file already exists to prevent download again.
				if (downloadedFile.length() == urlConnection.getContentLength()) {
					
					if (listener != null) {
						
						listener.onDownloadComplete(downloadedFile.getAbsolutePath());
						
					}
					
					return false;
					
				}
				
				DLog.d(TAG, "DBG - Downloading content to file: " + localFilePath);
				
				if (listener != null) {
					
					// Signalled only after every check has passed, just before any bytes are
					// written.
					listener.onDownloadStart();
					
				}
				
				outputStream = new BufferedOutputStream(new FileOutputStream(downloadedFile));
				
				inputStream = new BufferedInputStream(urlConnection.getInputStream());
				
				// When the length is unknown or zero, copyStream copies nothing and returns false,
				// so the download ends with code 4096.
				result = copyStream(inputStream, outputStream, urlConnection.getContentLength(), listener);
				
				inputStream.close();
	            outputStream.flush();
	            outputStream.close();
	            
	            if (listener != null) {
					
	            	if (result) {
	            		listener.onDownloadComplete(downloadedFile.getAbsolutePath());
	            	} else {
	            		listener.onDownloadFailed(4096);
	            	}
					
				}
				
			} catch (ClientProtocolException cpe) {
				
				DLog.e(TAG, "DBG - ClientProtocolException.", cpe);
				
				if (listener != null) {
					
					listener.onDownloadFailed(4096);
					
				}
				
			} catch (IOException ioe) {
				
				DLog.e(TAG, "DBG - IOException.", ioe);
				
				if (listener != null) {
					
					listener.onDownloadFailed(4096);
					
				}
				
			} catch (InterruptedException ie) {
				
				DLog.e(TAG, "DBG - InterruptedException.", ie);
				
				if (listener != null) {
					
					listener.onDownloadFailed(4096);
					
				}
				
			} finally {
				
				if (urlConnection != null) {
					
					urlConnection.disconnect();
					
				}

				try {
					
					if (inputStream != null) {
						
						inputStream.close();
					
					}
					if (outputStream != null) {
						
						outputStream.close();
					
					}
				} catch (IOException ioe) {
					
					DLog.e(TAG, "DBG - IOException: ", ioe);
				
				}
				
			}
			
		}
		
		return result;
		
	}
	
	private static boolean hasEnoughSpaceAvailable(final long contentLength) {
		
		DLog.d(TAG, "DBG - Checking if downloading file size is available on local FS. Requested size: [" 
				+ contentLength + "]");
		
		// The check is strict: a file exactly as large as the free space fails it.
		return (FileUtil.getAvailableSpaceInBytesOnExternalFS() > contentLength);
	}

	private boolean copyStream(final InputStream is, final OutputStream os, 
			final int length, final FileDownloadListener fileDownloadListener) throws InterruptedException, IOException {
		
		boolean result = false;
		
		
		// A length of -1 or 0 skips copying entirely and leaves result false.
		if (is != null && os != null 
				&& length > 0) {
			
			byte[] bytes = new byte[mDownloadConfiguration.mDownloadBuffer];
			
			int lastPercentIndex = 0;
			
			int total = 0;
			
			// With lengths under 100 this is 0, so every read that adds bytes reports progress.
			int percent = length / 100;
			
			while (true) {
				
				int read = is.read(bytes, 0, mDownloadConfiguration.mDownloadBuffer);
				
				if (read > 0) {
					
					if (fileDownloadListener != null ) {
						
						total += read;
						
						// For example, with length 1000, percent is 10: reads of 8 bytes give
						// totals of 8 (no report) and 16 (reports 1%, since 1600 / 1000 = 1).
						if ( (total - lastPercentIndex ) > percent) {
							
							// The 100L multiplier makes the product a long, so large byte counts
							// do not overflow before the division.
							fileDownloadListener.onDownloadProgressChange( (int) ( ( total * 100L ) / length ) );
							
							lastPercentIndex = total;
							
							// The interrupt flag is checked only when progress is reported;
							// throwing leaves the flag set, so the worker's next take also stops.
							if(Thread.currentThread().isInterrupted()) {
								throw new InterruptedException();
							}
						}
					}
					
					os.write(bytes, 0, read);
				
				} else {
					
					// A read of -1 means the end of the stream; a read of 0 is also taken as the
					// end.
					result = true;
					break;
				
				}
			}
			
		} else {
			
			DLog.e(TAG, "DBG - Error copying the stream.");
			
		}
		
		return result;
	
	}

}
