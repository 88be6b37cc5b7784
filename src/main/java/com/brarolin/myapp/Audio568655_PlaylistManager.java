package com.brarolin.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles intents one at a time on a worker thread. onStartCommand runs on the main
 * thread, which lets a cancel reach a load or expansion that is still running.
 */
public class Audio568655_PlaylistManager extends IntentService {
	
	// Prefix of actions, broadcasts and the stored status
	private static final String NAME_PREFIX = "com.brarolin.myapp" + ".Audio568655.PlaylistManager";
	
	// Actions that the implementation responds to
    private static final String LOAD_ACTION = NAME_PREFIX + ".action.LOAD";
    private static final String EXPAND_ACTION = NAME_PREFIX + ".action.EXPAND";
    private static final String CANCEL_ACTION = NAME_PREFIX + ".action.CANCEL";

    /**
     * This is the same string as LOAD_ACTION, so intents from createLoadIntent are handled by the
     * LOAD_ACTION branch.
     */
    private static final String LOAD_PLAYLIST_ACTION = NAME_PREFIX + ".action.LOAD";
    private static final String SAVE_PLAYLIST_ACTION = NAME_PREFIX + ".action.SAVE";
    
    // Broadcasts of events during processing, with receivers keeping track
    // of which playlists are being loaded, saved, or expanded.
    private static final String PLAYLIST_LOADED = NAME_PREFIX + ".broadcast" + ".PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = NAME_PREFIX + ".broadcast" + ".PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = NAME_PREFIX + ".broadcast" + ".PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = NAME_PREFIX + ".broadcast" + ".PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = NAME_PREFIX + ".broadcast" + ".ERROR";

    // Parameters for the respective actions and broadcasts
    private static final String EXTRA_FILENAME = "com.brarolin.myapp" + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brarolin.myapp" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brarolin.myapp" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.brarolin.myapp" + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brarolin.myapp" + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brarolin.myapp" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brarolin.myapp" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.brarolin.myapp" + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brarolin.myapp" + ".PlaylistManager.extra.PLAYLIST_ID";
   
    // Default maximum age of a playlist file when loading: 24 hours
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;
    
    // Local broadcasts for this internal service
    private LocalBroadcastManager broadcastManager;
    
    // Allow loads and expansions to be cancelled
    private volatile boolean cancelRequested;
    
    // Who's loading a playlist?
    private volatile Playlist.PlaylistFile playlistLoader;

    // Who's expanding a playlist?
    private volatile Playlist.PlaylistBuilder playlistExpander;

    // Allow asynchronous checking of what's happening
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Allow getting of the current playlist
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio568655_PlaylistManager() {
        super("Audio568655_PlaylistManager");
    }

    /**
     * Obtains an Intent that will launch a load of the audio playlist file.
     * 
     * @param context the context for the Intent to operate in.
     * @param filename Must be a local file to be loaded.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// Initiate processing
    	Intent outgoing = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio568655_PlaylistManager.class);
    	outgoing.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns off the expiry check in loadPlaylist, so the file loads however old
    	// it is. The 24-hour default applies only when this extra is absent.
    	outgoing.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return outgoing;
    }

    /**
	 * Obtains the prefix for actions the service responds to and broadcasts
	 * it sends.
	 */
    public static String getActionPrefix() {
    	// The trailing dot lets receivers match actions and broadcasts by prefix.
    	return NAME_PREFIX + ".";
    }
    
    /**
     * The playlist is static, so it outlives service instances; expansion and save both work on
     * it.
     */
    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }
    
    /** 
     * Reads a playlist.
     */
    private Playlist loadPlaylist(String inputFile, long maxAge) {
    	// Returns null when the load was cancelled, failed or found the file too old. Every case
    	// but the cancel sets a status here.
    	Playlist playlist = null;
    	// Stored in a field so onStartCommand and onDestroy can cancel it while the load runs.
    	playlistLoader = new Playlist.PlaylistFile();
    	if (playlistLoader != null) {
	    	try {
	    		// Taken before the load, so the file's age does not include the time spent reading
	    		// it.
	    		long requestTime = System.currentTimeMillis();
	    		// Load the playlist
	    		playlistLoader.load(this, inputFile);
	    		// Continue only if the load was neither cancelled nor failed
	    		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
	    			// Has the playlist expired?
		    		long fileDate = playlistLoader.timestamp;
		    		long fileAge = requestTime - fileDate;
		    		// Example: a 24 h maxAge and a file written 25 h earlier give STALE. A
		    		// timestamp in the future also counts as stale.
		    		if (maxAge > 0L && (fileAge < 0L || fileAge > maxAge)) {
		    			// Set status as stale
		    			setStatus(PlaylistStatus.STALE);
		    			// Play file is obsolete
		    			return null;
		    		}
		    		// Create the playlist from the items
	    			playlist = playlistLoader.toPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
		    		// Pass the loaded playlist on to the audio service
					AudioService.playlistLoaded(playlist);
	    		} else if (playlistLoader.hasFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
	    		e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }
    
    private void setStatus(PlaylistStatus theStatus) {
    	// The field is set first because broadcastError reads it. The stored copy lets the static
    	// isLoading, isSaving and isExpanding checks read it from any component.
    	status = theStatus;
    	// Store the status so that it can be read from other components
		final SharedPreferences prefs = getSharedPreferences(NAME_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", theStatus.name());
				// commit writes synchronously. This runs on the worker thread, so the main thread
				// is not held up.
				editor.commit();
			}
		}
    }
    
    private void savePlaylist(Playlist p, String outputFile) {
    	// Default result for every failure path below.
    	PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
    	
    	// A null playlist or a null or empty file name is reported as ERROR_SAVING without writing
    	// anything.
    	if (p != null && outputFile != null && !"".equals(outputFile)) {
    		// Save the playlist
    		setStatus(PlaylistStatus.SAVING);
	    	// Kept in the shared field. onDestroy leaves it running while the status is SAVING.
	    	playlistLoader = new Playlist.PlaylistFile(p);
	    	if (playlistLoader == null) {
	    		return;
	    	}
	    	try {
	    		playlistLoader.save(this, outputFile);
	    		// Set status to saved
				setStatus(PlaylistStatus.SAVED);
		    	// Broadcast the results of a push
		    	Intent outgoing = new Intent();
		    	outgoing.setAction(PLAYLIST_SAVED);
		    	outgoing.addCategory(Intent.CATEGORY_DEFAULT);
	    		outgoing.putExtra(Audio568655_PlaylistManager.EXTRA_FILENAME, outputFile);
		    	broadcastManager.sendBroadcast(outgoing);
		    	return;
		    } catch (IOException e) {
	    		e.printStackTrace();
			}
    	}
    	// Failed
    	setStatus(status);
    	broadcastError(outputFile, null);
    }
    
    
    /**
     * Reads the stored status, so it works without a running service. EXPANDING also counts as
     * loading.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as saving.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStoredStatus(context);
		return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Gives UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
     * name is not a PlaylistStatus constant.
     */
    private static PlaylistStatus readStoredStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(NAME_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
    }
    
    /**
     * Sends the current status name so receivers can tell which operation failed.
     */
    private void broadcastError(String fileName, String playlistId) {
		Intent outgoing = new Intent();
		outgoing.setAction(PLAYLIST_ERROR);
    	outgoing.addCategory(Intent.CATEGORY_DEFAULT);
		outgoing.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			outgoing.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			outgoing.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
    	// Broadcast the failure along with the current status
		broadcastManager.sendBroadcast(outgoing);
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Must be set before any intent is handled, since every branch broadcasts through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Cancel any processing that was started
    	if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
			}
    	}
		if (playlistExpander != null) {
			if (playlistExpander.isBuilding() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	String fileName;
    	
    	// Don't bother coding for a null intent!
    	if (intent != null) {
            final String action = intent.getAction();
	        if (LOAD_ACTION.equals(action)) {
	    		// Flag that we're loading
				setStatus(PlaylistStatus.LOADING);
        		// Allow the time to live for the file to be specified by an intent extra
	        	fileName = intent.getStringExtra(EXTRA_FILENAME);
	        	// Defaults to 24 hours when the extra is missing. createLoadIntent always sends 0.
	        	long timeToLiveMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	        	// Load and broadcast the results 
        		if (fileName != null && !"".equals(fileName)) {
		        	Playlist playlist = loadPlaylist(fileName, timeToLiveMillisecs);
        	    	// Broadcast the results unless cancelled
		        	if (!cancelRequested && (playlistLoader == null || !playlistLoader.isCancelled()) &&
		        			(playlistExpander == null || !playlistExpander.isCancelled())) {
			        	if (playlist == null) {
				        	// Broadcast the results indicating that the load was a failure
				        	Intent outgoing = new Intent();
				        	outgoing.setAction(PLAYLIST_NOT_LOADED);
				        	outgoing.addCategory(Intent.CATEGORY_DEFAULT);
				        	outgoing.putExtra(EXTRA_STATUS, status.name());
				        	outgoing.putExtra(EXTRA_FILENAME, fileName);
				        	broadcastManager.sendBroadcast(outgoing);
			        	} else {
				        	// Broadcast the results indicating that the load was a success
				        	Intent outgoing = new Intent();
				        	outgoing.setAction(PLAYLIST_LOADED);
				        	outgoing.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Set only on success, so a failed load keeps the previous playlist
				        	// for expansion and save.
				        	currentPlaylist = playlist;
				        	outgoing.putExtra(EXTRA_FILENAME, fileName);
				        	outgoing.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        	broadcastManager.sendBroadcast(outgoing);
			        	}
		        	} else {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(fileName, null);
		        	}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(fileName, null);
	        	}
	        } else if (EXPAND_ACTION.equals(action)) {
	    		// Flag that we're expanding
				setStatus(PlaylistStatus.EXPANDING);
				// Build the playlist and broadcast the results
				Playlist playlist = null;
				// Expansion builds on the current playlist. Without one it fails at once with
				// ERROR_EXPANDING and no ids.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String oldPlaylistId = oldPlaylist.id;
					// All four array resource ids must be supplied; each defaults to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty name. A missing name passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before the build starts skips the build.
					if (cancelRequested) {
    	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	        		broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
	    	        	// Read arrays into memory
	    	        	Resources res = getResources();
	    	        	if (res != null) {
		        			// Create a new playlist builder to load audio
		        	    	playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
		        	    	if (playlistExpander != null) {
		        	    		String[] files = res.getStringArray(filesResId);
		        	    		String[] titles = res.getStringArray(titlesResId);
		        	    		String[] descriptions = res.getStringArray(descriptionsResId);
		        	    		String[] trackTypes = res.getStringArray(trackTypesResId);
		        	    		// Ensure that the playlist builder is initialized with required information
		        	    		playlistExpander.description = oldPlaylist.description;
		        	    		playlistExpander.artist = oldPlaylist.artist;
		        	        	playlistExpander.album = oldPlaylist.album;
		        	        	playlistExpander.artworkUrl = oldPlaylist.artworkUrl;
		        	        	playlistExpander.activityName = oldPlaylist.activityName;
	    	        	    	// Expand the playlist
	    	        	    	playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
		        	    	}
	    	        	}
        	        }
					// Cancelled while the playlist was being expanded
					if (playlistExpander != null && playlistExpander.isCancelled()) {
    	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	        		broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
		    	    	// Set status
		    	    	setStatus(PlaylistStatus.EXPANDED);
		    	    	// Pass the expanded playlist on to the audio service
						AudioService.playlistExpanded(playlist);
						// Send results
						if (playlist != null) {
				        	// Broadcast the results indicating that the expansion was a success
				        	Intent outgoing = new Intent();
				        	outgoing.setAction(PLAYLIST_EXPANDED);
				        	outgoing.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Replaced before the broadcast, so receivers calling
				        	// getCurrentPlaylist see the expanded playlist.
				        	currentPlaylist = playlist;
				        	outgoing.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        	broadcastManager.sendBroadcast(outgoing);
						}
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (save) {
		    	    		savePlaylist(playlist, saveFilename);
						}
		    	    } else {
		    	    	// Set status
		    	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	    	// ...and publish error 
		        		broadcastError(null, oldPlaylistId);
		    	    }
	    	    } else {
    	        	// Broadcast the results
	    	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	    	    }
	        } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
	    		// Flag that we're saving
				setStatus(PlaylistStatus.SAVING);
    	    	// Save and publish the results
	    		fileName = intent.getStringExtra(EXTRA_FILENAME);
	    		// Saves whatever playlist is current. With none, the result is ERROR_SAVING.
	    		savePlaylist(currentPlaylist, fileName);
	        } else if (CANCEL_ACTION.equals(action)) {
	            // Handled in onStartCommand
	        } 
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Listen for the cancel request
    	if (intent != null) {
            final String action = intent.getAction();
	        // Handled here because this runs on the main thread while the worker may still be busy
	        // with an earlier intent.
	        if (CANCEL_ACTION.equals(action)) {
	        	cancelRequested = true;
	        	if (playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
	        	}
	        	if (playlistExpander != null) {
	        		playlistExpander.cancel();
	        	}
	        	stopSelf();
	        }
    	}
        // Passing the intent on queues it for onHandleIntent, including a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
