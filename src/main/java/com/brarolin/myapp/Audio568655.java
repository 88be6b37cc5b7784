/*
 * Shows one audio playlist as a list with player controls, and runs playback, downloads and
 * ringtone setting through services. The playlist is either built from four string-array resources
 * or, when expandable, loaded, expanded and saved as a JSON file by Audio568655_PlaylistManager,
 * whose results come back as local broadcasts. From onStart the screen binds to AudioService for
 * playback and to AudioCacheService for cached files, and it registers receivers for service,
 * ringtone and playlist broadcasts; onStop undoes all of this. Shuffle and repeat modes live in
 * shared preferences and are copied into both the local playlist and the service's playlist. Track
 * info is fetched by metadata loaders behind a managed progress dialog and shown in a second
 * managed dialog, whose fields are saved across recreation.
 */
package com.brarolin.myapp;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as its own click listener for the control buttons and as the TrackAdapter's row-tap and
 * context-menu listener, so user actions on the list and on the controls arrive in the methods
 * below.
 */
public class Audio568655 extends AndromoActivity implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackMenuListener {

   /**
    * Static, so one helper serves every instance of this screen; isParentReachable asks it about
    * the "material" parent.
    */
   private static AndromoActivity.ParentReachability sParentHelper = new AndromoActivity.ParentReachability();

   /**
    * Set from the binder in onServiceConnected and cleared only in onDestroy; methods check it for
    * null because a playback request can arrive before the bind completes.
    */
   private AudioService audioService;
   /**
    * Set when the cache connection arrives; while it is null, the context-menu download and delete
    * actions fall back to starting AudioCacheService with an intent.
    */
   private AudioCacheService cacheService;
   /**
    * The playlist this screen shows; it may be replaced by the playlist manager's result, or by
    * the service's own instance when both describe the same playlist.
    */
   private Playlist playlist;
   /**
    * Last text passed to setTrackTitle; it is compared with the no_track string to decide whether
    * a title may be replaced, and it is saved across recreation.
    */
   private String statusText;

   /**
    * -1 until onCreate looks it up through TitleHelper; the share actions use it for their
    * fallback text.
    */
   int titleResId = -1;
   private int toolbarColor;

   /**
    * Each receiver is non-null only while it is registered, between onStart and onStop; the null
    * checks in onStart keep a receiver from being registered twice.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   private LocalBroadcastManager broadcastManager;

   private TextView trackTitleView;

   private View trackInfoView;
   /**
    * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
    * clear it, and a restored true value makes onCreate request the playlist with a max age of 0.
    */
   boolean showingTrackInfo;
   /**
    * Track info fields that onPrepareDialog shows; the loader callbacks write them and
    * onSaveInstanceState saves them, so a recreated dialog shows the same content.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and restored
    * by a posted scrollTo in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * Item whose info is being looked up; it stays non-null from the context-menu choice until a
    * loader answers, so a recreation during the lookup can restart it.
    */
   AudioItem pendingItem;
   /**
    * The running metadata loader, kept so that the progress dialog's cancel handler and onDestroy
    * can cancel it.
    */
   MetadataLoader pendingTask;

   /**
    * Background cache reconciliation, started by the cache connection and cancelled in onStop;
    * non-null means one is already running.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * URL of the last live stream whose lookup returned TrackMetadata.empty();
    * isDifferentFromLastHtml skips the loader for that URL and empty metadata is shown at once.
    */
   volatile String lastBadHtml;

   /**
    * Becomes true when the audio connection arrives; serviceBindRequested, declared further down,
    * is set when a bind is issued, and onStop unbinds if either is true.
    */
   private boolean serviceBound;
   /**
    * Decided in onCreate from the track type and file arrays; when true, the playlist goes through
    * the playlist manager and is saved in onStop.
    */
   private boolean playlistExpandable;
   private boolean autoPlayPending;
   private boolean retainingInstance;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * The refresh action item, whose action view is expanded to show progress; null before the menu
    * is created or when the item was removed.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers that progress was requested before the menu existed, so that onCreateOptionsMenu
    * can show it once the item is created.
    */
   private boolean progressShowing;
   /**
    * Whether the refresh item stays in the options menu; set in onCreate from playlistExpandable
    * and saved across recreation.
    */
   private boolean needRefresh;

   private InfoHolder playlistBridge;

   /**
    * Pending ringtone request, carried through the permission dialogs, the system permission
    * prompt and the write settings screen: the type is 1 for ringtone, 2 for notification or 3 for
    * alarm, the index is the playlist position, and -1 in both means nothing is pending.
    */
   private int pendingRingtoneType = -1;
   private int pendingItemIndex = -1;

   /**
    * Created on the thread that constructs the activity, which is the main thread, so posted
    * runnables can touch views and managed dialogs even when a loader answers on another thread.
    */
   private final Handler uiHandler = new Handler();

   /**
    * Second step of setting a sound, reached once writing system settings is allowed. With storage
    * permission already held it calls setRingtone at once. Without it, the request goes either
    * through a rationale dialog or straight to the system prompt, and onRequestPermissionsResult
    * finishes the job using the type as request code. Example: which 2 with the permission granted
    * maps to RingtoneManager.TYPE_NOTIFICATION.
    */
   private void requestStoragePermissionAndSet(int which, int trackIndex) {
      pendingRingtoneType = which;
      pendingItemIndex = trackIndex;
      boolean needsWriteStoragePermission = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
      if (needsWriteStoragePermission) {
         // True when the user denied the permission before without choosing not to be asked again,
         // so an explanation is shown first.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int whichButton) {
                  switch (whichButton) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The request code is the pending type, 1 to 3, which is how
                        // onRequestPermissionsResult knows which sound to set.
                        ActivityCompat.requestPermissions(Audio568655.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRingtoneType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        // Cancel and any other button drop the pending request, so a later
                        // permission result cannot act on it.
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                  }
               }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRingtoneType = -1;
                  pendingItemIndex = -1;
               }
            };

            showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
         } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE }, which);
         }
      } else {
         // Only the three known types act; any other value just clears the pending state below.
         switch (which) {
            case 1:
               setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            default:
         }

         // Cleared here because the permission path, where onRequestPermissionsResult would clear
         // it, was not taken.
         pendingRingtoneType = -1;
         pendingItemIndex = -1;
      }
   }

   /**
    * First step of setting a sound on devices that need the write-settings grant. The type and
    * index are stored before the dialog appears, so onActivityResult can resume the flow after the
    * system screen returns.
    */
   private void requestWriteSettingsPermission(int which, int trackIndex) {
      pendingRingtoneType = which;
      pendingItemIndex = trackIndex;

      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
               case DialogInterface.BUTTON_POSITIVE:
                  // Opens the system screen for this package's write-settings grant; request code
                  // 50 is the one onActivityResult checks.
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:" + getPackageName()));
                  startActivityForResult(intent, 50);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRingtoneType = -1;
                  pendingItemIndex = -1;
                  break;
            }
         }
      };

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
         }
      };

      showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
   }

   /**
    * Both buttons share one click listener, which tells them apart by the button constant; a back
    * press or an outside touch goes to the cancel listener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {

      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Before API 23 the write-settings permission is granted at install time, so the check passes
    * there.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   /**
    * Reports a phone radio unless the phone type is PHONE_TYPE_NONE; a missing TelephonyManager
    * counts as having one. The result decides whether the ringtone entry appears in the context
    * menu and whether setRingtone accepts TYPE_RINGTONE.
    */
   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null) {
         return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }
      return true;
   }

   /**
    * Request codes 1 to 3 come from requestStoragePermissionAndSet and map to the three
    * RingtoneManager types. An empty result array, which the system returns when the request is
    * interrupted, counts as a denial. The pending state is cleared in every case, including codes
    * passed on to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      pendingRingtoneType = -1;
      pendingItemIndex = -1;
   }

   /**
    * Turns one of the three RingtoneManager type constants into its display name for messages; any
    * other value throws IllegalArgumentException, so callers must pass only those three.
    */
   private String getTypeName(int type) {
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
   }

   /**
    * Runs its checks in order and stops at the first failure with a toast: external storage
    * mounted, playlist present, index valid and item present, not a live stream, and telephony
    * available when the type is TYPE_RINGTONE. Only then is SetRingtoneService started with the
    * item, the playlist folder and the type; SetRingtoneReceiver is registered for its
    * RINGTONE_SET and ERROR broadcasts.
    */
   private void setRingtone(int index, int which) {

      String status = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(status)) {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(which)),
            Toast.LENGTH_LONG).show();
         return;
      }

      String audioFolder = null;
      AudioItem item = null;

      if (playlist != null) {
         audioFolder = playlist.folder;

         // An invalid index leaves the item null, which the next check reports as a failed
         // selection.
         if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
         }

         if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(which)),
                    Toast.LENGTH_LONG).show();
            return;
         }

         // Notification and alarm sounds are still allowed without telephony; only the ringtone is
         // refused.
         if (!hasTelephony() && which == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
         }

         Intent intent = new Intent(this, SetRingtoneService.class);
         intent.putExtra("com.brarolin.myapp.SetRingtoneService.AUDIO_ITEM", item);
         intent.putExtra("com.brarolin.myapp.SetRingtoneService.AUDIO_FOLDER", audioFolder);
         intent.putExtra("com.brarolin.myapp.SetRingtoneService.RINGTONE_TYPE", which);
         startService(intent);
      } else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Marks the index current in the local playlist, then asks the service to play it. The item
    * comes from the adapter, so nothing more happens before the adapter exists or while
    * audioService is null. The service gets this playlist, a reset error count and auto-resume
    * turned off before the play action with TRACK_INDEX is sent.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      TrackAdapter trackAdapter = null;
      if (adapter != null) {
         trackAdapter = (TrackAdapter)adapter;
      }
      AudioItem item = null;
      if (trackAdapter != null) {
         item = trackAdapter.getItem(index);
      }

      if (item != null && audioService != null) {

         audioService.setPlaylist(playlist);
         audioService.errorCount = 0;
         audioService.setAutoResume(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this,
                 audioService.getClass());

         intent.putExtra("com.brarolin.myapp.extra.TRACK_INDEX", index);

         startService(intent);

         // Dropped so the next setTrackTitle looks the view up again.
         trackTitleView = null;

         // If the service is not bound yet, the same play intent is used to bind it, and the
         // connection callback updates the UI; a bound service gets the refresh right away.
         if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         } else {

            updatePlayerUi();
         }
      }
   }

   /**
    * Callback target for the stream metadata loader, which may answer off the main thread, so the
    * dialog work is posted to uiHandler. Real metadata adds the song title under the item title
    * after a blank line, so "Radio" and "Song" give "Radio", two line separators, "Song". It also
    * builds a five-line status: online state, current and unique listeners, peak, maximum and
    * bitrate. Artist, album and year are blanked and the description comes from the item.
    */
   void showTrackInfo(final AudioItem pendingItem, final TrackMetadata trackMetadata) {
      pendingTask = null;
      this.pendingItem = null;

      if (uiHandler != null) {
         uiHandler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_PROGRESS);

               String status = "";

               // TrackMetadata.empty() is compared by reference, so only that instance counts as
               // no metadata.
               if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                  String newline = System.getProperty("line.separator");
                  if (trackMetadata.getSongTitle().length() > 0) {
                     trackInfoTitle = pendingItem.title + newline + newline + trackMetadata.getSongTitle();
                  } else {
                     trackInfoTitle = pendingItem.title;
                  }

                  // Any non-zero streamStatus reads as online.
                  int resId = trackMetadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

                  status = getString(resId) + newline +
                          getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + newline +
                          getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + newline +
                          getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + newline +
                          getString(R.string.metadata_bitrate, trackMetadata.bitrate);
               } else {
                  trackInfoTitle = pendingItem.title;
               }

               trackInfoShoutcast = status;

               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = pendingItem.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);

               // A stream without metadata is remembered, so the next request skips the fetch.
               if (trackMetadata == TrackMetadata.empty()) {
                  lastBadHtml = pendingItem.url;
               }
            }
         });
      }
   }

   /**
    * The track info helpers call this once their lookup is answered: the request is no longer
    * pending.
    */
   void showTrackInfoRequest() {
      pendingTask = null;
      pendingItem = null;
   }

   /**
    * Puts the track info title and description into the dialog's view, when it exists, and starts
    * it at the top; onPrepareDialog fills the other sections.
    */
   void setTrackInfoOverlayText() {
      trackInfoScrollY = 0;
      if (trackInfoView != null) {
         ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
         ((TextView)trackInfoView.findViewById(R.id.description_text)).setText(trackInfoDescription);
      }
   }

   /**
    * A null URL yields false, so a live stream without a URL skips the loader and gets empty
    * metadata.
    */
   private boolean isDifferentFromLastHtml(String url) {
      return url != null &&
         !url.equals(lastBadHtml);
   }

   /**
    * True only when the cache service is bound, the name is non-empty and the path the service
    * builds for that name exists on disk.
    */
   private boolean hasCachedFile(String fileName) {
      return cacheService != null && fileName != null && fileName.length() > 0
              && new File(cacheService.getFilePath(fileName)).exists();
   }

   /**
    * Lowercases the literal, giving "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * One toast is reused, so a quick series of shuffle or repeat changes replaces the visible text
    * instead of queuing several toasts.
    */
   private Toast toast = null;

   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
    * as Audio568655_playlist.json. A fresh playlist carrying the current shuffle and repeat modes
    * is set as the manager's current playlist before the service is started. The refresh progress
    * stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
    */
   private void openPlaylistManager() {
      Intent i = new Intent("com.brarolin.myapp.Audio568655.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Audio568655_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = "Audio568655/playlist_1008572_879961_568655";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.activityName = getClass().getName();

      Audio568655_PlaylistManager.setCurrentPlaylist(builder.build());

      i.putExtra("com.brarolin.myapp.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio568655_track_files);
      i.putExtra("com.brarolin.myapp.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio568655_track_titles);
      i.putExtra("com.brarolin.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio568655_track_descriptions);
      i.putExtra("com.brarolin.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio568655_track_types);

      i.putExtra("com.brarolin.myapp.PlaylistManager.extra.FILENAME", "Audio568655_playlist.json");
      i.putExtra("com.brarolin.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(i);

      showRefreshAction();
   }

   /**
    * Expands the refresh item's action view when the item exists; otherwise it records the
    * request, and onCreateOptionsMenu repeats this call once the item is available.
    */
   private void showRefreshAction() {
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         progressShowing = false;
      } else {
         progressShowing = true;
      }
   }

   /**
    * Collapses the action view if there is one, and clears the deferred request in both cases.
    */
   private void hideRefreshAction() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressShowing = false;
   }

   /**
    * One preferences file under a fixed name holds PLAYLIST_MODE and REPEAT_MODE; the scroll
    * position and current track go to getPreferences, which is a separate file per activity.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.brarolin.myapp.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Reads the stored mode name, with SEQUENTIAL when absent; Enum.valueOf throws
    * IllegalArgumentException for a name that is not a constant. Because getString returns the
    * non-null default, the fallback chain below runs only when no preferences object is returned.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      SharedPreferences sp = getPrefs();

      Playlist.ShuffleMode mode = null;
      if (sp != null) {
         mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
                 Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (audioService != null) {
            mode = audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Same scheme as getShuffleMode, with REPEAT_MODE as key and OFF as default.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences sp = getPrefs();

      Playlist.RepeatMode mode = null;
      if (sp != null) {
         mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
                 Playlist.RepeatMode.OFF.name()));
      }

      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         } else if (audioService != null) {
            mode = audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Applies the mode to the local playlist and to the service's playlist, persists it, updates
    * the icon and shows the message if one is given. When both references are the same object, the
    * local shuffle has already reordered it, hasSameOrder is then true, and it is not shuffled a
    * second time.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist p = null;
      if (audioService != null) {
         p = audioService.getPlaylist();
      }

      if (p != null) {
         p.shuffleMode = mode;

         if (p.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

            // With no local playlist, the service's playlist always counts as different and is
            // shuffled.
            boolean different = playlist != null ? !p.hasSameOrder(playlist) : true;
            if (different) {
               p.shuffle();
            }
         }
      }

      updateShuffleIcon(mode);

      SharedPreferences sp = getPrefs();
      if (sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Pushes the mode to the service, the local playlist, the indicator and the preferences, then
    * shows the message if one is given.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIcon(mode);

      SharedPreferences sp = getPrefs();
      if (sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * SHUFFLE keeps whatever drawable is set and only switches the tint to highlightColor; the
    * other cases restore the shuffle drawable with normalColor.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         switch (mode) {
            case SEQUENTIAL:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * OFF and ALL_TRACKS both use the plain repeat drawable and differ only in tint, normal versus
    * highlight; ONE_TRACK switches to the repeat-one drawable.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         switch (mode) {
            case OFF:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

               int colorPrimary = ThemeUtils.getAttrColor(Audio568655.this, R.attr.colorPrimary);

               repeatIndicator.setColorFilter(colorPrimary);
               repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Both colors start equal; applyTheme overwrites them from the toolbar theme or the accent
    * color.
    */
   private int highlightColor = 0xDFFFFFFF;
   private int normalColor = 0xDFFFFFFF;

   /**
    * Set when a bind to AudioService is issued, before the connection arrives, so onStop also
    * releases binds that are still pending.
    */
   private boolean serviceBindRequested = false;

   /**
    * Creates the TrackAdapter on first use and afterwards only hands it the current playlist; the
    * list then scrolls to the index saved as "listIndex" by savePlaybackState. When a playlist and
    * the service are both present, an AutoPlayTrack index from the launch intent is played and
    * consumed, and otherwise autoPlayPending plays track 0. Either plays only if the service is
    * stopped, or paused on another playlist, so a paused track of this playlist is not restarted.
    */
   private void refreshPlaylistView() {

      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackAdapter(Audio568655.this,
                    Audio568655.this, Audio568655.this, playlist, R.layout.audio_list_row_audio568655));
         } else {
            TrackAdapter ta = (TrackAdapter)recyclerView.getAdapter();
            if (ta != null) {
               ta.setPlaylist(playlist);
            }
         }

         SharedPreferences sp = getPreferences(MODE_PRIVATE);
         if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(index);
            }
         }

         if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
               Playlist p = audioService.getPlaylist();

               boolean playingCurrent = playlist.isSamePlaylist(p);

               if (audioService.isStopped() ||

                       (audioService.isPaused() && !playingCurrent)) {
                  playTrack(autoPlayTrack);
               }

               autoPlayTrack = -1;
            } else if (autoPlayPending) {

               Playlist p = audioService.getPlaylist();

               boolean playingCurrent = playlist.isSamePlaylist(p);
               if (audioService.isStopped() ||
                       (audioService.isPaused() && !playingCurrent)) {
                  playTrack(0);
               }
            } else {
               // With nothing to auto-play, autoPlayPending is left as it is.
               return;
            }

            autoPlayPending = false;
         }
      }
   }

   /**
    * Managed dialog ids passed to showDialog and removeDialog.
    */
   static final int DIALOG_PROGRESS = 3;
   static final int DIALOG_TRACK_INFO = 2;

   /**
    * Looks the view up once and caches it; onStop does not clear this cache.
    */
   private TextView getCurrentTimeView() {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      return currentTimeView;
   }

   private void setCurrentTime(String elapsed) {
      TextView v = getCurrentTimeView();
      if (v != null) {
         v.setText(elapsed);
      }
   }

   private TextView getTotalTimeView() {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      return totalTimeView;
   }

   private void setTotalTime(String total) {
      TextView v = getTotalTimeView();
      if (v != null) {
         v.setText(total);
      }
   }

   private SeekBar seekBar;

   private TextView currentTimeView;
   private TextView totalTimeView;

   /**
    * Shared default for the four flags below, which decide which entries onCreateTrackMenu adds
    * and which choices onContextItemSelected accepts.
    */
   private static boolean defaultEnabled = true;

   private boolean ringtoneEnabled = defaultEnabled;
   private boolean notificationEnabled = defaultEnabled;
   private boolean alarmEnabled = defaultEnabled;
   private boolean shareEnabled = defaultEnabled;

   /**
    * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
    */
   private boolean shareMenuVisible = true;

   private ImageButton playButton;
   private ImageButton pauseButton;

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio568655_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /**
    * Supplies audio_main as the layout for this screen.
    */
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Sets up the controls and the list, restores the saved instance state, and then chooses how
    * the playlist is obtained: a LOAD request to the playlist manager when it is expandable, or a
    * direct build from resource arrays otherwise. When the manager is already loading, it only
    * sets the refresh flags and shows progress if an expand is running.
    */
   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio568655_activity_title);

      // Inflates the music controls into the stub; View.NO_ID makes the inflated layout keep its
      // own id instead of taking a new one.
      ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
      if (viewStub != null) {
         viewStub.setLayoutResource(R.layout.music_controls);
         viewStub.setInflatedId(View.NO_ID);

         if (viewStub.inflate() == null) {
            viewStub.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }

      ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }

      // The layout must contain this RecyclerView, because the code below and many handlers use it
      // without a null check.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (titleResId == -1) {
         titleResId = TitleHelper.getTitleResId(this);
      }

      // true when the track info dialog was showing or about to be shown
      boolean trackInfoPending = false;
      // Restores the track info fields, the status text and the menu flags written by
      // onSaveInstanceState; the keys must stay identical to the ones used there.
      if (savedInstanceState != null) {

         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoPending;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // A restored item means a lookup was running; the managed progress dialog comes back with
         // the activity, and onPrepareDialog then restarts the lookup from this item.
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            trackInfoPending = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      // A recreated screen, after a rotation for example, has already used the launch intent.
      if (intent != null && savedInstanceState == null) {
         // -1 when the extra is absent; refreshPlaylistView or the service connection consumes
         // this index later.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;
      if (!Audio568655_PlaylistManager.isLoading(this)) {

         playlistExpandable = Playlist.isExpandable(
            this, R.array.Audio568655_track_types, R.array.Audio568655_track_files);
         if (playlistExpandable) {
            needRefresh = true;
            // A saved file younger than 86,400,000 ms, 24 hours, may be used; while a track info
            // dialog is showing or pending, the maximum age is 0.
            long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;

            Intent i = new Intent("com.brarolin.myapp.Audio568655.PlaylistManager.action.LOAD",
               null, this, Audio568655_PlaylistManager.class);

            i.putExtra("com.brarolin.myapp.PlaylistManager.extra.FILENAME", "Audio568655_playlist.json");
            i.putExtra("com.brarolin.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            startService(i);
         } else {
            // A non-expandable playlist is built synchronously with the stored modes and shown at
            // once.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Audio568655/playlist_1008572_879961_568655";
            Playlist.PlaylistBuilder loaded = builder.loadTracks(this, R.array.Audio568655_track_files,
                  R.array.Audio568655_track_titles,
                  R.array.Audio568655_track_descriptions,
                  R.array.Audio568655_track_types);
            loaded.source = Playlist.PlaylistSource.AUTOMATIC;
            loaded.shuffleMode = getShuffleMode();
            loaded.repeatMode = getRepeatMode();
            loaded.activityName = getClass().getName();
            playlist = loaded.build();

            refreshPlaylistView();
         }
      } else {

         // A fresh start recomputes the flags; a restored instance keeps the saved values.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio568655_track_types, R.array.Audio568655_track_files);
            needRefresh = playlistExpandable;
         }

         if (Audio568655_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      }

      // Hardware volume keys control the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd();

      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }

      // -1 makes applyTheme derive the colors from the toolbar theme; onToolbarSwatchReady calls
      // it again with the real accent color.
      applyTheme(-1);
   }

   private int rotation = -1;

   private int autoPlayTrack = -1;

   /**
    * Binds AudioService with the START action and player type 0 unless a bind exists or is
    * pending, binds AudioCacheService, and registers the three receivers with the local broadcast
    * manager. onStop undoes all of this, so service broadcasts reach this screen only while it is
    * started.
    */
   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // The flag is set before binding, so a second onStart before the connection arrives does not
      // bind again.
      if (!serviceBound && !serviceBindRequested) {
         serviceBindRequested = true;

         Intent intent = new Intent("com.brarolin.myapp.audio.action.START", null,
                 this, AudioService.class);
         intent.putExtra("com.brarolin.myapp.extra.PLAYER_TYPE", 0);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // Set when the bind is made, so onStop releases a bind whose connection has not arrived yet.
      if (!cacheBound) {
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.brarolin.myapp.broadcast.STATE_CHANGED");
         filter.addAction("com.brarolin.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.brarolin.myapp.broadcast.POSITION_CHANGED");
         filter.addAction("com.brarolin.myapp.broadcast.TRACK_CHANGED");
         filter.addAction("com.brarolin.myapp.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.brarolin.myapp.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.brarolin.myapp.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.brarolin.myapp.Audio568655.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.brarolin.myapp.Audio568655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.brarolin.myapp.Audio568655.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.brarolin.myapp.Audio568655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.brarolin.myapp.Audio568655.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      updatePlayerUi();
   }

   /**
    * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
    * receivers and drops the cached title view and seek bar.
    */
   @Override
   protected void onStop() {
      super.onStop();

      // A save the manager is already running is not started again.
      if (playlistExpandable && !Audio568655_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }

      // Cancelled before the cache service is unbound; the task checks isCancelled between tracks.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // A bind whose connection has not arrived yet is released too.
      if (serviceBound || serviceBindRequested) {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }

      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // With seekBar null, the progressUpdater loop ends at its next run, so no UI updates keep
      // being posted while the screen is stopped.
      trackTitleView = null;
      seekBar = null;

      hideRefreshAction();
   }

   /**
    * Ads are refreshed on a restart only for an expandable playlist.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdManager.refresh();
      }
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void onActivityResult(
         int requestCode,
         int resultCode,
         Intent data) {

      // returning from the write settings screen
      if (requestCode == 50) {
         // The pending type and index survive the trip to the settings screen; with the grant
         // given, the flow continues with the storage permission step, and without it the request
         // is dropped.
         if (canWriteSettings()) {
            if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
               requestStoragePermissionAndSet(pendingRingtoneType, pendingItemIndex);
            }
         } else {
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // When enabled, share is pinned as an always-visible action with its icon; otherwise the
      // item is removed.
      if (shareMenuVisible) {
         MenuItem menuItem = menu.findItem(R.id.share);
         if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only when the playlist can be refreshed, and progress requested
      // before the menu existed is shown now.
      if (needRefresh) {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (progressShowing) {
            showRefreshAction();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Checks the submenu entries that match the stored modes each time the menu opens; every
    * shuffle mode other than SEQUENTIAL checks the "on" entry, and any repeat mode other than
    * ONE_TRACK and ALL_TRACKS checks "off".
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            Playlist.ShuffleMode mode = getShuffleMode();

            item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();

            int itemId = R.id.repeat_mode_off;
            switch (mode) {
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            item = subMenu.findItem(itemId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handled items return true; items not handled here, including the shuffle entries, which leave
    * handled false, go on to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();

      boolean handled = false;
      switch (id) {
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, Audio568655.this,
                       audioService.getClass());
               startService(intent);
            }

            handled = true;
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         // The repeat entries act only when a local playlist exists.
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {

               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         // When the service has a track, the text is listening_to with its now-playing text,
         // unless that equals no_track, followed by the item URL when it is shareable. Without a
         // service track, the local playlist's current item is formatted by getNowPlayingText. The
         // app title is the fallback for empty text.
         case R.id.share:
            String whatsPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
               String trackTitle = audioService.getNowPlayingText();
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                  whatsPlaying = getString(R.string.listening_to, trackTitle);
               }
               // The URL is added even when no now-playing text was found, in which case it stands
               // alone.
               AudioItem ai = audioService.getCurrentItem();
               if (ai != null && ai.isUrlShareable()) {
                  if (whatsPlaying.length() > 0) {
                     whatsPlaying += " ";
                  }

                  whatsPlaying += ai.url;
               }
            } else {
               if (playlist != null && playlist.getCurrentIndex() != -1) {
                  AudioItem ai = playlist.getCurrentItem();
                  whatsPlaying = getNowPlayingText(ai);
               }
            }
            if (whatsPlaying.length() == 0) {
               whatsPlaying = getString(R.string.listening_to, TitleHelper.getTitle(this, titleResId));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, whatsPlaying);

            startActivity(share);
            handled = true;
            break;

         // Saves the scroll position and current track first, then starts the expand and records
         // the analytics event.
         case R.id.refresh:
            savePlaybackState();
            openPlaylistManager();
            getEventName();
            getActivityTitleForAnalytics();
            AnalyticsTracker.trackEvent("Audio", "Refresh", "Audio568655");
            handled = true;
            break;

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         default:
            break;
      }

      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }

      } else {
         return true;
      }

      return false;
   }

   @Override
   protected void onResume() {
      super.onResume();

   }

   /**
    * Persists the scroll position and current track each time the screen leaves the foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();
      savePlaybackState();
      retainingInstance = false;
   }

   /**
    * Keys in the activity's own preferences; refreshPlaylistView reads "listIndex" back through
    * the literal string, so the two must stay equal.
    */
   private static final String PLAYER_STATE_INDICATOR = "playerState";
   private static final String CURRENT_TRACK_INDICATOR = "currentTrack";
   private static final String SCROLL_POS_INDICATOR = "listIndex";

   /**
    * Stores the first fully visible row, or 0 when no row is fully visible, along with the
    * playlist's state and current index; nothing is written before the layout manager exists.
    */
   private void savePlaybackState() {
      int startIndex = 0;
      if (layoutManager != null) {
         startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (startIndex == RecyclerView.NO_POSITION) {
            startIndex = 0;
         }

         SharedPreferences sp = getPreferences(MODE_PRIVATE);
         if (sp != null) {
            SharedPreferences.Editor se = sp.edit();
            if (se != null) {
               se.putInt(SCROLL_POS_INDICATOR, startIndex);

               if (playlist != null) {
                  se.putString(PLAYER_STATE_INDICATOR, playlist.state.name());
                  se.putInt(CURRENT_TRACK_INDICATOR, playlist.getCurrentIndex());
               }

               se.commit();
            }
         }
      }
   }

   /**
    * True only when the service is bound and plays the same playlist as this screen; the
    * receivers, the controls and updatePlayerUi consult it.
    */
   private boolean isPlayingCurrent() {
      boolean playingCurrent = false;

      if (audioService != null && playlist != null) {
         Playlist p = audioService.getPlaylist();

         playingCurrent = playlist.isSamePlaylist(p);
      }

      return playingCurrent;
   }

   // Hands the given playlist to the audio service, keeping the track that is currently playing selected.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist current = audioService.getPlaylist();
         if (current != null) {
            Playlist.validate();
            // When the service's playlist does not match this screen's, it must at least be the
            // same playlist by isSamePlaylist, or nothing is handed over; the current index is
            // then carried into the new playlist.
            if (!current.matches(playlist)) {
               if (!current.isSamePlaylist(newPlaylist)) {
                  return;
               }

               int index = current.getCurrentIndex();
               // The service's index is trusted only if its item is the one being played;
               // otherwise the played item is searched in the new playlist, first as an item and
               // then by URL. Example: the track was at 3, the new list inserts a track before it,
               // so a lookup that finds it at 4 makes 4 current.
               if (index == -1 || !AudioItem.same(current.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOf(currentItem.url);
                     }
                  } else {
                     index = -1;
                  }
               }

               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new playlist takes over the service's playback state before it replaces the
            // service's playlist.
            newPlaylist.state = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.errorCount = 0;
      }
   }

   /**
    * Cancels a running metadata loader, forgets the pending item and drops the service reference
    * before the superclass finishes destruction.
    */
   @Override
   protected void onDestroy() {

      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;

      audioService = null;

      super.onDestroy();
   }

   /**
    * Updates the seek bar and elapsed time once a second; it re-posts itself on the seek bar only
    * while isPlaying is true, so pausing or stopping ends the loop. A position of -1 shows "0:00".
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {

            if (seekBar == null) {
               return;
            }

            int pos = audioService.getPosition();
            if (pos != -1) {
               seekBar.setProgress(pos);

               setCurrentTime(TimeFormatter.format(pos));
            } else {
               seekBar.setProgress(pos);
               setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * Records the text even when the view cannot be found, so it can still be saved and compared
    * later.
    */
   private void setTrackTitle(String text) {
      statusText = text;

      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   /**
    * Applies service broadcasts to the controls. Every broadcast is ignored unless the service
    * plays this screen's playlist, so a screen showing another playlist keeps its idle display.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (!isPlayingCurrent()) {
            return;
         }

         if ("com.brarolin.myapp.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.brarolin.myapp.extra.STATE");
            intent.getIntExtra("com.brarolin.myapp.extra.PLAYER_TYPE", 0);

            // The state extra must name an AudioService.PlaybackState constant, because Enum.valueOf
            // throws otherwise.
            AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);

            // Preparing resets the progress and shows the pause button; Playing refreshes
            // everything through updatePlayerUi; Paused makes the elapsed time blink; Stopped
            // resets the progress and clears a real title. Every state ends with a list redraw so
            // the rows show the new state.
            switch (newState) {
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               case Playing:
                  updatePlayerUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinker != null) {
                     blinker.start();
                  }
                  break;
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  stopBlinking();

                  // A title showing no_track is kept; any other title is blanked.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               default:
                  break;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

         } else if ("com.brarolin.myapp.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates are applied only while the seek bar reference exists, that is,
            // after updatePlayerUi and before onStop.
            if (seekBar != null) {
               int time = intent.getIntExtra("com.brarolin.myapp.extra.SEEK_POSITION", 0);
               seekBar.setProgress(time);

               setCurrentTime(TimeFormatter.format(time));
            }
         } else if ("com.brarolin.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            // An empty text becomes no_track. Non-empty text is blanked when the service is
            // stopped and the title shows something other than no_track, so stale text does not
            // come back after stopping.
            String nowPlayingText = intent.getStringExtra("com.brarolin.myapp.extra.NOW_PLAYING_TEXT");
            if (nowPlayingText != null && nowPlayingText.length() != 0) {
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     nowPlayingText = "";
                  }
               }
            } else {
               nowPlayingText = getString(R.string.no_track);
            }
            setTrackTitle(nowPlayingText);

         } else if ("com.brarolin.myapp.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.brarolin.myapp.broadcast.ERROR".equals(action)) {

            // The error text replaces the track title; a broadcast without a message changes
            // nothing.
            String errorMessage = intent.getStringExtra("com.brarolin.myapp.extra.ERROR_MESSAGE");
            if (errorMessage != null) {

               setTrackTitle(errorMessage);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.brarolin.myapp.SetRingtoneService.RINGTONE_SET".equals(action)) {

         } else if ("com.brarolin.myapp.SetRingtoneService.ERROR".equals(action)) {

         }
      }
   }

   /**
    * Takes in the playlist manager's results. LOADED and EXPANDED both decide whether the service
    * plays this screen's playlist before replacing it, then adopt the manager's current playlist
    * with the stored modes, sync it into the service and redraw the list and icons. NOT_LOADED
    * falls back to an expand from resources.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.brarolin.myapp.Audio568655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // The check runs against the old local playlist; a bound service with no playlist
            // counts as playing this one.
            boolean playingCurrentTrack = true;
            if (audioService == null) {
               playingCurrentTrack = false;
            } else {
               Playlist p = audioService.getPlaylist();
               if (p != null && !p.isSamePlaylist(playlist)) {
                  playingCurrentTrack = false;
               }
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist p = Audio568655_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
               playlist = p;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshPlaylistView();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // The freshly loaded playlist is written back through the manager at once.
               savePlaylist();

               if (playingCurrentTrack) {
                  audioService.setPlaylist(playlist);
                  audioService.errorCount = 0;
               }

               updatePlayerUi();

               // A paused track of this playlist starts blinking again after the list is rebuilt.
               if (audioService != null && isPlayingCurrent()) {
                  if (audioService.getState() == AudioService.PlaybackState.Paused) {
                     if (blinker != null) {
                        blinker.start();
                     }
                  }
               }
            }
         } else if ("com.brarolin.myapp.Audio568655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            openPlaylistManager();
         } else if ("com.brarolin.myapp.Audio568655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // Same steps as PLAYLIST_LOADED without the save, the UI refresh and the blink; the
            // refresh progress ends here.
            boolean playingCurrentTrack = true;
            if (audioService == null) {
               playingCurrentTrack = false;
            } else {
               Playlist p = audioService.getPlaylist();
               if (p != null && !p.isSamePlaylist(playlist)) {
                  playingCurrentTrack = false;
               }
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist p = Audio568655_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
               playlist = p;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshPlaylistView();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (playingCurrentTrack) {
                  audioService.setPlaylist(playlist);
                  audioService.errorCount = 0;
               }
            }

            hideRefreshAction();
         } else if ("com.brarolin.myapp.Audio568655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.brarolin.myapp.Audio568655.PlaylistManager.broadcast.ERROR".equals(action)) {

            // The status extra must name a PlaylistStatus constant, because valueOf throws
            // otherwise; only an expand error ends the refresh progress.
            String errorCode = intent.getStringExtra("com.brarolin.myapp.PlaylistManager.extra.STATUS");
            if (errorCode != null) {
               PlaylistStatus what = PlaylistStatus.valueOf(errorCode);
               switch (what) {
                  case ERROR_EXPANDING:
                     hideRefreshAction();
                     break;
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                  default:

                     break;
               }
            }
         }
      }
   }

   private ServiceConnection audioConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {

         // The binder must be a ServiceBinder holding a reference to the service; the UI is
         // refreshed as soon as that reference is read.
         ServiceBinder binder = (ServiceBinder)service;
         audioService = (AudioService)binder.serviceRef.get();
         serviceBound = true;

         updatePlayerUi();

         if (audioService != null) {
            boolean isPlayingCurrent = isPlayingCurrent();

            if (isPlayingCurrent) {
               if (audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinker != null) {
                     blinker.start();
                  }
               }
            }
         }

         if (playlist != null && audioService != null) {
            Playlist p = audioService.getPlaylist();

            // A service with no playlist, or an empty one, gets this screen's playlist with
            // auto-resume off.
            if (p == null || p.getCount() == 0) {

               audioService.setPlaylist(playlist);
               audioService.errorCount = 0;
               audioService.setAutoResume(false);
            } else {
               if (playlist.isSamePlaylist(p)) {

                  // For the same playlist, the screen adopts the service's instance, so index and
                  // shuffle changes made here act on the object the service plays, and the adapter
                  // shows that object too.
                  playlist = p;

                  audioService.errorCount = 0;
                  audioService.setAutoResume(false);

                  TrackAdapter trackAdapter = (TrackAdapter)recyclerView.getAdapter();
                  if (trackAdapter != null) {
                     trackAdapter.setPlaylist(p);
                  }
               }
            }

            // Pending auto-play runs here when the bind completes after refreshPlaylistView, which
            // could not play without a service; here it plays without checking the service's
            // state.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }

         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      // Only the flag changes; audioService keeps its last value until onDestroy.
      @Override
      public void onServiceDisconnected(ComponentName className) {
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {

         ServiceBinder binder = (ServiceBinder)service;
         cacheService = (AudioCacheService)binder.serviceRef.get();

         cacheBound = true;

         // The service is pointed at CACHE_FILENAME first and then handed this screen's own cache
         // file name through mergeAndDelete; the sync task starts only after both calls.
         cacheService.switchFile(CACHE_FILENAME);

         cacheService.mergeAndDelete("Audio568655_cache.dat");

         // Brings the cache states of the playlist's tracks up to date; onStop cancels it.
         if (playlist != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio568655.this;
            cacheSyncTask.execute();
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         playlistBridge = null;
      }
   };
   /**
    * True from a successful bindService call in onStart until onStop unbinds or the service
    * disconnects.
    */
   private boolean cacheBound;

   private static final String CACHE_FILENAME = "audio_cache.dat";

   /**
    * Flips the elapsed-time view between visible and invisible on each run; Blinker decides when
    * to run it, and stopBlinking leaves the view visible.
    */
   private Blinker blinker = new Blinker(new Runnable() {
      boolean visible;

      @Override
      public void run() {

         if (currentTimeView != null) {
            currentTimeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            visible = !visible;
         }
      }
   });

   /**
    * Nothing happens before the time view has been looked up, since there is no view to make
    * visible then.
    */
   private void stopBlinking() {
      if (blinker != null) {
         if (currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Reconciles the cache record of every playlist track with the files on disk and with the
    * service's playback. It reads the activity's fields from a background thread through the
    * activity reference and returns whether any record changed, so the list is redrawn only in
    * that case.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio568655 activity;

      @Override
      protected void onCancelled() {
      }

      @Override
      protected Object doInBackground(Object[] params) {
         boolean changed = false;

         if (activity.playlist != null && activity.cacheService != null) {
            boolean useCache = CacheSettings.isCachingEnabled();
            boolean downloadAll = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
               boolean isPlayingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // With another playlist playing, isPlayingCurrent is false, and each use of
               // isCurrentItem below is combined with it, so the empty item changes no outcome.
               AudioItem currentItem = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int count = activity.playlist.getCount();

               // The loop stops early once the task is cancelled, and null items are skipped.
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null) {
                     continue;
                  }

                  String uri = item.url;
                  boolean isCurrentItem = item.isSameAs(currentItem);

                  // A record marked cached loses the flag when caching is off or its file is gone.
                  // A DOWNLOADED record without the flag gains it when the file exists, and falls
                  // back to NONE otherwise.
                  if (activity.cacheService.hasItem(uri)) {
                     CacheItem cacheItem = activity.cacheService.getItem(uri);
                     if (cacheItem.cached) {
                        boolean hasFile = useCache && activity.hasCachedFile(cacheItem.fileName);

                        if (!hasFile) {
                           activity.cacheService.setFlag(uri, false);
                           changed = true;
                        }
                     } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                        boolean hasFile = useCache && activity.hasCachedFile(cacheItem.fileName);

                        if (hasFile) {
                           activity.cacheService.setFlag(uri, true);
                        } else {
                           activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                        }
                        changed = true;
                     }

                     // The status is the one read before the changes above. A QUEUED item that is
                     // downloadable and not live is downloaded when auto-download is on. A PLAYING
                     // or STREAMING status on any item other than the one the service plays
                     // becomes STOPPED.
                     CacheItem.Status status = cacheItem.status;
                     if (downloadAll && status == CacheItem.Status.QUEUED) {
                        if (item.isDownloadable() && !item.source.isLiveStream()) {
                           activity.cacheService.downloadFile(item.url);
                        }
                     } else if ((status == CacheItem.Status.PLAYING ||
                             status == CacheItem.Status.STREAMING) &&
                             (!isPlayingCurrent || !isCurrentItem)) {
                        activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                        changed = true;
                     }
                  }

                  // The item the service plays gets STREAMING or PLAYING from the service, or
                  // PAUSED.
                  if (isPlayingCurrent && isCurrentItem) {
                     if (activity.audioService.isPlaying()) {
                        activity.cacheService.setStatus(uri,
                                activity.audioService.isStreaming() ?
                                CacheItem.Status.STREAMING :
                                CacheItem.Status.PLAYING);

                        changed = true;
                     } else if (activity.audioService.isPaused()) {
                        activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);

                        changed = true;
                     }
                  }
               }
            } else {
               // Without a bound service only the file reconciliation runs, and playback statuses
               // stay as they are.
               int count = activity.playlist.getCount();

               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null) {
                     continue;
                  }

                  String uri = item.url;
                  if (activity.cacheService.hasItem(uri)) {
                     CacheItem cacheItem = activity.cacheService.getItem(uri);
                     if (cacheItem.cached) {
                        // The record is already consistent, so nothing changes for this track.
                        if (useCache && activity.hasCachedFile(cacheItem.fileName)) {
                           continue;
                        }
                        activity.cacheService.setFlag(uri, false);
                     } else {
                        if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                           continue;
                        }
                        if (useCache && activity.hasCachedFile(cacheItem.fileName)) {
                           activity.cacheService.setFlag(uri, true);
                        } else {
                           activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                        }
                     }
                     changed = true;
                  }
               }
            }
         }

         return changed;
      }

      /**
       * A cancelled task or an unchanged cache skips the redraw.
       */
      @Override
      protected void onPostExecute(Object result) {

         Boolean changed = (Boolean)result;

         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Publishes the current playlist as the manager's playlist before starting the SAVE action for
    * the JSON file.
    */
   private void savePlaylist() {
      Intent i = new Intent("com.brarolin.myapp.Audio568655.PlaylistManager.action.SAVE",
         null, this, Audio568655_PlaylistManager.class);
      i.putExtra("com.brarolin.myapp.PlaylistManager.extra.FILENAME", "Audio568655_playlist.json");

      Audio568655_PlaylistManager.setCurrentPlaylist(playlist);
      startService(i);
   }

   /**
    * Dispatches the control buttons. Play hands the local playlist to the service and plays its
    * current index. Prev and next go to the service when it plays this playlist; otherwise only
    * the local current index moves and the list is redrawn. Shuffle toggles, and repeat cycles
    * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int viewId = view.getId();

         if (viewId == R.id.play) {
            if (audioService != null) {

               audioService.setPlaylist(playlist);
               audioService.errorCount = 0;

               Intent intent = new Intent(audioService.getPlayAction(), null,
                     this, audioService.getClass());

               // 0 is used only when there is no local playlist.
               int pos = 0;

               if (playlist != null) {
                  pos = playlist.getCurrentIndex();
               }

               intent.putExtra("com.brarolin.myapp.extra.TRACK_INDEX", pos);
               intent.putExtra("com.brarolin.myapp.extra.PLAYER_TYPE", 0);

               startService(intent);

               getEventName();
               getActivityTitleForAnalytics();

               AnalyticsTracker.trackEvent("Audio", "Play",
               "Audio568655");
            }
         } else if (viewId == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this,
                     audioService.getClass());
               startService(intent);
            }
         } else if (viewId == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass());
               startService(intent);
            }
         } else if (viewId == R.id.prev) {
            boolean isPlayingCurrent = isPlayingCurrent();

            if (isPlayingCurrent) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                       audioService.getClass());
               startService(intent);
            } else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (viewId == R.id.next) {
            boolean isPlayingCurrent = isPlayingCurrent();

            if (isPlayingCurrent) {
               Intent intent = new Intent(audioService.getNextAction(), null, this,
                       audioService.getClass());
               startService(intent);
            } else {
               if (playlist != null) {
                  playlist.next(Playlist.PlaylistTrigger.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Row tap from TrackAdapter; negative indexes are ignored.
    */
   @Override
   public void onClick(int index) {
      if (index < 0) {
         return;
      }

      playTrack(index);

      getEventName();
      getActivityTitleForAnalytics();

      AnalyticsTracker.trackEvent("Audio", "Play",
            "Audio568655");
   }

   /**
    * Formats an item as its title, then composer, accompaniment and publisher in parentheses
    * joined by ", ", then the URL when it is shareable, and wraps the result in the listening_to
    * string. Example: title "Song", composer "A", no accompaniment and publisher "P" give "Song
    * (A, P)". An item without a title is shown by its URL alone, and a null item yields
    * listening_to with an empty argument.
    */
   private String getNowPlayingText(AudioItem item) {
      String text = "";
      if (item != null) {
         String title = item.title;

         if (title != null && title.length() > 0) {
            String composerText = item.composer;
            String accompanyingText = item.accompaniment;
            String publisherText = item.publisher;

            boolean hasComposer = composerText != null && composerText.length() > 0;
            boolean hasAccompanying = accompanyingText != null && accompanyingText.length() > 0;
            boolean hasPublisher = publisherText != null && publisherText.length() > 0;

            if (hasComposer || hasAccompanying || hasPublisher) {
               title += " (";
               if (hasComposer) {
                  title += composerText;

                  if (hasAccompanying) {
                     title += ", " + accompanyingText;
                  }

                  if (hasPublisher) {
                     title += ", " + publisherText;
                  }
               } else {
                  if (hasAccompanying) {
                     title += accompanyingText;

                     if (hasPublisher) {
                        title += ", " + publisherText;
                     }
                  } else if (hasPublisher) {
                     title += publisherText;
                  }
               }

               title += ")";
            }

            if (item.isUrlShareable()) {
               if (title.length() > 0) {
                  title += " ";
               }

               title += item.url;
            }

            text += title;
         } else {
            String audioURL = item.url;
            if (audioURL != null && audioURL.length() > 0) {
               text += item.url;
            }
         }
      }

      text = getString(R.string.listening_to, text);
      return text;
   }

   /**
    * Brings the seek bar, times, title and play/pause buttons in line with the service. Without a
    * bound service playing this playlist, everything resets to idle with no_track. Otherwise the
    * bar spans the track duration, the position and times are read, the update loop starts while
    * playing, and a seek listener is attached.
    */
   private void updatePlayerUi() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService == null || !isPlayingCurrent()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());

               // The service's text replaces the title only when none is shown or it reads
               // no_track, so an error message or stream text already on screen stays.
               if (trackTitleView == null || statusText == null ||
                     statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int pos = audioService.getPosition();
               if (pos != -1) {
                  seekBar.setProgress(pos);

                  setCurrentTime(TimeFormatter.format(pos));
               } else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               // A duration of -1 shows "0:00" as the total time.
               int duration = audioService.getDuration();

               if (duration != -1) {

                  setTotalTime(TimeFormatter.format(duration));
               } else {
                  setTotalTime("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }

            // Each call attaches a new listener, replacing the one set before.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                  // Only drags by the user seek, and only while the service plays this playlist;
                  // the time label follows the drag either way.
                  if (fromUser) {
                     if (audioService != null) {
                        if (isPlayingCurrent()) {
                           audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                     }
                  }
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }

   /**
    * Shows exactly one of the play and pause buttons: pause only when playing and the service
    * plays this playlist.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      isPlaying = isPlaying && isPlayingCurrent();

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Each added item carries the track index as its item id and the action as its group id, and
    * onContextItemSelected decodes both; nothing is added for an invalid index.
    */
   @Override
   public void onCreateTrackMenu(ContextMenu menu, int index) {

      if (playlist != null && playlist.isValidIndex(index)) {
         AudioItem item = playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);

            // group 6: track info
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // groups 1-4: ringtone, notification sound, alarm sound, share
         if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Item id -1 carries no track and goes to the superclass. Group 6 stores the item and opens the
    * progress dialog, whose onPrepareDialog starts the lookup.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {

      int index = item.getItemId();

      if (index == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();

      // track info
      if (groupId == 6) {
         if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
               audioItem.source.isLiveStream();
               pendingItem = audioItem;
               showDialog(DIALOG_PROGRESS);
            }
         }
         return true;
      }

      switch (groupId) {
         // set as ringtone
         case 1:
            // Each sound type first needs the write-settings grant and then storage permission;
            // the type number is also the permission request code.
            if (ringtoneEnabled) {

               if (canWriteSettings()) {
                  requestStoragePermissionAndSet(1, index);
               } else {
                  requestWriteSettingsPermission(1, index);
               }
            }
            break;
         // set as notification sound
         case 2:
            if (notificationEnabled) {

               if (canWriteSettings()) {
                  requestStoragePermissionAndSet(2, index);
               } else {
                  requestWriteSettingsPermission(2, index);
               }
            }
            break;
         // set as alarm sound
         case 3:
            if (alarmEnabled) {

               if (canWriteSettings()) {
                  requestStoragePermissionAndSet(3, index);
               } else {
                  requestWriteSettingsPermission(3, index);
               }
            }
            break;
         // share
         case 4:
            if (shareEnabled) {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     String nowPlayingText = getNowPlayingText(audioItem);
                     if (nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.listening_to, TitleHelper.getTitle(this, titleResId));
                     }

                     Intent share = new Intent(Intent.ACTION_SEND);
                     share.setType("text/plain");
                     share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                     startActivity(share);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
            break;
         // download and play when done
         case 11:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                  // The play intent carries the index, playlist id, manager prefix and title, plus
                  // a PendingIntent that reloads the saved playlist, and each PendingIntent gets
                  // its own request code from NotificationIds. The download is then started with
                  // the play PendingIntent, through the bound cache service or, when unbound, by
                  // an intent with AUTOPLAY set.
                  int playRequestCode = NotificationIds.nextId();

                  String title = audioItem.title;

                  Intent intent = new Intent("com.brarolin.myapp.audio.action.PLAY", null,
                     this, AudioService.class);
                  intent.putExtra("com.brarolin.myapp.extra.TRACK_INDEX", index);
                  intent.putExtra("com.brarolin.myapp.extra.PLAYER_TYPE", 0);
                  if (playlist != null) {
                     intent.putExtra("com.brarolin.myapp.extra.PLAYLIST_ID", playlist.id);
                  }
                  intent.putExtra("com.brarolin.myapp.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio568655_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     intent.putExtra("com.brarolin.myapp.extra.TITLE", title);
                  }

                  Intent loadIntent = Audio568655_PlaylistManager.createLoadIntent(this, "Audio568655_playlist.json");

                  int loadRequestCode = NotificationIds.nextId();
                  PendingIntent pidLoadPlaylist = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                  intent.putExtra("com.brarolin.myapp.extra.PLAYLIST_LOAD_INTENT", pidLoadPlaylist);

                  PendingIntent pidPlay = PendingIntent.getService(this, playRequestCode, intent, 0);
                  if (pidPlay == null) {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }

                  if (cacheService != null) {
                     cacheService.download(audioItem.url, false, true, pidPlay);
                  } else {
                     Intent downloadIntent = new Intent("com.brarolin.myapp.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.brarolin.myapp.extra.FROM_URI", audioItem.url);
                     downloadIntent.putExtra("com.brarolin.myapp.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.brarolin.myapp.extra.AUTOPLAY_INTENT", pidPlay);
                     startService(downloadIntent);
                  }

                  getEventName();
                  getActivityTitleForAnalytics();

                  AnalyticsTracker.trackEvent("Audio", "Play",
                        "Audio568655");
               }
            }
            break;
         // download
         case 12:
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                  if (cacheService != null) {
                     cacheService.downloadFile(audioItem.url);
                  } else {
                     Intent intent = new Intent("com.brarolin.myapp.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.brarolin.myapp.extra.FROM_URI", audioItem.url);
                     intent.putExtra("com.brarolin.myapp.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            break;
         // cancel download
         case 13:
            if (playlist != null && cacheService != null) {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  cacheService.cancelDownload(audioItem.url);
               }
            }
            break;
         // play
         case 14:
         case 15:
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();

            AnalyticsTracker.trackEvent("Audio", "Play",
                  "Audio568655");

            break;
         // pause
         case 16:
            // Pause acts only on the current track of the playlist the service plays, and the stop
            // case below uses the same condition.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
               audioService.errorCount = 0;
               audioService.setAutoResume(false);

               Intent intent = new Intent(audioService.getPauseAction(), null,
                     this, audioService.getClass());
               startService(intent);
            }
            break;
         // stop
         case 17:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
               audioService.errorCount = 0;
               audioService.setAutoResume(false);

               Intent intent = new Intent(audioService.getStopAction(), null,
                     this, audioService.getClass());
               startService(intent);
            }
            break;
         // rewind to the beginning
         case 18:
            // The current track is also rewound in the service; the stored progress of any track
            // is reset to 0 when the cache service is bound, and the list is redrawn only after a
            // change.
            if (audioService != null && playlist != null) {
               boolean changed = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.errorCount = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setProgress(playlist.getTrackUrl(index), 0);
                  }
                  changed = true;
               } else if (cacheService != null) {
                  cacheService.setProgress(playlist.getTrackUrl(index), 0);
                  changed = true;
               }

               if (changed) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // delete downloaded file
         case 19:
            // Deletes through the bound service, or by a DELETE intent to AudioCacheService while
            // unbound.
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  if (cacheService != null) {
                     cacheService.deleteCachedFile(audioItem.url);
                  } else {
                     Intent intent = new Intent("com.brarolin.myapp.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.brarolin.myapp.extra.FROM_URI", audioItem.url);
                     startService(intent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * The inflated track info view is kept in trackInfoView because onPrepareDialog fills it and
    * onSaveInstanceState reads its scroll offset. OK and cancel both clear showingTrackInfo.
    * Cancelling the progress dialog cancels the loader; without a loader the cancel handler does
    * nothing.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               })
               .create();
         case DIALOG_PROGRESS: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_PROGRESS);
                  }
               }
            });
            return dialog;
         }
         default:
            return super.onCreateDialog(id);
      }
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      // Each of the artist, album, year, stream status and description sections shows its heading,
      // line and text only when its field is non-empty, and hides all three otherwise.
      if (id == DIALOG_TRACK_INFO) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               // An empty title shows track_has_no_title instead.
               titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                       : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  // restore the scroll position once the layout is done
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == DIALOG_PROGRESS) {
         // Live streams use the stream loader when isDifferentFromLastHtml passes, and otherwise
         // show empty metadata. Assets are read through a file descriptor, and every other item
         // through its URL.
         final AudioItem item = this.pendingItem;
         if (item != null) {
            if (item.source.isLiveStream()) {
               if (isDifferentFromLastHtml(item.url)) {
                  // Stored again so that onSaveInstanceState keeps the item while the loader runs.
                  this.pendingItem = item;
                  StreamMetadataLoader.Listener listener = new StreamMetadataLoader.Listener() {
                     @Override
                     public void onMetadataLoaded(TrackMetadata metadata) {
                        showTrackInfo(item, metadata);
                     }
                  };
                  StreamMetadataLoader loader = new StreamMetadataLoader(listener);
                  pendingTask = loader;
                  loader.execute(new String[]{item.url});
                  return;
               }
               showTrackInfo(item, TrackMetadata.empty());
               return;
            }

            this.pendingItem = item;
            // The loader's callback may arrive off the main thread, so the dialog work is posted;
            // an empty title falls back to the item's own title.
            MetadataLoader.Listener listener = new MetadataLoader.Listener() {
               @Override
               public void onMetadataLoaded(final String title, final String album, final String artist,
                                            final String year) {
                  pendingTask = null;
                  pendingItem = null;

                  if (uiHandler != null) {
                     uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                           removeDialog(DIALOG_PROGRESS);

                           trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                           trackInfoAlbum = album;
                           trackInfoArtist = artist;
                           trackInfoYear = year;
                           trackInfoShoutcast = "";
                           trackInfoDescription = item.description;
                           trackInfoScrollY = 0;
                           showingTrackInfo = true;
                           showDialog(DIALOG_TRACK_INFO);
                        }
                     });
                  }
               }
            };

            if (item.isAsset()) {
               AssetMetadataLoader loader = new AssetMetadataLoader(listener);
               pendingTask = loader;
               try {
                  String url = item.url;
                  String folder = playlist.folder;
                  // Asset paths are relative to the playlist folder when one is set: folder
                  // "audio" and URL "a.mp3" give "audio/a.mp3".
                  String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                  loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  pendingTask = null;
                  this.pendingItem = null;
                  if (uiHandler != null) {
                     uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                           removeDialog(DIALOG_PROGRESS);

                           trackInfoTitle = item.title;
                           trackInfoAlbum = "";
                           trackInfoArtist = "";
                           trackInfoYear = "";
                           trackInfoShoutcast = "";
                           trackInfoDescription = item.description;
                           trackInfoScrollY = 0;
                           showingTrackInfo = true;
                           showDialog(DIALOG_TRACK_INFO);
                        }
                     });
                  }
                  return;
               }
            }

            UrlMetadataLoader loader = new UrlMetadataLoader(listener);
            pendingTask = loader;
            loader.execute(new String[]{item.url});
            return;
         }

         // With no pending item there is nothing to load; the removal is posted, so it runs after
         // onPrepareDialog has returned.
         if (uiHandler != null) {
            uiHandler.post(new Runnable() {
               @Override
               public void run() {
                  removeDialog(DIALOG_PROGRESS);
               }
            });
         }
      }
   }

   /**
    * Marks that the instance is being kept across a configuration change; onPause clears the flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Writes the keys that onCreate reads back. The scroll offset is captured from the live dialog
    * only while it shows; otherwise onCreate falls back to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo) {
         if (trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
               trackInfoScrollY = view.getScrollY();

               outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", progressShowing);
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Delegates to the shared helper with the "material" name.
    */
   @Override
   protected boolean isParentReachable() {
      return sParentHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {

      return true;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * A statusBarColor of -1 leaves the controls' background unchanged; the accent color is passed
    * to applyTheme in every case.
    */
   @Override
   protected void onToolbarSwatchReady(int statusBarColor, int accentColor) {
      if (statusBarColor != -1) {

         toolbarColor = statusBarColor;

         LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControls != null) {

            musicControls.setBackgroundColor(toolbarColor);
         }
      }

      applyTheme(accentColor);
   }

   /**
    * Sets highlightColor from the accent or, for -1, from the contrast of the toolbar theme color;
    * with -1 and no toolbar theme it keeps its previous value. normalColor comes from
    * ThemeUtils.getDimmedColor applied to the toolbar background and the highlight, or equals the
    * highlight without a toolbar theme. The buttons, title and times use the highlight, while the
    * shuffle and repeat indicators get normalColor.
    */
   private void applyTheme(int accentColor) {

      if (accentColor == -1) {
         int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbar_theme != 0) {
            accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbar_theme));
            highlightColor = accentColor;
         }
      } else {
         highlightColor = accentColor;
      }

      normalColor = highlightColor;
      int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbar_theme != 0) {

         int toolbarBackgroundColor = ThemeUtils.getThemeColor(this, toolbar_theme);

         normalColor = ThemeUtils.getDimmedColor(toolbarBackgroundColor, highlightColor);
      }

      ImageView image = (ImageView)findViewById(R.id.play);
      if (image != null) {
         image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
      }

      image = (ImageView)findViewById(R.id.pause);
      if (image != null) {
         image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(highlightColor);
      }

      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(highlightColor);
      }

      image = (ImageView)findViewById(R.id.prev);
      if (image != null) {
         image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
      }

      image = (ImageView)findViewById(R.id.next);
      if (image != null) {
         image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
      }

      image = (ImageView)findViewById(R.id.indicator_shuffle);
      if (image != null) {
         image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }

      image = (ImageView)findViewById(R.id.indicator_repeat);
      if (image != null) {
         image.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(highlightColor);
      }
   }
}
