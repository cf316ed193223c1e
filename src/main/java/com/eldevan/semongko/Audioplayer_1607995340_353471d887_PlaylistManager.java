/*
 * Runs playlist loading, expanding and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in SharedPreferences, so the static helpers (readStatus, isLoading,
 * isSaving, isExpanding) can query progress from any other context. The last loaded or expanded
 * playlist is kept in a static field that expand and save read, so a load or setCurrentPlaylist
 * must come before them. Cancel intents are acted on in onStartCommand on the main thread, and
 * onHandleIntent checks the flags it sets once the work returns.
 */
package com.eldevan.semongko;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.eldevan.semongko.Playlist.PlaylistExpander;
import com.eldevan.semongko.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audioplayer_1607995340_353471d887_PlaylistManager
	extends IntentService
{
	public static final String PREFIX = "com.eldevan.semongko.Audioplayer_1607995340_353471d887.PlaylistManager.";
	
	// Name of the shared preferences file holding the status
	private static final String PREFS_NAME = "com.eldevan.semongko.Audioplayer_1607995340_353471d887.PlaylistManager";
	
	// All the intent actions
	private static final String ACTION_LOAD_PLAYLIST    = PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST  = PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST    = PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL_OPERATION = PREFIX+"action.CANCEL";
	
	// All the intent broadcast actions
	private static final String PREFIX_BROADCAST = PREFIX+"broadcast.";
	public static final String ACTION_PLAYLIST_LOADED            = PREFIX_BROADCAST+"PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED        = PREFIX_BROADCAST+"PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED         = PREFIX_BROADCAST+"PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED            = PREFIX_BROADCAST+"PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_MANAGER_ERROR   = PREFIX_BROADCAST+"ERROR";
	
	// All intent parameters
	private static final String PREFIX_EXTRA = "com.eldevan.semongko.PlaylistManager.extra.";
	/**
	 * Extra keys use their own prefix, not PREFIX, so senders and receivers must use these
	 * constants rather than building keys from PREFIX.
	 */
	private static final String EXTRA_FILENAME      = PREFIX_EXTRA+"FILENAME";
	public static final String EXTRA_PLAYLIST_ID    = PREFIX_EXTRA+"PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID     = PREFIX_EXTRA+"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID    = PREFIX_EXTRA+"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX_EXTRA+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   = PREFIX_EXTRA+"TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX_EXTRA+"MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS        = PREFIX_EXTRA+"STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX_EXTRA+"SAVE_AFTER_EXPANDING";
	
	/**
	 * Used only when a load intent carries no max-age extra; createLoadIntent always supplies 0,
	 * so its loads skip the age check.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = TimeUnit.DAYS.toMillis(1);
	
	private static final String LOG_TAG = Audioplayer_1607995340_353471d887_PlaylistManager.class.getSimpleName();
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives the service instance between intents; load, expand, save and the
	 * static accessors all share it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set, never cleared, so once cancelled every later intent handled by this instance
	 * sees it.
	 */
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcaster;
	
	public Audioplayer_1607995340_353471d887_PlaylistManager()
	{
		super(LOG_TAG);
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1607995340_353471d887_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a maximum age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here because onHandleIntent runs queued intents in order, so a cancel
		// would otherwise wait behind the running load. The intent still goes to super and later
		// reaches onHandleIntent, where no branch matches it.
		if ((intent != null) && ACTION_CANCEL_OPERATION.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Ensure that this stops ourselves
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader in use for saving is left alone, since savePlaylist reuses the same loader
		// field.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
			(loader.isPending() || loader.isRunning()))
		{
			loader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action))
		{
			// LOADING is persisted before the work starts, so isLoading reports true for the whole
			// load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
			if ((filename != null) && (!"".equals(filename)))
			{
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a cancelled load reports an error
				// even if a playlist came back.
				if (cancelled || ((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on success; a failed load keeps the
						// previous playlist for expand and save.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
					// receivers can tell an outdated file from a missing one.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			}
			else
			{
				// A null or empty filename never reaches loadPlaylist and is reported as
				// ERROR_LOADING.
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
			}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist playlist = null;
			// Expanding works on the static current playlist; if none is set it reports
			// ERROR_EXPANDING with no playlist id.
			Playlist toExpand = getCurrentPlaylist();
			if (toExpand != null)
			{
				playlistId = toExpand.id;
				// All four array ids must be supplied; a missing one stays 0, which getStringArray
				// rejects with Resources.NotFoundException, and nothing here catches it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check (for example filename null and the flag
				// true gives true), and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled)
				{
					// don't continue expanding playlist if we were already cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, toExpand.id);
					return;
				}
				else if (toExpand != null)
				{
					final Resources res = getResources();
					if (res != null)
					{
						// The expander is stored in the field so a cancel or onDestroy on the main
						// thread can reach it during addTracks.
						expander = new PlaylistExpander(toExpand.id,
													toExpand.name);
						if (expander != null)
						{
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// Metadata is copied from the source playlist so the built playlist
							// keeps it alongside the added tracks.
							expander.description = toExpand.description;
							expander.author = toExpand.author;
							expander.category = toExpand.category;
							expander.imageUrl = toExpand.imageUrl;
							expander.ownerClass = toExpand.ownerClass;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes)
												.build();
						}
					}
				}
				// Cancellation wins over a built playlist, as in the load branch.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast, so receivers see a service that
					// already holds the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding)
					{
						// The save runs inside this same intent, so the status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
					
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is in currentPlaylist; with none set, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}
	
	/**
	 * Returns a playlist only when the load was not cancelled, raised no error and is young
	 * enough; otherwise it returns null with the reason in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// Replacing the field points cancel and onDestroy at this load's loader.
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// now is taken before loading, so the time spent reading the file does not add to
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancel with no error leaves status at LOADING; the caller spots it through
				// loader.isCancelled.
				if (loader.isCancelled() || loader.hasError())
				{
					// nothing to load; a failure is recorded
					if (loader.hasError())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					long age = (now - loader.timestamp);
					// For example, max age 86,400,000 ms (one day) and a timestamp two days old
					// gives age 172,800,000, which is too old, so STALE and null. A max age of 0
					// or less accepts any age, and a timestamp in the future (negative age) fails
					// a positive limit.
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus from any context; with no stored value it returns
	 * UNKNOWN, and valueOf throws IllegalArgumentException if the stored string is not a constant
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = caller.getSharedPreferences(PREFS_NAME,
								Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Lets other code supply the playlist that later expand and save intents operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1607995340_353471d887_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Null playlist, null filename or empty filename ends in ERROR_SAVING; otherwise a success
	 * returns early after SAVED and its broadcast, and an IOException falls through to
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field while status is SAVING, which is what makes onDestroy
			// leave it running.
			loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}
	
	/**
	 * Keeps the field and the preference in step; the field feeds the broadcasts, the preference
	 * feeds the static readers.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}
	
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(key, status.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as this returns.
				edit.commit();
			}
		}
	}
	
	private void sendError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status current at the time of the call, so setStatus must run first, as
		// every caller does.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}
	
	private void sendPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}
	
	public static String getPrefix()
	{
		return PREFIX;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper caller)
	{
		return (readStatus(caller) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper caller)
	{
		final PlaylistStatus status = readStatus(caller);
		// EXPANDING counts as loading here.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper caller)
	{
		final PlaylistStatus status = readStatus(caller);
		// EXPANDING counts as saving too, because an expand intent can end with a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

}
