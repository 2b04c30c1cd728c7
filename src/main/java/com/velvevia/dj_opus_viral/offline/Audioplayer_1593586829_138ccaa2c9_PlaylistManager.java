package com.velvevia.dj_opus_viral.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background worker that loads, expands and saves playlists, handling one queued intent at a time.
 * Every status change is persisted to shared preferences so other components can poll it through
 * readStatus(), and results go out as local broadcasts.
 */
public class Audioplayer_1593586829_138ccaa2c9_PlaylistManager extends IntentService {

    private final static String PREFS_NAME = "com.velvevia.dj_opus_viral.offline.Audioplayer_1593586829_138ccaa2c9.PlaylistManager";
	// Actions the service is designed to handle:
	public final static String ACTION_PREFIX = PREFS_NAME + ".action.";
	public final static String BROADCAST_PREFIX = PREFS_NAME + ".broadcast.";
	private final static String EXTRA_PREFIX = "com.velvevia.dj_opus_viral.offline.PlaylistManager.extra.";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private final static String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private final static String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	// Broadcasts sent:
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	// Extra data names for action and broadcast intents:
	public final static String EXTRA_LOAD_STATUS = EXTRA_PREFIX + "STATUS";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	// Extras naming the string array resources a playlist is expanded from
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	// Load/expand options
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	// Key for status storage in local shared preferences
	private final static String STATUS_KEY = "STATUS";
	// Broadcast configuration
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the worker thread.
	 */
	volatile private LoadStatus status = LoadStatus.UNKNOWN;
	// The playlist file object handles playlist file loading and saving
	private volatile Playlist.PlaylistFile playlistFile;
	// Handles playlist expansion, if invoked.
	private volatile Playlist.PlaylistExpander expander;
	// Set once a cancel request has arrived; pending work then bows out.
	private volatile boolean cancelled;
	// The playlist most recently loaded, expanded or set by the audio service.
	private static Playlist currentPlaylist;
	
	public Audioplayer_1593586829_138ccaa2c9_PlaylistManager() {
		super(Audioplayer_1593586829_138ccaa2c9_PlaylistManager.class.getSimpleName());
	}

    // Builds an intent that loads the given playlist file regardless of its age.
    static Intent newLoadIntent(Context context, String fileName) {
    	// A max age of 0 makes loadPlaylist() accept the file however old it is.
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1593586829_138ccaa2c9_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
	
    // Loads the playlist file and sets the status of the service accordingly.
    // The actual playlist loading is done by Playlist.
    private Playlist loadPlaylist(String fileName, long maximumAge) {
    	Playlist playlist = null;
    	playlistFile = new Playlist.PlaylistFile();
       	if (playlistFile != null) {
	        try {
	    		// Time is sampled before the load, so the time spent reading is not counted toward
	    		// the file's age.
	    		long currentTime = System.currentTimeMillis();
	    		playlistFile.load(this, fileName);
	    		// A load that ends cancelled sets no status here, and the caller reports it; one
	    		// that failed without throwing is ERROR_LOADING. Either way null is returned.
	    		if (!cancelled && !playlistFile.isCancelled() && !playlistFile.hasFailed()) {
	    			// A maximum age of zero or less accepts a file of any age.
	    			long delta = currentTime - playlistFile.timestamp;
	    			// A negative delta (timestamp in the future) counts as stale. Example: maxAge
	    			// 86400000 and a file written 25 hours ago gives delta 90000000, so STALE.
	    			if (maximumAge <= 0 || (delta >= 0 && delta <= maximumAge)) {
		    			playlist = playlistFile.getPlaylist(this);
			    		setStatus(LoadStatus.FRESH);
			    		AudioService.onPlaylistLoaded(playlist);
	    			} else {
	    				setStatus(LoadStatus.STALE);
	    			}
	    		} else if (playlistFile.hasFailed()) {
	    			setStatus(LoadStatus.ERROR_LOADING);
	    		}
	        } catch (FileNotFoundException e) {
	    		setStatus(LoadStatus.NOT_FOUND);
	        } catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(LoadStatus.ERROR_LOADING);
	        }
       	}
        return playlist;
    }
	
    // Reads the last status persisted by the service.
    static LoadStatus readStatus(ContextWrapper context) {
    	LoadStatus status = LoadStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
        	// The stored string is always a LoadStatus name(), because persistStatus() writes
        	// nothing else under STATUS_KEY.
        	status = LoadStatus.valueOf(prefs.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * @return The prefix shared by this service's preference, action and broadcast names.
     **/
    public static String getActionPrefix() {
    	// Includes the trailing dot; ACTION_PREFIX and BROADCAST_PREFIX are built by appending to
    	// the same base.
    	return PREFS_NAME + ".";
    }
	
	/** Updates the playlist manager's static playlist reference.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the reference outlives this service instance, which stops once its queue is
		// empty.
		currentPlaylist = playlist;
	}
	
    // Saves the playlist to the given file.
    private void savePlaylist(Playlist playlist, String fileName) {
    	// A null or empty name gives ERROR_SAVING, and broadcastError() leaves out the null
    	// filename extra.
    	if (playlist == null || fileName == null || "".equals(fileName)) {
    		setStatus(LoadStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    	} else {
			setStatus(LoadStatus.SAVING);
    		playlistFile = new Playlist.PlaylistFile(playlist);
    		if (playlistFile == null) return;
    		try {
        		playlistFile.save(this, fileName);
        		setStatus(LoadStatus.SAVED);
        		broadcastPlaylistSaved(fileName);
    		} catch (IOException e) {
				e.printStackTrace();
        		setStatus(LoadStatus.ERROR_SAVING);
				broadcastError(fileName, null);
    		}
    	}
    }
    
    private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		// Update status in shared preferences file
		persistStatus(STATUS_KEY, status);
    }
    
    private void broadcastPlaylistSaved(String fileName) {
  		Intent broadcastIntent = new Intent();
  		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
  		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
  		// Name the file that was written
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
	// Persist status enum in shared preferences about the service's activity.
	// Called by setStatus() for every status update.
	private void persistStatus(String statusKey, LoadStatus statusValue) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(statusKey, statusValue.name());
				// commit() writes synchronously, so a readStatus() right after this sees the new
				// value.
				prefsEditor.commit();
			}
		}
	}
	
    private void broadcastError(String fileName, String actualPlaylistId) {
  		Intent broadcastIntent = new Intent();
  		// Set action for an error on the backend
  		broadcastIntent.setAction(BROADCAST_ERROR);
  		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
  		// Current status tells the receiver which operation failed
		broadcastIntent.putExtra(EXTRA_LOAD_STATUS, status.name()); 
		if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (actualPlaylistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, actualPlaylistId);
		broadcastManager.sendBroadcast(broadcastIntent);
    }
	    
    //  *****************************************************************************************
    //  Static methods, accessors
    //  *****************************************************************************************
    
	/**
	 * @return The current playlist.  May be null.
	 **/
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Returns true if the persisted status is expanding, otherwise false.
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == LoadStatus.EXPANDING;
	}

	// Returns true if the persisted status is loading or expanding, otherwise false.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus readStatus = readStatus(context);
		return readStatus == LoadStatus.LOADING || readStatus == LoadStatus.EXPANDING;
	}

	// Returns true if the persisted status is saving or expanding, otherwise false.
	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus readStatus = readStatus(context);
		return readStatus == LoadStatus.SAVING || readStatus == LoadStatus.EXPANDING;
	}

    //  *****************************************************************************************
    //  Service lifecycle
    //  *****************************************************************************************
    
	@Override
    public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager. onCreate() runs before any intent is
		// delivered.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
    	//  Stop pending or running work.  A playlist being saved is left to finish.
    	if (status != LoadStatus.SAVING) {
        	if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
        		playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
        	}
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}

//  *****************************************************************************************
//  Action handling
//  *****************************************************************************************

    // Called for all intents.  Identifies the action based on the intent and calls the
    // relevant service method.
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
             // Load filename from disk into currentPlaylist.
			if (ACTION_LOAD.equals(action)) {
				// Set before anything else, so isLoadingOrExpanding() reports true for the whole
				// load.
				setStatus(LoadStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// If no max age was specified, default to 24 hours.
			    long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); //  24 hrs * 60 * 60 * 1000
				if (fileName != null && !"".equals(fileName)) {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
		    		// Cancel flags are checked after the load, so a cancel that arrives mid-load
		    		// is reported even if loading succeeded.
		    		if (cancelled || 
		    				(playlistFile != null && playlistFile.isCancelled()) || 
		    				(expander != null && expander.isCancelled())) {
		    			setStatus(LoadStatus.CANCELLED_LOADING);
		    			broadcastError(fileName, null);
		    			return;
		    		}
    				if (loadedPlaylist != null) {
    					if (loadedPlaylist != null) {
    			    		Intent broadcastIntent = new Intent();
    			    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			    		// The static playlist is replaced only after a successful, uncancelled
    			    		// load.
    			    		currentPlaylist = loadedPlaylist;
    			    		// Share the loaded file name and the playlist ID with the UI
    						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
    			   			broadcastManager.sendBroadcast(broadcastIntent);
    					}
    					return;
    				} else {
    		    		Intent broadcastIntent = new Intent();
    		    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
    					broadcastIntent.putExtra(EXTRA_LOAD_STATUS, status.name());
    		    		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    		   			broadcastManager.sendBroadcast(broadcastIntent);
    				}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			// Expand currentPlaylist from the string array resources named in the intent
			} else if (ACTION_EXPAND.equals(action)){
				setStatus(LoadStatus.EXPANDING);
				// This local hides the static field, which is why the assignment further down uses
				// the qualified name.
				Playlist currentPlaylist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				if (currentPlaylist != null) {
					String originPlaylistID = currentPlaylist.id;
					// Each resource extra defaults to 0 when absent. All four must name existing
					// string arrays for getStringArray() to succeed.
					int expandedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int expandedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int expandedDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int expandedTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			   		String expandedFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Save after expanding only if requested and the filename is not empty.
					boolean saveAfterExpanding = !"".equals(expandedFileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		// cancelled is never reset, so once a cancel arrives, every later expand in
		    		// this instance is reported as cancelled.
		    		if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
		    		} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] expandedFiles = resources.getStringArray(expandedFilesResId);
								String[] expandedTitles = resources.getStringArray(expandedTitlesResId);
								String[] expandedDescriptions = resources.getStringArray(expandedDescriptionsResId);
								String[] expandedTrackTypes = resources.getStringArray(expandedTrackTypesResId);
								// The expanded playlist keeps the settings of the current one
								expander.shuffled = currentPlaylist.shuffled;
								expander.repeating = currentPlaylist.repeating;
								expander.loadOnStartup = currentPlaylist.loadOnStartup;
								expander.fileName = currentPlaylist.fileName;
								expandedPlaylist = expander.setTracks(expandedFiles, expandedTitles, 
										expandedDescriptions, 
										expandedTrackTypes).build();
							}
						}
					}
		    		if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, originPlaylistID);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		Audioplayer_1593586829_138ccaa2c9_PlaylistManager.currentPlaylist = expandedPlaylist;
				    		// Send the expanded playlist's ID to the UI.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				   			broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, expandedFileName);
						} 
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, originPlaylistID);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)){
				setStatus(LoadStatus.SAVING);
				Playlist playlistToSave = getCurrentPlaylist();
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, saveFilename);
			} else if (ACTION_CANCEL.equals(action)){
				// Cancellation is handled in onStartCommand.
			}
		}
    }
    
    // Cancel requests are handled here rather than in onHandleIntent so that they take
    // effect immediately instead of waiting in the worker queue.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand() runs on the main thread as each request arrives, so a cancel takes
    	// effect while a queued job is still running.
    	if (intent != null) {    	
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
			    stopSelf();
			}
    	}
    	// The cancel intent is still queued, but it does nothing when it reaches onHandleIntent().
    	return super.onStartCommand(intent, flags, startId);
    }
}
