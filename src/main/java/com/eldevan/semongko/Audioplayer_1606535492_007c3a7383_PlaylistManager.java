/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager broadcasts. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through readStatus and its helpers without holding the service. The latest loaded or expanded
 * playlist is kept in a static field that later EXPAND and SAVE requests read, so EXPAND needs an
 * earlier successful LOAD. Cancel requests skip the queue in onStartCommand and flag the active
 * loader or expander, which the worker checks after each step.
 */
package com.eldevan.semongko;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606535492_007c3a7383_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD     = "com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND   = "com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE  = "com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL   = "com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_ACTION_ERROR = "com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME = "com.eldevan.semongko.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.eldevan.semongko.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.eldevan.semongko.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.eldevan.semongko.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.eldevan.semongko.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.eldevan.semongko.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.eldevan.semongko.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.eldevan.semongko.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.eldevan.semongko.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String INTENT_ACTION_PREFIX = "com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.";
	static final String PREF_NAME = "com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager";
	static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist in the same process. It is replaced by a successful load or expand, or by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The volatile fields are written on the worker thread and read or changed from the main
	 * thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set by ACTION_CANCEL. Once it is true, any later LOAD or EXPAND request handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1606535492_007c3a7383_PlaylistManager() {
		super("Audioplayer_1606535492_007c3a7383_PlaylistManager");
	}

	public static String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1606535492_007c3a7383_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the preference was never written. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

		if (prefs != null) {
			String statusName;

			if (prefs.contains(PREF_STATUS)) {
				statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age that
	 * loads without error becomes FRESH.
	 */
	static Intent createLoadIntent(Context contextWrapper, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, contextWrapper, Audioplayer_1606535492_007c3a7383_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The status extra tells receivers which step failed, such as ERROR_SAVING or
	 * CANCELLED_EXPANDING. The filename and playlist ID extras are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastReceiverIntent = new Intent();

		broadcastReceiverIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastReceiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastReceiverIntent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null) {
			broadcastReceiverIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastReceiverIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(broadcastReceiverIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastReceiverIntent = new Intent();

		broadcastReceiverIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastReceiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastReceiverIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastReceiverIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before any request is handled, because every broadcast is sent through
		// this manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each request arrives, before the request waits in the worker
	 * queue. This lets a cancel take effect while a long load or expand is still running. The
	 * cancel intent is still passed to super, so it later reaches onHandleIntent, which ignores
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// Asks the system to stop the service; onDestroy then cancels whatever is still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * While status is SAVING, the loader is writing the playlist, so it is left alone rather than
	 * cancelled. The expander is cancelled whenever it is still pending or running.
	 */
	@Override
	public void onDestroy() {
		// Try to cancel background thread only if it is currently running
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null)
			&& (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
			this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, so LOAD, EXPAND and SAVE requests never overlap, and each
	 * one sees currentPlaylist as the previous request left it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than one day (86,400,000 ms) counts as
				// stale. Callers using createLoadIntent pass 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

					// Cancellation wins over the load result. If a cancel arrived at any point,
					// currentPlaylist is left unchanged and CANCELLED_LOADING is broadcast.
					if (this.cancelled ||
						((this.playlistStore != null) && this.playlistStore.isCancelled()) ||
						((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastReceiverIntent = new Intent();

								broadcastReceiverIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								broadcastReceiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPlaylist;
								broadcastReceiverIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastReceiverIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								this.broadcastManager.sendBroadcast(broadcastReceiverIntent);
							}
						} else {
							// A null result means the load was stale, missing or failed. The
							// status extra, such as STALE, NOT_FOUND or ERROR_LOADING, tells
							// receivers which.
							Intent broadcastReceiverIntent = new Intent();

							broadcastReceiverIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastReceiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastReceiverIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastReceiverIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(broadcastReceiverIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;

				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist left in the static field by an earlier LOAD or
				// EXPAND. With none there, it reports ERROR_EXPANDING without a playlist ID.
				Playlist loadedPlaylist = currentPlaylist;

				if (loadedPlaylist != null) {
					String playlistId = loadedPlaylist.id;
					// Each resource ID defaults to 0 when absent, and getStringArray rejects 0
					// with Resources.NotFoundException, so callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename passes this test. With the flag set, savePlaylist then
					// receives null and reports ERROR_SAVING, even though the expansion itself
					// succeeded.
					boolean saveExpandedPlaylist = !"".equals(savePlaylistFileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						if (loadedPlaylist != null) {
							Resources resources = getResources();

							if (resources != null) {
								// Kept in a field so a cancel arriving through onStartCommand can
								// reach it while addTracks and build run.
								this.playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);

								if (this.playlistExpander != null) {
									String[] fileNames = resources.getStringArray(filesResId);

									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypesText = resources.getStringArray(trackTypesResId);

									// Copies the loaded playlist's metadata so the expanded
									// playlist carries the same author, location, description,
									// image URL and owner class.
									this.playlistExpander.author = loadedPlaylist.author;
									this.playlistExpander.location = loadedPlaylist.location;
									this.playlistExpander.description =  loadedPlaylist.description;
									this.playlistExpander.imageUrl =  loadedPlaylist.imageUrl;
									this.playlistExpander.ownerClass = loadedPlaylist.ownerClass;
									expandedPlaylist = this.playlistExpander
										.addTracks(fileNames, titles, descriptions, trackTypesText).build();
								}
							}
						}
					}

					// A cancel during addTracks or build takes priority over any playlist they
					// returned.
					if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// Status becomes EXPANDED and AudioService is told before the static
						// playlist is replaced and the broadcast is sent. A requested save runs
						// afterwards, so receivers of the expanded broadcast may next see SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastReceiverIntent = new Intent();

							broadcastReceiverIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastReceiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastReceiverIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastReceiverIntent);
						}

						if (saveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, savePlaylistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded or expanded. With none, savePlaylist
				// reports ERROR_SAVING.
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else {
				// Cancel requests are handled in onStartCommand()
				ACTION_CANCEL.equals(action);
			}
		}
	}

	/**
	 * Returns the playlist only when it loaded without error or cancel and is fresh; otherwise it
	 * returns null and leaves the reason in status. For example, with maxAge 86,400,000 and a
	 * saved timestamp two days before now, diff is 172,800,000, which exceeds maxAge, so status
	 * becomes STALE and null is returned. A timestamp later than now gives diff < 0 and is also
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPlaylist = null;

		// Stored in the field so onStartCommand and onDestroy can cancel it mid-load.
		this.playlistStore = new Playlist.PlaylistLoader();

		if (this.playlistStore != null) {
			try {
				// The time is read before loading, so age is measured from the start of the
				// request rather than after the read.
				long time = System.currentTimeMillis();

				this.playlistStore.load(this, filename);

				if (!this.playlistStore.isCancelled() && !this.playlistStore.hasError()) {
					// Determine if the playlist has expired
					long lastSavedMillisecs = this.playlistStore.timestamp;
					long diff = time - lastSavedMillisecs;

					if ((maxAge > 0L) && ((diff < 0L) || (diff > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = this.playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (this.playlistStore.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String savePlaylistFileName) {
		// Rejects a null playlist, or a null or empty filename, with ERROR_SAVING before any
		// loader is created.
		if ((playlist == null) || (savePlaylistFileName == null) || "".equals(savePlaylistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(savePlaylistFileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. While status is SAVING, onDestroy leaves this loader
			// uncancelled.
			this.playlistStore = new Playlist.PlaylistLoader(playlist);

			if (this.playlistStore == null) {
				return;
			}

			try {
				this.playlistStore.save(this, savePlaylistFileName);
				setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(savePlaylistFileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(savePlaylistFileName, null);
			}
		}
	}

	/**
	 * Each status change is kept in memory for broadcasts and also persisted so readStatus can see
	 * it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putString(key, value.name());
				// commit() writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				edit.commit();
			}
		}
	}
}
