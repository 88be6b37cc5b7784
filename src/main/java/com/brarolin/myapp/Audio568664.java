/*
 * Shows one audio playlist in a RecyclerView, drives playback through a bound AudioService and
 * per-track downloads through a bound AudioCacheService. onCreate builds the playlist from
 * resource arrays or, when Playlist.isExpandable says so, asks Audio568664_PlaylistManager to load
 * or expand it; PlaylistManagerReceiver then adopts the list from the manager's static slot.
 * onStart binds both services and registers three local receivers, and onStop undoes each of these
 * steps, so the two must stay paired. Shuffle and repeat modes live in shared preferences and are
 * copied to the local and service playlists. A per-track context menu sets sounds after permission
 * checks, shares, downloads and shows track info through dialogs 2 and 3.
 */
package com.brarolin.myapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener of the control buttons and, through TrackAdapter's two listener
 * interfaces, receives row taps in onClick(int) and builds each row's context menu in
 * onCreateTrackMenu; refreshPlaylistView passes this object to the adapter for all three roles.
 */
public class Audio568664 extends AndromoActivity implements View.OnClickListener, TrackAdapter.TrackClickListener,
    TrackAdapter.TrackMenuListener
{

    /**
     * Resource id of the screen title used in share text fallbacks; -1 means not yet resolved, and
     * onCreate fills it from TitleHelper unless it was set first.
     */
    int titleResId = -1;

    /**
     * Tint for the play, pause, previous and next icons and the time and title texts.
     * applyToolbarColors, called at the end of onCreate and again from onToolbarSwatchReady,
     * replaces this starting value; the indicator updates read it afterwards.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint of the shuffle and repeat icons in their off state. applyToolbarColors derives it from
     * the toolbar theme and primaryColor, or leaves it equal to primaryColor when the theme
     * attribute is missing.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Static, so it is shared by every instance of this screen; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    private static boolean featureEnabled = true;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * At most one sync task at a time: the cache connection starts one only while this is null,
     * and onStop cancels it and clears the field so the next connection can start a fresh one.
     */
    private PlaylistSyncTask playlistSyncTask;

    /**
     * The list shown and played. onServiceConnected can replace it with the service's own instance
     * when both count as the same playlist, and PlaylistManagerReceiver replaces it with the list
     * the manager delivers; null until one of these paths or onCreate's builder sets it.
     */
    private Playlist playlist;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; each use checks it
     * for null first because a click or broadcast can arrive before the connection.
     */
    private AudioService service;

    private boolean serviceBound = false;

    /**
     * True from the bindService call until onStop, even before the connection arrives, so onStart
     * does not bind twice and onStop can unbind a bind that has not connected yet.
     */
    private boolean bindRequested = false;

    private AudioCacheService cacheService;

    private InfoHolder cacheSession;

    /**
     * Set from bindService's return value in onStart and again by the connection callback; onStop
     * unbinds only while it is true, and onServiceDisconnected clears it.
     */
    private boolean cacheConnected;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These four flags gate the context menu entries in onCreateTrackMenu and are checked again in
     * onContextItemSelected before the matching action runs.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is pinned as an icon or
     * removed.
     */
    private boolean shareMenuShown = true;

    /**
     * Created with the activity, so runnables posted to it run on the main thread; the metadata
     * callbacks use it to touch dialogs and toasts.
     */
    private final Handler uiHandler = new Handler();

    /**
     * True when Playlist.isExpandable reports that the resource tracks go through the playlist
     * manager. It picks the load path in onCreate, makes onStop save the list and makes onRestart
     * refresh ads; it survives recreation through the saved bundle.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next service connection or playlist refresh plays track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * View caches looked up lazily by the setters below. onStop clears trackTitleView and seekBar
     * so the next lookup finds the current views, and updatePlaybackUi reassigns seekBar on every
     * call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Rotation of the default display at creation; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance, which the platform calls when recreating
     * for a configuration change, until the next onPause resets it.
     */
    private boolean retainingInstance;

    /**
     * The toolbar refresh item, or null while the menu lacks one; showRefreshAction and
     * hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * True when the refresh progress must start but no menu item exists yet; onCreateOptionsMenu
     * sees it and calls showRefreshAction once the item is found. Saved under
     * StartProgressWhenActionReady.
     */
    private boolean progressAnimating;

    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied when
     * dialog 2 is prepared; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Texts for the sections of the track info dialog; a null or empty value hides its section in
     * onPrepareDialog. All six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while dialog 2 shows track info; its OK button and cancel listener clear it, and
     * onCreate uses it to pick a playlist maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The track whose info is being fetched. Set before showDialog(3), cleared when a result or
     * failure arrives, and saved as a parcelable so a recreated screen knows a fetch was under
     * way.
     */
    AudioItem pendingItem;

    /**
     * The running metadata loader; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    MetadataLoader pendingTask;

    /**
     * URL of the last live stream whose metadata failed to load. The stream callback writes it and
     * volatile makes that write visible to the main thread, where isDifferentFromLastHtml reads it
     * to skip another fetch for the same stream.
     */
    volatile String lastBadHtml;

    private View trackInfoView;

    private int toolbarColor;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the last one instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * A pending sound request: the type is the context menu group, 1 ringtone, 2 notification, 3
     * alarm, and also serves as the permission request code; the index is the track. Both are -1
     * when nothing is pending.
     */
    private int pendingRingtoneType = -1;

    private int pendingItemIndex = -1;

    /**
     * The text last put into the track title, kept even when the view is missing; several paths
     * compare it with the no_track string before overwriting it, and it is saved with the instance
     * state.
     */
    private String statusText;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; the service
     * connection or refreshPlaylistView consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio568664_activity_title);

        // Swaps the music_controls stub for the controls layout; after inflation,
        // findViewById(R.id.music_controls) returns that layout's root, which onToolbarSwatchReady
        // recolors.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of copying the
            // stub's id onto it.
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need this activity as listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The adapter is installed later by refreshPlaylistView; setHasFixedSize lets RecyclerView
        // skip a full relayout when only the adapter contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (titleResId == -1)
            titleResId = TitleHelper.getTitleResId(this);

        // Marks that a track info fetch was in flight when the previous instance was saved;
        // together with showingTrackInfo it lowers the playlist maximum age to 0 below.
        boolean showTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown right away, before the service connects and
            // updatePlaybackUi can supply a fresh one.
            if (statusText != null)
                setTrackTitle(statusText);
            progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen, after a rotation for example, has already used the launch intent.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is not busy loading, the screen picks its own path: an expandable list
        // goes through the manager and arrives later by broadcast, while a plain list is built
        // here at once. When it is busy, the earlier request's result is broadcast instead.
        if (Audio568664_PlaylistManager.isLoading(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio568664_track_types, R.array.Audio568664_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // One day in milliseconds, 24 × 60 × 60 × 1000 = 86400000, when no track info is
                // shown or being fetched; 0 otherwise.
                long maxAge = (showingTrackInfo == false && showTrackInfo == false) ? 86400000L : 0L;
                intent = new Intent("com.brarolin.myapp.Audio568664.PlaylistManager.action.LOAD", null,
                    this, Audio568664_PlaylistManager.class);
                intent.putExtra("com.brarolin.myapp.PlaylistManager.extra.FILENAME", "Audio568664_playlist.json");
                intent.putExtra("com.brarolin.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same fixed id is given to the list startPlaylistExpand seeds, so both forms
                // of this screen's playlist carry one id.
                builder.id = "Audio568664/playlist_1008572_879961_568664";
                builder = builder.loadTracks(this, R.array.Audio568664_track_files, R.array.Audio568664_track_titles,
                    R.array.Audio568664_track_descriptions, R.array.Audio568664_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from preferences so a rebuilt list keeps the user's last choice.
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.activityName = getClass().getName();
                playlist = builder.build();
                // Binding starts only in onStart, so the service is still null here and
                // refreshPlaylistView just installs the adapter and scrolls; an AutoPlayTrack
                // request waits for onServiceConnected.
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the flags are recomputed; a recreated screen already restored them
            // from the bundle above.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio568664_track_types, R.array.Audio568664_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio568664_PlaylistManager.isExpanding(this) == true)
            {
                // The options menu does not exist yet during onCreate, so this only sets
                // progressAnimating, and the spinner starts when onCreateOptionsMenu finds the
                // refresh item.
                showRefreshAction();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // With -1 the tints come from the toolbar theme; onToolbarSwatchReady later calls
        // applyToolbarColors again with an accent color.
        applyToolbarColors(-1);
    }

    private static String getEventName()
    {
        // Lowercases the activity type and appends _event, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio568664_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Pins the share item as an always-visible toolbar icon or removes it, and keeps the refresh
     * item only while needRefreshAction is set. A refresh requested before the menu existed starts
     * here through showRefreshAction, which also clears progressAnimating.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown == true)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction == true)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressAnimating == true)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Returns true for items handled here; a result of false hands the item to the base class. The
     * shuffle cases report false even after acting, and the repeat cases do so when no playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
        case R.id.refresh:
            // Saves the scroll position first so the list can return to it when the expanded
            // playlist arrives and refreshPlaylistView scrolls to listIndex.
            savePlaybackPosition();
            startPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            AnalyticsTracker.trackEvent("Audio", "Refresh", "Audio568664");
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                result = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                result = false;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                result = false;
            break;

        case R.id.stop:
            if (service != null)
            {
                Intent stopIntent = new Intent(service.getStopAction(), null,
                    this, service.getClass());
                startService(stopIntent);
            }
            break;

        // Share text is chosen in order: the service's now-playing text plus the track URL when
        // shareable, then the local current item through buildNowPlayingText, then the screen
        // title. Example: now playing Song A with a shareable URL u gives listening_to filled with
        // Song A, then a space and u.
        case R.id.share:
            String shareText = "";
            String shareTitle = "";

            if (service != null && service.hasTrack())
            {
                shareTitle = service.getNowPlayingText();
                // The no_track string means the service has nothing to name, so it is not shared.
                if (shareTitle != null && shareTitle.length() > 0 &&
                    !shareTitle.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, shareTitle);

                AudioItem songInfo = service.getCurrentItem();
                if (songInfo != null && songInfo.isUrlShareable())
                {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += songInfo.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (shareText.length() == 0)
            {
                shareText = getString(R.string.listening_to, TitleHelper.getTitle(this, titleResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            break;

        default:
            result = false;
            break;
        }

        if (result != false)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio item matching the saved modes each time the menu opens, so the submenus
     * also reflect changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        int checkedStringRes;
        MenuItem parentItem;

        parentItem = menu.findItem(R.id.shuffle_mode);
        if (parentItem != null)
        {
            SubMenu subMenuShuffleMode = parentItem.getSubMenu();
            if (subMenuShuffleMode != null)
            {
                checkedStringRes =
                    (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem radioButton = subMenuShuffleMode.findItem(checkedStringRes);
                if (radioButton != null)
                    radioButton.setChecked(true);
            }
        }

        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null)
        {
            SubMenu subMenuRepeatMode = parentItem.getSubMenu();
            if (subMenuRepeatMode != null)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // OFF is preselected so a mode outside the switch still checks a valid item.
                checkedStringRes = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                case OFF:
                    checkedStringRes = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    checkedStringRes = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedStringRes = R.id.repeat_mode_all;
                    break;
                }

                MenuItem radioButton = subMenuRepeatMode.findItem(checkedStringRes);
                if (radioButton != null)
                    radioButton.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; Enum.valueOf throws IllegalArgumentException for a
     * name that is not a constant, and setRepeatMode stores name() values. The playlist, service
     * and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (service != null)
                repeatMode = service.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the service and the local playlist, retints the indicator, then commits
     * it to preferences, which getSavedRepeatMode, onPrepareOptionsMenu and the indicator click
     * read back. commit writes synchronously, so the next read sees the new value. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (service != null)
        {
            service.setRepeatMode(repeatMode);
        }

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF and unknown modes show the plain icon in secondaryColor; ONE_TRACK shows the repeat-one
     * icon and ALL_TRACKS the plain icon, both ending in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView == null)
            return;

        switch (repeatMode)
        {
        case OFF:
            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Same scheme as getSavedRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            String shuffleModeName =
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (service != null)
                shuffleMode = service.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist. The service's playlist gets the same
     * mode and is reshuffled when there is no local playlist, or when differsFrom against it
     * reports false. The mode is then shown and committed under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (service != null) ? service.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean needReshuffle = true;
                if (playlist != null)
                    needReshuffle = !servicePlaylist.differsFrom(playlist);
                if (needReshuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE only retints the current icon in primaryColor; the other modes reset the icon and
     * use secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
            return;

        switch (shuffleMode)
        {
        case SEQUENTIAL:
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
        case SHUFFLE:
            shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Binding and receiver registration here are undone in onStop. The player bind sends the START
     * action with player type 0 and BIND_AUTO_CREATE, which creates the service if it is not
     * running.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && bindRequested == false)
        {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.brarolin.myapp.audio.action.START", null,
                this, AudioService.class);
            serviceIntent.putExtra("com.brarolin.myapp.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Set when the bind is made, so onStop releases a bind whose connection has not arrived yet.
        if (cacheConnected == false)
            cacheConnected = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // clears the field, so each stop and start pair registers it once.
        if (audioServiceReceiver == null)
        {
            // The audio receiver follows the service's state, position, now-playing text, track
            // change and error broadcasts.
            IntentFilter broadcastFilter =
                new IntentFilter("com.brarolin.myapp.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.brarolin.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.brarolin.myapp.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.brarolin.myapp.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.brarolin.myapp.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter broadcastFilter =
                new IntentFilter("com.brarolin.myapp.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.brarolin.myapp.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter broadcastFilter =
                new IntentFilter("com.brarolin.myapp.Audio568664.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.brarolin.myapp.Audio568664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.brarolin.myapp.Audio568664.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.brarolin.myapp.Audio568664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.brarolin.myapp.Audio568664.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        // Shows the idle controls while no service is connected; onServiceConnected calls it again
        // once the service is in place.
        updatePlaybackUi();
    }

    /**
     * Receives colors extracted for the toolbar: a primary of -1 leaves the controls background
     * alone, and the accent goes to applyToolbarColors, where -1 means use the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(accentColor);
    }

    /**
     * Sets primaryColor from the accent, or from the toolbar_theme attribute's primary color when
     * the accent is -1; without that attribute primaryColor keeps its previous value.
     * secondaryColor starts equal to primaryColor and is replaced by the theme's secondary color
     * when the attribute exists. Primary then tints play, pause, previous, next and the texts,
     * secondary the shuffle and repeat icons.
     */
    private void applyToolbarColors(int accentColor)
    {
        if (accentColor == -1)
        {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, resId));
            }
        }
        else
        {
            primaryColor = accentColor;
        }

        secondaryColor = primaryColor;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, resId), primaryColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(primaryColor);

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(primaryColor);

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(primaryColor);
    }

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through
     * setLoadedPlaylist just before startService.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.brarolin.myapp.Audio568664.PlaylistManager.action.SAVE", null,
            this, Audio568664_PlaylistManager.class);
        saveIntent.putExtra("com.brarolin.myapp.PlaylistManager.extra.FILENAME", "Audio568664_playlist.json");
        Audio568664_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Only an expandable playlist is saved, and not while the manager reports a save in
        // progress.
        if (playlistExpandable == true && Audio568664_PlaylistManager.isSaving(this) == false)
            savePlaylist();

        // Cancelling with true lets the background pass be interrupted; clearing the field lets
        // the next cache connection start a new task.
        if (playlistSyncTask != null)
        {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again. A bind whose connection has not
        // arrived yet is released too.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheConnected)
        {
            unbindService(cacheConnection);
            cacheConnected = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so later lookups find the views again; progressTask also stops rescheduling
        // itself once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears progressAnimating.
        hideRefreshAction();
    }

    /**
     * A file named for the audio screens in general rather than this class, unlike getPreferences
     * used for the scroll position, which the platform keys by activity class; the modes stored
     * here are shared with any code opening the same file name.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.brarolin.myapp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * False for a null URL or for the stream that failed last, which makes onPrepareDialog show
     * info without fetching again.
     */
    private boolean isDifferentFromLastHtml(String url)
    {
        return url != null && url.equals(lastBadHtml) == false;
    }

    // True when the cached copy named by fileName exists on disk
    private boolean isCachedFileAvailable(String fileName)
    {
        // Null or empty names are rejected before the path is built, and without a cache service
        // no file counts as available.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
            new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's record of each playlist track, keyed by URL, with the disk
     * and the player, on a worker thread. A cached flag is dropped when caching is off or the file
     * is missing; a DOWNLOADED track without the flag gets it back if its file exists, or status
     * NONE otherwise. With a service, queued tracks may start downloading and play statuses are
     * updated. Example: status DOWNLOADED, flag false, caching on and file present give
     * setFlag(true) and a list redraw.
     */
    final class PlaylistSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by the creator before execute; the task reads the activity's playlist, service and
         * cache service through it from the worker thread.
         */
        Audio568664 activity;

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean downloadingEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.service != null)
                {
                    AudioItem songInfo;
                    // When the service plays another list, currentItem is computed against
                    // AudioItem.empty() and switchedPlaylist is true for every track.
                    boolean usingActivePlaylist =
                        activity.playlist.isSamePlaylist(activity.service.getPlaylist());
                    if (usingActivePlaylist)
                        songInfo = activity.service.getCurrentItem();
                    else
                        songInfo = AudioItem.empty();

                    int playlistCount = activity.playlist.getCount();
                    for (int i = 0; i < playlistCount; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String ID = item.url;
                        boolean currentItem = item.isSameAs(songInfo);
                        boolean switchedPlaylist = !usingActivePlaylist;
                        if (activity.cacheService.hasItem(ID))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(ID);
                            if (cacheItem.cached)
                            {
                                boolean valid = cachingEnabled;
                                if (valid)
                                    valid = activity.isCachedFileAvailable(cacheItem.fileName);
                                if (valid == false)
                                {
                                    activity.cacheService.setFlag(ID, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                // If file was deleted, reset status
                                if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    boolean valid = cachingEnabled;
                                    if (valid)
                                        valid = activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (valid)
                                    {
                                        activity.cacheService.setFlag(ID, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(ID, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.Status itemStatus = cacheItem.status;
                            // Queued tracks start downloading only with auto-download on, and only
                            // when downloadable and not a live stream.
                            if (downloadingEnabled && itemStatus == CacheItem.Status.QUEUED)
                            {
                                if (item.isDownloadable() && !item.source.isLiveStream())
                                    activity.cacheService.downloadFile(item.url);
                            }
                            else if (itemStatus == CacheItem.Status.PLAYING ||
                                itemStatus == CacheItem.Status.STREAMING)
                            {
                                if (switchedPlaylist || !currentItem)
                                {
                                    // Switched to another song while current was playing,
                                    // update status
                                    activity.cacheService.setStatus(ID, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        CacheItem.Status status;
                        // The current track's status mirrors the service: STREAMING when playing
                        // from the network, PLAYING otherwise, PAUSED when paused; any other
                        // service state leaves the status as set above.
                        if (usingActivePlaylist && currentItem)
                        {
                            if (activity.service.isPlaying())
                            {
                                status = CacheItem.Status.PLAYING;
                                if (activity.service.isStreaming())
                                    status = CacheItem.Status.STREAMING;
                                activity.cacheService.setStatus(ID, status);
                                changed = true;
                            }
                            else if (activity.service.isPaused())
                            {
                                status = CacheItem.Status.PAUSED;
                                activity.cacheService.setStatus(ID, status);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the disk checks run; play statuses are left as they
                    // are.
                    int playlistCount = activity.playlist.getCount();
                    for (int i = 0; i < playlistCount; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String ID = item.url;
                        if (activity.cacheService.hasItem(ID))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(ID);
                            if (cacheItem.cached)
                            {
                                boolean valid = cachingEnabled;
                                if (valid)
                                    valid = activity.isCachedFileAvailable(cacheItem.fileName);
                                if (valid == false)
                                {
                                    activity.cacheService.setFlag(ID, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                // If file was deleted, reset status
                                if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    boolean valid = cachingEnabled;
                                    if (valid)
                                        valid = activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (valid)
                                    {
                                        activity.cacheService.setFlag(ID, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(ID, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // True when any record changed, so onPostExecute redraws the list.
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Runs on the main thread; the redraw is skipped when cancelled, when nothing changed
            // or when there is no list view.
            if (!isCancelled() && result != false && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    } // PlaylistSyncTask

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist state
     * and current index, in this activity's own preferences; refreshPlaylistView scrolls back to
     * listIndex.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Refreshes ads on a return to the screen, only for expandable playlists.
        if (playlistExpandable)
            AdManager.refresh();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved on every pause so refreshPlaylistView can restore the scroll position next time.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the platform is keeping state across a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the track info scroll offset is taken from the live
     * dialog view when info is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Adopts the service from its binder and reconciles playlists. When the service holds a
        // non-empty list that isSamePlaylist of ours, this screen switches to the service's
        // instance so both share one current index; when it holds no tracks, it is given ours. A
        // different non-empty list is left playing. A pending AutoPlayTrack, or a pending start of
        // track 0, is then played.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder, or the cast throws ClassCastException.
            ServiceBinder playerServiceBinder = (ServiceBinder)binder;
            service = (AudioService)playerServiceBinder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (service != null)
            {
                // A paused service holding this list makes the time text blink.
                if (isCurrentPlaylistPlaying() && service.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTask != null)
                        blinkTask.start();
                }
            }

            if (playlist != null && service != null)
            {
                Playlist servicePlaylist = service.getPlaylist();
                if (servicePlaylist != null &&
                    servicePlaylist.getCount() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // The service's error count is reset and auto-resume turned off whenever
                        // it keeps or receives this list.
                        service.errorCount = 0;
                        service.setAutoResume(false);

                        TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Also reached when the service holds no playlist at all, since the branch
                    // above needs a non-empty one.
                    service.setPlaylist(playlist);
                    service.errorCount = 0;
                    service.setAutoResume(false);
                }

                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators read preferences, not the service, so they show the saved modes.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service switches to the shared audio_cache.dat file first, then
            // mergeAndDelete is called with this screen's own cache file name; the sync task below
            // runs against that service.
            ServiceBinder cacheServiceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)cacheServiceBinder.serviceRef.get();
            cacheConnected = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio568664_cache.dat");
            // Brings the cache states of the playlist's tracks up to date; onStop cancels it.
            if (playlist != null && playlistSyncTask == null)
            {
                playlistSyncTask = new PlaylistSyncTask();
                playlistSyncTask.activity = Audio568664.this;
                playlistSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears the connection flag and the session; cacheService keeps its last value.
            cacheConnected = false;
            cacheSession = null;
        }
    };

    /**
     * Installs the adapter on the first call and swaps its playlist on later ones, then scrolls to
     * the saved listIndex. A pending AutoPlayTrack or start plays only when the service is
     * preparing, or paused on another list; otherwise it is dropped. Example: AutoPlayTrack 3 with
     * the service paused on a different list plays track 3; with the service playing this list
     * nothing starts and autoPlayTrack returns to -1.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            TrackAdapter adapter =
                new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio568664);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex comes from savePlaybackPosition; 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && service != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameAsServicePlaylist = playlist.isSamePlaylist(service.getPlaylist());

                if (service.isPreparing() ||
                    (service.isPaused() && !sameAsServicePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean sameAsServicePlaylist = playlist.isSamePlaylist(service.getPlaylist());

                if (service.isPreparing() ||
                    (service.isPaused() && !sameAsServicePlaylist))
                {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it loads.
     * The platform keeps a managed dialog after creating it and calls onPrepareDialog on every
     * show, so content and fetching live there; removeDialog makes the next show create it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;

        switch(id)
        {
        case 2:
            LayoutInflater inflater = LayoutInflater.
                from(this);

            // Kept in a field so onPrepareDialog, setTrackInfoOverlayText and onSaveInstanceState
            // can reach the dialog's views.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            builder = new AlertDialog.
                Builder(this).
                setTitle(R.string.track_info_dialog_title).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.
                    OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
            dialog = builder.create();
            break;

        case 3:
            ProgressDialog downloadDialog = new ProgressDialog(this);
            downloadDialog.setMessage(getString(R.string.getting_track_info));
            downloadDialog.setIndeterminate(true);
            downloadDialog.setOnCancelListener(new DialogInterface.
                OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog cancels the loader and removes the dialog, so
                    // the next request creates it again and onPrepareDialog starts a new fetch.
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = downloadDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs on each showDialog. For dialog 2 it fills the five sections from the trackInfo fields;
     * for dialog 3 it starts the metadata fetch for pendingItem, so each show of the progress
     * dialog starts one fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText =
                    (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String v = trackInfoTitle;
                    if (v == null || v.length() == 0)
                        v = getString(R.string.track_has_no_title);
                    titleText.setText(v);
                }

                View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                    (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, rule and text only when its value is
                // non-empty, and hides all three otherwise; the album, year, Shoutcast and
                // description sections below follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                    trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                    (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                    trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                    (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                    (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new text is laid out; ScrollView
                            // clamps scrollTo to the current content height, so scrolling earlier
                            // could land short.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            AudioItem item = pendingItem;
            if (item != null)
            {
                String url = item.url;
                // Live streams get stream statistics from StreamMetadataTask, unless this URL
                // failed last time; then the info shows at once with empty metadata, meaning the
                // item title and description only.
                if (item.source.isLiveStream())
                {
                    if (isDifferentFromLastHtml(url))
                    {
                        pendingItem = item;
                        SecondaryAudioLoadCallback callback =
                            new SecondaryAudioLoadCallback(this, item);
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        pendingTask = task;
                        task.execute(url);
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    SecondaryAudioTrackInfoCallback callback =
                        new SecondaryAudioTrackInfoCallback(this, item);
                    // Items bundled as assets are read through an asset file descriptor, other
                    // items through WebMetadataTask with their URL.
                    if (item.isAsset())
                    {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        pendingTask = task;
                        try
                        {
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder music and url a.mp3 open music/a.mp3; a null or
                            // empty folder leaves a.mp3.
                            String filePath = url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                                filePath = folder + "/" + filePath;

                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            task.execute(fd);
                        }
                        catch (IOException e)
                        {
                            // Restore state if the asset could not be opened
                            e.printStackTrace();

                            // Clears the request and posts the failure runnable, which removes the
                            // progress dialog and toasts an error.
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new SecondaryAudioTrackSetupRunnable(this, item));
                        }
                    }
                    else
                    {
                        WebMetadataTask task = new WebMetadataTask(callback);
                        pendingTask = task;
                        task.execute(item.url);
                    }
                }
            }
            else
            {
                // Without a pending item there is nothing to fetch; only an error toast is posted.
                if (uiHandler != null)
                    uiHandler.post(new SecondaryAudioTrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * The track info helpers call this once their lookup is answered: the request is no longer
     * pending.
     */
    void showTrackInfoRequest()
    {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Puts the track info title and description into the dialog's view, when it exists, and starts
     * it at the top; onPrepareDialog fills the other sections.
     */
    void setTrackInfoOverlayText()
    {
        trackInfoScrollY = 0;
        if (trackInfoView != null)
        {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
            ((TextView) trackInfoView.findViewById(R.id.description_text)).setText(trackInfoDescription);
        }
    }

    /**
     * Clears the pending request at once and posts the dialog work to uiHandler so it runs on the
     * main thread. Without metadata the title is the item title and the Shoutcast section is
     * empty. With metadata a non-empty song title is appended after a blank line, and the
     * Shoutcast section lists online status, listeners, peak, maximum and bitrate on separate
     * lines. Example: item Radio X and song Tune give Radio X, two line separators, then Tune.
     */
    void showTrackInfo(final AudioItem songInfo, final TrackMetadata metaData)
    {
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // empty() is compared by reference, so only null or that exact instance counts
                    // as no metadata.
                    if (metaData == null ||
                        metaData == TrackMetadata.empty())
                    {
                        trackInfoTitle = songInfo.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metaData.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = songInfo.title +
                                lineSeparator + lineSeparator +
                                metaData.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = songInfo.title;
                        }

                        // Any non-zero streamStatus counts as online.
                        int statusStringId = metaData.streamStatus != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline;

                        trackInfoShoutcast =
                            getString(statusStringId) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                metaData.currentListeners, metaData.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners,
                                metaData.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners,
                                metaData.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate,
                                metaData.bitrate);
                    }

                    // Artist, album and year are blanked, which hides those sections in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = songInfo.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Showing dialog 2 triggers onPrepareDialog, which reads the fields set above.
                    showDialog(2);
                    isDifferentFromLastHtml(songInfo.url);
                } // run()
            });
        }
    }

    /**
     * Passes StreamMetadataTask results for one live-stream item back to the activity.
     */
    private class SecondaryAudioLoadCallback implements StreamMetadataTask.OnMetadataLoaded
    {
        private final AudioItem songInfo;

        private Audio568664 activity;

        SecondaryAudioLoadCallback(Audio568664 activity, AudioItem songInfo)
        {
            this.activity = activity;
            this.songInfo = songInfo;
        }

        @Override
        public void onMetadataLoadFailed(StreamMetadataTask task)
        {
            // Remembering the URL makes the next info request for the same stream skip the network
            // and show info without statistics; the posted runnable then clears the progress
            // dialog with an error toast.
            activity.lastBadHtml = songInfo.url;
            activity.pendingTask = null;
            activity.pendingItem = null;
            if (activity.uiHandler != null)
                activity.uiHandler.post(new SecondaryAudioTrackSetupRunnable(activity, songInfo));
        }

        @Override
        public void onMetadataLoaded(StreamMetadataTask task, TrackMetadata metaData)
        {
            // showTrackInfo clears the pending request itself before posting the dialog work.
            activity.showTrackInfo(songInfo, metaData);
        }
    }

    /**
     * Receives file or web properties and hands them to the top-level
     * SecondaryAudioTrackInfoCallback, which shows their tags.
     */
    private class SecondaryAudioTrackInfoCallback implements MetadataLoader.OnPropertiesLoaded
    {
        private final AudioItem songInfo;

        private Audio568664 activity;

        SecondaryAudioTrackInfoCallback(Audio568664 activity, AudioItem songInfo)
        {
            this.activity = activity;
            this.songInfo = songInfo;
        }

        @Override
        public void onPropertiesLoaded(MetadataLoader task, TrackProperties songProps)
        {
            // The fully qualified name is needed because this inner class has the same simple
            // name.
            new com.brarolin.myapp.SecondaryAudioTrackInfoCallback(activity, songInfo).onTrackInfo(songProps);
        }

        @Override
        public void onPropertiesLoadFailed(MetadataLoader task)
        {
            // Clears the request and posts the same failure runnable as the stream path, but
            // leaves lastBadHtml unchanged, so a later request fetches again.
            activity.pendingTask = null;
            activity.pendingItem = null;
            if (activity.uiHandler != null)
                activity.uiHandler.post(new SecondaryAudioTrackSetupRunnable(activity, songInfo));
        }
    }

    /**
     * Posted after a failed fetch: removes progress dialog 3 and toasts the error. It holds a
     * plain Activity, which is enough for removeDialog and the toast.
     */
    static class SecondaryAudioTrackSetupRunnable implements Runnable
    {
        Activity activity;
        AudioItem track;

        SecondaryAudioTrackSetupRunnable(Activity activity, AudioItem track)
        {
            this.activity = activity;
            this.track = track;
        }

        @Override
        public void run()
        {
            if (activity != null)
            {
                activity.removeDialog(3);
                Toast.makeText(activity, R.string.error_getting_track_info, Toast.LENGTH_SHORT)
                    .show();
            }
        }
    }

    /**
     * Toasts the error only; posted when dialog 3 was prepared without a pending item.
     */
    static class SecondaryAudioTrackInfoErrorRunnable implements Runnable
    {
        Activity activity;

        SecondaryAudioTrackInfoErrorRunnable(Activity activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            if (activity != null)
            {
                Toast.makeText(activity, R.string.error_getting_track_info, Toast.LENGTH_SHORT)
                    .show();
            }
        }
    }

    /**
     * Handles the control bar. Playback commands reach the service as startService intents rather
     * than direct calls; previous and next fall back to moving the local selection when the
     * service holds another list.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        switch (v.getId())
        {

        case R.id.play:
            if (service != null)
            {
                // Play hands this screen's list to the service first, even if it was playing
                // another, then asks it to play the current index, or 0 without a playlist.
                service.setPlaylist(playlist);
                service.errorCount = 0;
                Intent intent = new Intent(service.getPlayAction(), null,
                    this, service.getClass());
                intent.putExtra("com.brarolin.myapp.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brarolin.myapp.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsTracker.trackEvent("Audio", "Play", "Audio568664");
            }
            break;

        case R.id.pause:
            // Send Pause event to service
            if (service != null)
            {
                Intent intent = new Intent(service.getPauseAction(), null,
                    this, service.getClass());
                startService(intent);
            }
            break;

        case R.id.stop:
            // Send Stop event to service
            if (service != null)
            {
                Intent intent = new Intent(service.getStopAction(), null,
                    this, service.getClass());
                startService(intent);
            }
            break;

        case R.id.prev:
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(service.getPreviousAction(), null,
                    this, service.getClass());
                startService(intent);
            }
            else
            {
                // Without a service holding this list, previous and next only move the local
                // current index and redraw the rows; nothing plays.
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

        case R.id.next:
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(service.getNextAction(), null,
                    this, service.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.PlaylistTrigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

        // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the playlist's
        // field, and toasts the new state.
        case R.id.indicator_shuffle:
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
            break;

        case R.id.indicator_repeat:
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting the new mode
            // each time.
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
                break;
            }
            break;
        }
    }

    @Override
    public void onClick(int track)
    {
        // Row tap from TrackAdapter; a negative index is ignored.
        if (track < 0)
            return;

        playTrackAt(track);

        getEventName();
        getActivityTitleForAnalytics();
        AnalyticsTracker.trackEvent("Audio", "Play", "Audio568664");
    }

    /**
     * Selects the track locally, then, when the adapter has an item at that index and a service
     * exists, hands the list to the service and sends PLAY with the index. If the service is not
     * bound, it binds with the same intent and returns; onServiceConnected refreshes the controls
     * later.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
        AudioItem songInfo = (adapter != null) ? adapter.getItem(index) : null;
        if (songInfo != null && service != null)
        {
            service.setPlaylist(playlist);
            service.errorCount = 0;
            service.setAutoResume(false);
            Intent intent = new Intent(service.getPlayAction(), null,
                this, service.getClass());
            intent.putExtra("com.brarolin.myapp.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view also makes updatePlaybackUi take the title from the
            // service, since its check includes trackTitleView being null.
            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages show nothing; otherwise the shared toast's text is replaced and
        // shown.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int track)
    {
        // onCreateTrackMenu adds groups 1, 2 and 3 (sound types), 4 (share) and 6 (info),
        // each with the track index as item id. Info is offered only for an existing item, and
        // ringtone only on devices with a phone.
        if (playlist == null || !playlist.isValidIndex(track))
            return;

        AudioItem songInfo = playlist.getItem(track);
        if (songInfo != null)
        {
            menu.setHeaderTitle(songInfo.title);
            menu.add(6, track, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed)
        {
            // Devices without telephony get no ringtone entry, matching the refusal in
            // startSetRingtone.
            if (isPhoneAvailable())
                menu.add(1, track, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
            menu.add(2, track, Menu.NONE, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(3, track, Menu.NONE, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(4, track, Menu.NONE, R.string.audio_context_menu_share);
    }

    private boolean canWriteSettings()
    {
        // Below Android 6.0 there is no runtime check and the result is true; on 6.0 and later
        // Settings.System.canWrite decides.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Second permission step of a sound request: storage write permission. When already granted,
     * the sound is set at once and the pending request cleared. Otherwise a rationale dialog or
     * the system prompt asks, using the menu group as request code so onRequestPermissionsResult
     * knows which sound type to set.
     */
    private void requestRingtoneWithPermission(int type, int index)
    {
        pendingRingtoneType = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            boolean canRequest = ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // shouldShowRequestPermissionRationale is true after an earlier denial, so an
            // explanation is confirmed before asking again; otherwise the system prompt appears
            // directly.
            if (canRequest)
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio568664.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat
                    .requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else
        {
            // Maps menu groups to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
            switch(type)
            {
            case 1:
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing with
     * back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index and the group the action; an id of -1 goes to the
        // base class. Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 downloads with
        // autoplay, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18
        // rewinds and 19 deletes the cached file.
        int track = item.getItemId();
        if (track == -1)
            return super.onContextItemSelected(item);

        boolean result = true;
        switch (item.getGroupId())
        {
        case 1:
            // Need WRITE_SETTINGS permission for Android 6.0+
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                    requestRingtoneWithPermission(1, track);
                else
                    requestWriteSettingsPermission(1, track);
            }
            break;

        case 2:
            // Need WRITE_SETTINGS permission for Android 6.0+
            if (notificationAllowed)
            {
                if (canWriteSettings())
                    requestRingtoneWithPermission(2, track);
                else
                    requestWriteSettingsPermission(2, track);
            }
            break;

        case 3:
            // Need WRITE_SETTINGS permission for Android 6.0+
            if (alarmAllowed)
            {
                if (canWriteSettings())
                    requestRingtoneWithPermission(3, track);
                else
                    requestWriteSettingsPermission(3, track);
            }
            break;

        case 4:
            if (shareAllowed)
            {
                Intent intent = null;

                if (playlist != null)
                {
                    AudioItem songInfo = playlist.getItem(track);
                    if (songInfo != null)
                    {
                        String shareText = buildNowPlayingText(songInfo);
                        if (shareText.length() == 0)
                        {
                            shareText = getString(R.string.listening_to, TitleHelper.getTitle(this, titleResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                    startActivity(intent);
            }
            break;

        // Download with autoplay: the cache service receives a PendingIntent for AudioService's
        // PLAY action carrying this track, the playlist id, the manager's action prefix and the
        // title, and that intent in turn carries a pending LOAD intent for the saved playlist
        // file.
        case 11:
            if (playlist != null)
            {
                AudioItem songInfo = playlist.getItem(track);
                if (songInfo != null)
                {
                    if (songInfo.isDownloadable() && !songInfo.source.isLiveStream())
                    {
                        int requestCode = NotificationIds.nextId();
                        String title = songInfo.title;

                        Intent autoPlayIntent = new Intent("com.brarolin.myapp.audio.action.PLAY", null,
                            this, AudioService.class);
                        autoPlayIntent.putExtra("com.brarolin.myapp.extra.TRACK_INDEX", track);
                        autoPlayIntent.putExtra("com.brarolin.myapp.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            autoPlayIntent.putExtra("com.brarolin.myapp.extra.PLAYLIST_ID", playlist.id);
                        autoPlayIntent.putExtra("com.brarolin.myapp.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio568664_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            autoPlayIntent.putExtra("com.brarolin.myapp.extra.TITLE", title);

                        Intent loadIntent = Audio568664_PlaylistManager.newLoadIntent(this, "Audio568664_playlist.json");
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.nextId, so the platform does not treat two of them as
                        // one pending intent.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0);
                        autoPlayIntent.putExtra("com.brarolin.myapp.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null)
                        {
                            // Without a bound cache service the same request goes out as a
                            // DOWNLOAD intent through startService, which starts the service if
                            // needed.
                            if (cacheService != null)
                            {
                                cacheService.download(songInfo.url, false, true, autoPlayPendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.brarolin.myapp.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.brarolin.myapp.extra.FROM_URI", songInfo.url);
                                cacheIntent.putExtra("com.brarolin.myapp.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.brarolin.myapp.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            AnalyticsTracker.trackEvent("Audio", "Play", "Audio568664");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

        case 13:
            // Cancelling a download needs the bound cache service; without it nothing happens.
            if (playlist != null && cacheService != null)
            {
                AudioItem songInfo = playlist.getItem(track);
                if (songInfo != null)
                    cacheService.cancelDownload(songInfo.url);
            }
            break;

        case 14:
        case 15:
            playTrackAt(track);

            getEventName();
            getActivityTitleForAnalytics();
            AnalyticsTracker.trackEvent("Audio", "Play", "Audio568664");
            break;

        case 12:
            // Download only: same checks as group 11, with AUTOPLAY false and no play intent.
            if (playlist != null)
            {
                AudioItem songInfo = playlist.getItem(track);
                if (songInfo != null)
                {
                    if (songInfo.isDownloadable() && !songInfo.source.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(songInfo.url);
                        }
                        else
                        {
                            Intent cacheDownloadIntent = new Intent("com.brarolin.myapp.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheDownloadIntent.putExtra("com.brarolin.myapp.extra.FROM_URI", songInfo.url);
                            cacheDownloadIntent.putExtra("com.brarolin.myapp.extra.AUTOPLAY", false);
                            startService(cacheDownloadIntent);
                        }
                    }
                }
            }
            break;

        case 19:
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            if (playlist != null)
            {
                AudioItem songInfo = playlist.getItem(track);
                if (songInfo != null)
                {
                    if (cacheService != null)
                    {
                        cacheService.deleteCachedFile(songInfo.url);
                    }
                    else
                    {
                        Intent cacheDeleteIntent = new Intent("com.brarolin.myapp.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        cacheDeleteIntent.putExtra("com.brarolin.myapp.extra.FROM_URI", songInfo.url);
                        startService(cacheDeleteIntent);
                    }
                }
            }
            break;

        case 16:
            // Pause and stop act only when the service holds this list and the chosen track is its
            // current one.
            if (service != null &&
                playlist != null && playlist.isSamePlaylist(service.getPlaylist()) &&
                playlist.isCurrentIndex(track))
            {
                service.errorCount = 0;
                service.setAutoResume(false);
                Intent pauseIntent = new Intent(service.getPauseAction(), null,
                    this, service.getClass());
                startService(pauseIntent);
            }
            break;

        case 17:
            if (service != null &&
                playlist != null && playlist.isSamePlaylist(service.getPlaylist()) &&
                playlist.isCurrentIndex(track))
            {
                service.errorCount = 0;
                service.setAutoResume(false);
                Intent stopIntent = new Intent(service.getStopAction(), null,
                    this, service.getClass());
                startService(stopIntent);
            }
            break;

        // Rewind: the current track seeks to 0 and its stored progress resets; any other track
        // only has its stored progress reset, which needs the cache service. The rows redraw when
        // something changed.
        case 18:
            boolean updateView = false;
            if (service != null && playlist != null)
            {
                if (playlist.isSamePlaylist(service.getPlaylist()) &&
                    playlist.isCurrentIndex(track))
                {
                    service.errorCount = 0;
                    service.setAutoResume(false);
                    service.seekTo(0);
                    if (cacheService != null)
                    {
                        String id = playlist.getTrackUrl(track);
                        cacheService.setProgress(id, 0);
                    }
                    updateView = true;
                }
                else
                {
                    if (cacheService != null)
                    {
                        String id = playlist.getTrackUrl(track);
                        cacheService.setProgress(id, 0);
                        updateView = true;
                    }
                }
                if (updateView)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        case 6:
            if (playlist != null)
            {
                AudioItem songInfo = playlist.getItem(track);

                if (songInfo != null)
                {
                    songInfo.source.isLiveStream();
                    // pendingItem is set before showDialog(3) because onPrepareDialog reads it to
                    // start the fetch.
                    pendingItem = songInfo;
                    showDialog(3);
                }
            }
            break;

        default:
            result = false;
            break;
        }

        if (result == true)
            return true;
        else
            return super.onContextItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a metadata fetch still running and drops the references to the request and the
        // service.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        service = null;
        super.onDestroy();
    }

    /**
     * Updates the controls from the service's local broadcasts, but only while the service holds
     * this screen's playlist; otherwise every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();
            if (isCurrentPlaylistPlaying() == false)
                return;

            if ("com.brarolin.myapp.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.brarolin.myapp.extra.STATE");
                intent.getIntExtra("com.brarolin.myapp.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name; a missing or unknown name makes valueOf
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                // Preparing shows the new title and the pause button and resets the time to 0:00.
                case Preparing:
                    if (service != null)
                        setTrackTitle(service.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");

                    break;

                // Paused shows the play button and starts the time blinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTask != null)
                        blinkTask.start();
                    break;

                case Playing:
                {
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                }

                // Stopped looks up the seek bar if needed, resets time and buttons, and clears the
                // title unless it already shows no_track.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);

                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        setTrackTitle("");
                    break;

                } // switch

                // Every state change redraws the rows so they follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("com.brarolin.myapp.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Positions are in the seek bar's units, whose maximum updatePlaybackUi sets
                    // from service.getDuration.
                    int progress = intent.getIntExtra("com.brarolin.myapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                return;
            }

            if ("com.brarolin.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String titleText = intent.getStringExtra("com.brarolin.myapp.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while the service is stopped and the title shows
                // something other than no_track, the new text is replaced by an empty title.
                if (titleText == null || titleText.length() == 0)
                    titleText = getString(R.string.no_track);
                else if (service != null && service.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                    titleText = "";
                setTrackTitle(titleText);
                return;
            }

            if ("com.brarolin.myapp.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            if ("com.brarolin.myapp.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.brarolin.myapp.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.brarolin.myapp.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                return;
            }

            if ("com.brarolin.myapp.SetRingtoneService.ERROR".equals(action))
            {
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Adopts playlists the manager loads or expands, and stops the refresh spinner when an expand
     * ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.brarolin.myapp.Audio568664.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares the service's list with
                // the playlist this screen showed before the load.
                boolean startOnLoad = service != null &&
                    (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager delivers the list through its static slot, not through the intent.
                Playlist loadedPlaylist = Audio568664_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // A freshly loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (startOnLoad)
                    {
                        service.setPlaylist(playlist);
                        service.errorCount = 0;
                    }

                    updatePlaybackUi();

                    if (service != null)
                    {
                        if (isCurrentPlaylistPlaying() && service.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTask != null)
                                blinkTask.start();
                        }
                    }
                }

                return;
            }

            if ("com.brarolin.myapp.Audio568664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Could not load, start an expansion instead
                startPlaylistExpand();
                return;
            }

            if ("com.brarolin.myapp.Audio568664.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as a load, without the save, since the expand request asked the
                // manager to save afterwards; the spinner stops even when no list arrived.
                boolean startOnLoad = service != null &&
                    (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio568664_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (startOnLoad)
                    {
                        service.setPlaylist(playlist);
                        service.errorCount = 0;
                    }
                }

                hideRefreshAction();

                return;
            }

            if ("com.brarolin.myapp.Audio568664.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }

            if ("com.brarolin.myapp.Audio568664.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.brarolin.myapp.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Only an expand error stops the spinner; load and save errors change nothing
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status)
                    {

                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track if it plays the same list
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        // Returns early without a service or list. Otherwise the service's state is copied to the
        // new list and the list is handed over with the error count reset.
        if (service == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = service.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.validate();
            // When matches holds, newPlaylist keeps its own current index. Otherwise the
            // service's list must pass isSamePlaylist, or the method returns without touching the
            // service. Then the service's position is carried over to newPlaylist.
            if (!servicePlaylist.matches(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                // The service's own index is kept when its item is the service's current item;
                // otherwise the current item is searched in newPlaylist, first as an item and then
                // by URL. Example: service index -1 and the current item's URL found at position 4
                // give index 4; not found gives -1 and newPlaylist keeps its own index.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || AudioItem.same(servicePlaylist.getItem(index),
                    service.getCurrentItem()) == false)
                {
                    AudioItem songInfo = service.getCurrentItem();
                    if (songInfo != null)
                    {
                        index = newPlaylist.indexOf(songInfo);
                        if (index == -1)
                            index = newPlaylist.indexOf(songInfo.url);
                    }
                    else
                    {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            newPlaylist.state = service.getState();
        }

        service.setPlaylist(newPlaylist);
        service.errorCount = 0;
    }

    private void startPlaylistExpand()
    {
        // Seeds the manager's slot with a list built without tracks, carrying this screen's id and
        // saved modes, then sends the resource array ids and file name with the EXPAND action;
        // SAVE_AFTER_EXPANDING asks for the result to be saved. The spinner runs until
        // PLAYLIST_EXPANDED or an expand error arrives.
        Intent intent = new Intent("com.brarolin.myapp.Audio568664.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio568664_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio568664/playlist_1008572_879961_568664";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityName = getClass().getName();
        Audio568664_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.brarolin.myapp.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio568664_track_files);
        intent.putExtra("com.brarolin.myapp.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio568664_track_titles);
        intent.putExtra("com.brarolin.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio568664_track_descriptions);
        intent.putExtra("com.brarolin.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio568664_track_types);
        intent.putExtra("com.brarolin.myapp.PlaylistManager.extra.FILENAME",
            "Audio568664_playlist.json");
        intent.putExtra("com.brarolin.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when no title view is found, so later checks and the saved
        // state still see it.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True when the service holds a playlist that isSamePlaylist of this one, whether it is
        // playing, paused or stopped.
        return (service != null && playlist != null &&
            playlist.isSamePlaylist(service.getPlaylist()));
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void updatePlaybackUi()
    {
        // Looks up the seek bar again on each call and returns early without one. When the service
        // does not hold this list, everything resets to 0:00 and no_track. Otherwise the bar's
        // maximum is the track duration, position and total times are shown, and while playing
        // progressTask updates them every second.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (service == null || !isCurrentPlaylistPlaying())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);
        if (service.hasTrack())
        {
            seekBar.setMax(service.getDuration());
            // The title is taken from the service only when no title view is cached or the title
            // is null or shows no_track, so an error message set by a broadcast stays in place.
            if (trackTitleView == null || statusText == null ||
                statusText.equals(getString(R.string.no_track)))
            {
                String titleText = service.getNowPlayingText();
                setTrackTitle(titleText);
            }

            String timeText;
            // A value of -1 from getPosition or getDuration is shown as 0:00.
            int progressValue = service.getPosition();
            if (progressValue != -1)
            {
                seekBar.setProgress(progressValue);
                timeText = TimeFormatter.format(progressValue);
            }
            else
            {
                seekBar.setProgress(0);
                timeText = "0:00";
            }
            setCurrentTimeText(timeText);

            progressValue = service.getDuration();

            if (progressValue != -1)
                timeText = TimeFormatter.format(progressValue);
            else
                timeText = "0:00";
            setTotalTimeText(timeText);

            if (service.isPlaying())
                seekBar.postDelayed(progressTask, 1000);
        }
        else
        {
            seekBar.setProgress(0);
        }

        // A new listener replaces the previous one on each call. Only user drags seek, and only
        // while the service holds this list; the time text follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && service != null)
                {
                    if (isCurrentPlaylistPlaying())
                        service.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        updatePlayPauseButtons(service.isPlaying());
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Hide/show Play and Pause buttons
        // depending on current playing
        // status
        boolean isCurrentPlaylist = false;
        // Pause shows only when the service is playing this list; play shows in every other case.
        if (isPlaying == true && isCurrentPlaylistPlaying())
            isCurrentPlaylist = true;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (!isCurrentPlaylist)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isCurrentPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Without a menu item yet, remember to show the progress once it is ready
    private void showRefreshAction()
    {
        boolean startWhenReady;
        // An expanded item clears progressAnimating; without one the flag is set so
        // onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        else
        {
            startWhenReady = true;
        }
        progressAnimating = startWhenReady;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressAnimating = false;
    }

    /**
     * Ticks once a second while the service plays, rescheduling itself on the seek bar; it stops
     * when the service or seek bar is gone or playback stops.
     */
    private Runnable progressTask = new Runnable()
    {

        @Override
        public void run()
        {
            if (service == null)
                return;

            if (seekBar == null)
                return;

            int progressValue = service.getPosition();
            if (progressValue != -1)
            {
                seekBar.setProgress(progressValue);
                setCurrentTimeText(TimeFormatter.format(progressValue));
            }
            else
            {
                seekBar.setProgress(progressValue);
                setCurrentTimeText("0:00");
            }

            if (service.isPlaying())
                seekBar.postDelayed(progressTask, 1000);
        }
    };

    private void stopBlinking()
    {
        // Stops the blinker and leaves the time visible; skipped while the time view has not been
        // looked up yet.
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean blinking = false;

    /**
     * Starting at false, the first tick hides the time text, and each later tick flips it.
     * stopBlinking leaves it visible.
     */
    private Blinker blinkTask = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinking ? View.VISIBLE : View.INVISIBLE);
                blinking = !blinking;
            }
        }
    });

    /**
     * Builds the share line: the title with any of artist, album and year in parentheses, then the
     * URL when shareable; without a title, the URL alone. Example: title Song, artist Ann, album
     * Blue and no year give Song (Ann, Blue). The result is always passed through the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem songInfo)
    {
        String nowPlaying = "";
        if (songInfo != null)
        {
            String title = songInfo.title;
            if (title != null && title.length() > 0)
            {
                String artistName = songInfo.artist;
                String albumName = songInfo.album;
                String year = songInfo.year;
                boolean hasArtist =
                    (artistName != null && artistName.length() > 0);
                boolean hasAlbum =
                    (albumName != null && albumName.length() > 0);
                boolean hasYear =
                    (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artistName;
                        if (hasAlbum)
                            title += ", " + albumName;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += albumName;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = title;
                if (songInfo.isUrlShareable())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += songInfo.url;
                }
            }
            else
            {
                String url = songInfo.url;
                if (url != null && url.length() > 0)
                    nowPlaying = songInfo.url;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        // Only the three RingtoneManager types are valid; callers map menu groups to them first.
        switch(ringtoneType)
        {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private void startSetRingtone(int item, int ringtoneType)
    {
        // Needs mounted external storage and a valid track index. Live streams are refused with a
        // toast, and so is a ringtone on a device without phone; otherwise SetRingtoneService
        // receives the item, the playlist folder and the type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem songInfo = null;
                if (playlist.isValidIndex(item))
                    songInfo = playlist.getItem(item);
                if (songInfo != null)
                {
                    if (songInfo.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (isPhoneAvailable() == false &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brarolin.myapp.SetRingtoneService.AUDIO_ITEM", songInfo);
                        intent.putExtra("com.brarolin.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.brarolin.myapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void requestWriteSettingsPermission(int menuGroupId, int item)
    {
        // First permission step on Android 6.0 and later: the request is stored, and on
        // confirmation the system write-settings screen opens with request code 50, which
        // onActivityResult answers.
        pendingRingtoneType = menuGroupId;
        pendingItemIndex = item;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package URI naming this app, so the settings screen opens on its
                        // entry.
                        intent.setData(Uri.parse("package:com.brarolin.myapp"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The grant is checked directly instead of through resultCode; when granted, the stored
        // request moves on to the storage permission step, otherwise it is dropped.
        if (requestCode == 50)
        {
            // Check if the write_settings permission has been granted.
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 &&
                    pendingItemIndex != -1)
                    requestRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
            }
            else
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the menu group from requestRingtoneWithPermission; a grant sets that
        // sound type for pendingItemIndex. Example: code 2 granted sets a notification sound. The
        // pending request is cleared after every result, granted or not.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    private boolean isPhoneAvailable()
    {
        // Counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing manager
        // also counts as a phone.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null &&
            telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;
        return result;
    }

}
