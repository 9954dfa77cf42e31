/*
 * Tracks the current audio cache map and drives downloads, saves and loads of that map through
 * separate services. Download, save and load results come back as local broadcasts, which four
 * inner receivers handle. They update item status, keep a set and a count of pending downloads,
 * and re-send matching AudioCache broadcasts to the app. The service state they share is cache,
 * currentFilename, the saving, loading and queued file names, the pending-download set and
 * counter, and two timestamps that decide whether a save is due. onCreate must register the
 * receivers and the broadcast manager before any start command or download is handled. When the
 * count of active downloads reaches zero, the cache is saved if it changed and the foreground
 * notification is removed.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by passing each query and setter to the cache field, with null checks.
 * Calls made after onDestroy has cleared cache therefore return empty defaults instead of reaching
 * a map.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts when a finished
	 * download belongs to a cache file other than the current one. Only SAVED counts as a
	 * completed download. CANCELLED and ERROR change no item status and send no broadcast; they
	 * only release the pending slot.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.KEY");
				// An empty or missing key drops the whole event, autoplay included.
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.AUTOPLAY", false);
					// The autoplay PendingIntent is fired before the pending bookkeeping; a
					// cancelled intent is ignored so the completion still gets counted.
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// NA
							}
						}
					}

					// Only a key that is still pending was counted by startDownloadForeground, so
					// only such a key may decrement activeDownloads. A key that is not pending is
					// re-broadcast as downloaded without touching the counter.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								// An emptied set is dropped to null; isPendingDownload reads null
								// as empty and addPendingDownload recreates the set.
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);

						// Last download - save cache and stop service
						activeDownloads --;
						// Example: two downloads started give activeDownloads 2. The first
						// completion leaves 1 and the service stays in the foreground. The second
						// leaves 0, saves if anything changed and removes the notification.
						// Clamping at 0 keeps extra completion events from driving the count
						// negative.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.KEY");
				// The key must still be pending here, so a late or repeated cancel cannot take a
				// second unit off the counter.
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					// Last download - save cache and stop service
					activeDownloads --;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					// Last download - save cache and stop service
					activeDownloads --;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts for all downloads. An event is acted on when it was
	 * started for the current cache file (sameFile) or when the current map already holds the URI,
	 * so downloads queued for a previous cache file still update the current one.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String currentFilename = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.AUDIO_CACHE_FILENAME");
			// The local currentFilename is the cache file recorded in the download request; the
			// outer field needs the AudioCacheService.this qualifier because the local shadows it.
			boolean sameFile = ((currentFilename != null) && currentFilename.equals(AudioCacheService.this.currentFilename));

			if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FROM_URI");
				// download() has already put the URI in the pending set, and a set keeps one entry
				// per key, so adding it again here changes nothing for downloads started by this
				// service.
				if ((from != null) && (from.length() > 0) && (sameFile || cache.contains(from))) {
					String to = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.TO_PATH");
					// Set status to indicate download has started
					cache.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);
					// Add to set of pending downloads
					addPendingDownload(from);
					broadcastDownloading(from, to);
				}
			}

			// This is a plain if rather than else-if, but an intent carries a single action, so at
			// most one of the branches below still runs.
			if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FROM_URI");
				if ((from != null) && (from.length() > 0)) {
					if (sameFile || cache.contains(from)) {
						String to = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.TO_PATH");
						// lastStatusTime moves only through statusBroadcaster and load completion.
						// The saveIfChanged below therefore writes only if a status callback
						// arrived after the last successful save.
						cache.setDownloaded(from, true);
						cache.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);

						// Broadcast but only autoplay if the file is still relevant
						boolean autoplay = intent.getBooleanExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// NA
								}
							}
						}
						// A download started for the current cache file is counted even if its key
						// has left the pending set, matching the single increment it got in
						// startDownloadForeground.
						if (sameFile || isPendingDownload(from)) {
							// Running a count of down downloads - for foreground notification
							if (pendingDownloads != null) {
								pendingDownloads.remove(from);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							broadcastDownloaded(from, to);

							// Last download - save cache and stop service
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
						else {
							broadcastDownloaded(from, to);
						}
					}

					// Update any other copies of this file
					if (!sameFile) {

						String to = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.TO_PATH");
						// currentFilename here is the request's cache file from the intent, not
						// the service field, so the updater targets the file that asked for the
						// download.
						if ((currentFilename != null) && !currentFilename.isEmpty()
							 && (from != null) && !from.isEmpty()
							 && (to != null) && !to.isEmpty()) {
							Intent updateIntent = new Intent("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null) {
								// All downloader extras, autoplay ones included, are copied first.
								// The explicit puts below then override the filename, key and
								// path.
								updateIntent.putExtras(intent.getExtras());
							}

							updateIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);
							updateIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.KEY", from);
							updateIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.PATH", to);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FROM_URI");
				if ((from != null) && (from.length() > 0) && (sameFile || cache.contains(from))) {
					// Missing byte counts default to 0. Both longs are cast to int for the
					// progress bar; for example total 2,500,000 and progress 1,000,000 show the
					// bar 40 percent full.
					long progress = intent.getLongExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.TOTAL_BYTES", 0);
					String to = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.TO_PATH");

					String name = "";
					if (to != null) {
						// The notification text is the last path segment of the target file, or
						// empty if no path came with the event.
						name = getFilenameFromPath(to);
					}

					Notification notification = getDownloadNotification()
														 .setContentText(name)
														 .setProgress((int) total, (int) progress, false)
														 .build();

					// This is the same id passed to startForeground, so the ongoing foreground
					// notification is updated in place rather than a second one being posted.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FROM_URI");
				if ((from != null) && (from.length() > 0) && (sameFile || cache.contains(from))) {
					// A cancelled download is marked CANCELLED on the map but not re-broadcast as
					// an AudioCache event; only the pending count is settled.
					cache.setStatus(from, CacheItem.CacheStatus.CANCELLED);
					if (sameFile || isPendingDownload(from)) {
						// Running a count of down downloads - for foreground notification
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Last download - save cache and stop service
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FROM_URI");
				if ((from != null) && (from.length() > 0) && (sameFile || cache.contains(from))) {
					cache.setStatus(from, CacheItem.CacheStatus.ERROR);

					String errorMessage = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.ERROR_MESSAGE");
					// With a message, an ERROR broadcast carries the message and the URI as FILE.
					// Without one, broadcastError sends FILE as an empty string, so listeners
					// cannot tell which item failed.
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FILE", from);
						broadcastManager.sendBroadcast(errorIntent);
					}
					else {
						broadcastError();
					}
					if (sameFile || isPendingDownload(from)) {
						// Running a count of down downloads - for foreground notification
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Last download - save cache and stop service
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on replies whose filename matches savingFilename, so replies for a save that is no
	 * longer tracked are ignored. Each outcome clears savingFilename, which lets startSaver accept
	 * that name again, and then starts any load that was queued behind the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FILENAME");

				if ((filename != null) && filename.equals(savingFilename)) {
					// Only a successful save moves lastSaveTime. After CANCELLED or ERROR,
					// hasChangedSinceSave stays true, so the next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";

					// Load the cache that was requested before etc
					if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FILENAME");

				if ((filename != null) && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";

					// Load the cache that was requested before etc
					if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FILENAME");

				if ((filename != null) && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";

					// Load the cache that was requested before etc
					if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader replies. A plain load installs the loaded map as current. A
	 * merge-and-delete load folds the current cache into the loaded map, makes that map current
	 * under currentFilename, then deletes the loaded file and forgets its name.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FILENAME");

				if ((filename != null) && (filename.length() > 0)) {
					// Merge and delete?
					boolean mergeAndDelete = intent.getBooleanExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.MERGE_AND_DELETE", false);

					if (mergeAndDelete) {

						// Load complete cache and merge it with the current cache, then delete it.
						boolean merged = false;
						// Merging a file into itself is skipped, as is a loaded file whose map is
						// not registered in cacheMaps. In both cases nothing is broadcast.
						if ((filename.length() > 0)
								  && !filename.equals(currentFilename)) {
							AudioCacheMap cacheMap = getCacheMap(filename);
							if (cacheMap != null) {
								if (cacheMap != null) {
									// Use this as the current cache
									cacheMap.deleteListener = deleteListener;
									cacheMap.statusListener = statusBroadcaster;

									// Merge current cache with new cache
									if ((cacheMap != cache) && (cache != null)) {
										// The merge runs into the loaded map,
										// cacheMap.merge(cache), so the loaded map becomes the
										// survivor and receives the items of the current cache.
										cacheMap.merge(cache);
									}

									cache = cacheMap;
									// The merged map is re-registered under the current file name,
									// since that is the file it is saved to later.
									registerCacheMap(currentFilename, cache);
								}

								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									// Delete asynchronously
									FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public void onComplete(boolean successful) {
											// Result not needed
										}
									});

									deleter.execute(path);
								}

								// The merged file is marked not found in preferences and removed
								// from cacheMaps, so isNotFound reports it as gone from now on.
								markNotFound(AudioCacheService.this, filename);
								// Remove from the static Hashmap of CacheMaps
								if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
									cacheMaps.remove(filename);
								}

								// Merged is done
								merged = true;
							}
						}

						if (merged) {
							lastStatusTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else {
						// A plain load result is applied only if its file is still the current
						// one. Results for another file are ignored, and only free its name for
						// a later load.
						if (filename.equals(currentFilename)) {
							// With isLocked true, selectCache merges the current map into the
							// registered one. If no map is registered, selectCache creates one and
							// calls loadCache; while loadingFilename still holds this name, that
							// call does nothing, and the name is cleared just below.
							selectCache(filename, true);
							if (filename.equals(queuedFilename)) {
								queuedFilename = "";
							}
							lastStatusTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
						else if (filename.equals(loadingFilename)) {
							loadingFilename = "";
						}
					}
				}
			}
			else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FILENAME");

				// Only the load being tracked can be cancelled; replies for other names are
				// dropped.
				if ((filename != null) && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.MERGE_AND_DELETE", false);

				// A missing merge source is only remembered in preferences. No error is broadcast
				// and loadingFilename is left as it was.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {

					if ((filename != null) && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.MERGE_AND_DELETE", false);

				// A failed merge-and-delete load is ignored; only a failed plain load of the
				// tracked file reports an error.
				if (!mergeAndDelete) {
					if ((filename != null) && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}


	/**
	 * Set in onCreate. Every broadcast method dereferences it, so none of them may run before
	 * onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * hasChangedSinceSave compares this with lastStatusTime. It is set only when the saver reports
	 * SAVED.
	 */
	private long lastSaveTime;
	/**
	 * Stamped by statusBroadcaster on every status change and by each completed load.
	 */
	private long lastStatusTime;

	/**
	 * Static and shared by every instance: maps a cache file name to its map. startSaver registers
	 * a map here before starting the saver, and the loader receiver and selectCache fetch maps
	 * from it. It is created lazily as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;


	private NotificationManager notificationManager;
	private NotificationCompat.Builder downloadNotification;
	/**
	 * URIs whose download is queued or running. It is null rather than empty when there are none.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads counted in by startDownloadForeground and not yet settled. Reaching zero
	 * triggers the save and the end of foreground mode.
	 */
	private int activeDownloads;

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in progress, or empty. A second save of the same name is dropped while this
	 * is set.
	 */
	private String savingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the load in progress, or empty. A second load of the same name is dropped while this
	 * is set.
	 */
	private String loadingFilename;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Sent with each download as the requesting cache file, so completions can be matched to the
	 * map that was current at request time.
	 */
	String currentFilename = "";
	/**
	 * A load to start once the running save ends; the saver receiver and loadCache clear it.
	 */
	private String queuedFilename = "";

	static int defaultCacheSize() {
		// Capacity argument passed to every AudioCacheMap this class creates.
		return 1024;
	}

	private void startDownloadForeground(Notification notification) {
		// Incremented once per started download before entering the foreground. Each receiver path
		// that settles a pending download decrements it exactly once.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	// Have to have all caches for use with the callback
	public static void registerCacheMap(String filename, AudioCacheMap cache) {
		// A null or empty filename is ignored. A null cache removes that file's entry instead of
		// storing null.
		if ((filename != null) && (filename.length() > 0)) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(filename, cache);
				}
				else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, for an unregistered name, or when no map has been
	 * registered yet.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap map = null;
		if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
			map = cacheMaps.get(filename);
		}
		return map;
	}

	/**
	 * Records a boolean under "notfound_" plus the filename in the private "AudioCacheService"
	 * preferences. apply() writes asynchronously, so a read straight after sees the in-memory
	 * value.
	 */
	private static void markNotFound(Context context, String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + String.valueOf(filename), true);
					editor.apply();
				}
			}
		}
	}

	static boolean isNotFound(Context context, String filename) {
		boolean notFound = false;
		// filename must be non-null; an empty name always reads as found (false).
		int size = filename.length();

		if (size > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + String.valueOf(filename), false);
			}
		}

		return notFound;
	}

	// Returns the last path segment, splitting on '/' or else '\'
	private static String getFilenameFromPath(String path) {
		if (path == null) {
			return "";
		}
		// Backslash is tried only when the path has no '/'. For example "/data/audio/a.mp3" gives
		// "a.mp3", "C:\x\b.mp3" gives "b.mp3", a path with no separator comes back unchanged, and
		// a trailing separator gives "".
		int index = path.lastIndexOf('/');
		if (index < 0) {
			index = path.lastIndexOf('\\');
		}
		if (index >= 0) {
			index++;
			path = path.substring(index);
		}
		return path;
	}

	private void saveIfChanged() {
		// Saves the current map under currentFilename only when a status change or load has
		// happened since the last successful save.
		if (hasChangedSinceSave()) {
			System.currentTimeMillis();

			startSaver(currentFilename, cache);
		}
	}

	// Save in background
	final void saveCache(String filename) {
		// Saves the current map under the given name. Unlike saveIfChanged, it does not check
		// whether anything changed.
		startSaver(filename, cache);
	}

	private void startSaver(String filename, AudioCacheMap cache) {
		// A null or empty filename, or a null cache, silently skips the save.
		if ((filename == null) || (filename.length() <= 0) || (cache == null)) {
		}
		else {
			// A repeat request for a name already being saved is dropped, not queued, so changes
			// made in the meantime wait for the next save.
			if (!filename.equals(savingFilename)) {
				Intent startIntent = new Intent(this, AudioCacheSaver.class);

				// Store reference to cache for use by saver when saving
				registerCacheMap(filename, cache);

				startIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FILENAME", filename);
				savingFilename = filename;

				// Started as a foreground service, so on newer Android versions the saver must
				// call startForeground itself soon after starting.
				ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
			}
		}
	}

	final void loadCache(String filename) {
		if ((filename == null) || (filename.length() <= 0)) {
		}
		else {
			// A load of the name already loading is ignored, so repeated LOAD_CACHE commands start
			// only one loader.
			if (filename.equals(loadingFilename)) {
			}
			else {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FILENAME", filename);
				loadingFilename = filename;

				startService(loadIntent);

				// Don't try to load later if started loading from saver callback
				if (filename.equals(queuedFilename)) {
					queuedFilename = "";
				}
			}
		}
	}

	/**
	 * Makes filename's map the current cache. An unregistered name gets a fresh empty map, which
	 * is registered and filled by a background load that reports back through LOADED. isLocked
	 * decides whether the previous map's items are merged into an already registered one.
	 */
	final void selectCache(String filename, boolean isLocked) {
		AudioCacheMap cacheMap = getCacheMap(filename);

		// Initialise the "current" cache
		if (cacheMap == null) {
			cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteListener);
			cache.statusListener = statusBroadcaster;
			registerCacheMap(filename, cache);

			loadCache(filename);
		}
		else {
			cacheMap.deleteListener = deleteListener;
			cacheMap.statusListener = statusBroadcaster;

			// Merge current cache with new cache
			if (isLocked && (cache != null) && (cacheMap != cache)) {
				cacheMap.merge(cache);
			}

			cache = cacheMap;
		}

		// Set in both branches, after the map switch, so downloads started from now on carry the
		// new name.
		currentFilename = filename;
	}

	/**
	 * Every AudioCache event goes through LocalBroadcastManager, so only receivers in this process
	 * see it. This one carries the file name in FILENAME.
	 */
	final void broadcastLoaded(String path) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FILENAME", path);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	final void broadcastCancelled(String path) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FILENAME", path);
		broadcastManager.sendBroadcast(cancelledIntent);
	}

	final void broadcastDownloading(String from, String to) {
		Intent downloadingIntent = new Intent();

		downloadingIntent.setAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCache.broadcast.DOWNLOADING");
		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadingIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FROM_URI", from);
		downloadingIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.TO_PATH", to);

		broadcastManager.sendBroadcast(downloadingIntent);
	}

	final void broadcastDownloaded(String from, String to) {
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		downloadedIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FROM_URI", from);
		downloadedIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.TO_PATH", to);

		broadcastManager.sendBroadcast(downloadedIntent);
	}

	/**
	 * Sent for a successful delete, from deleteItem's callback or from deleteListener, with the
	 * URI and the removed path.
	 */
	final void broadcastDeleted(String from, String to) {
		Intent doneIntent = new Intent();
		doneIntent.setAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCache.broadcast.DELETED");
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

		doneIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FROM_URI", from);
		doneIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.TO_PATH", to);

		broadcastManager.sendBroadcast(doneIntent);
	}

	/**
	 * Tells the caller that download found an existing file and started nothing. FROM_URI and
	 * TO_PATH match a finished download.
	 */
	private void broadcastAlreadyInCache(String from, String to) {
		Intent doneIntent = new Intent();
		doneIntent.setAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

		doneIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FROM_URI", from);
		doneIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.TO_PATH", to);

		broadcastManager.sendBroadcast(doneIntent);
	}

	final void broadcastSaved(String filename) {
		Intent doneIntent = new Intent();
		doneIntent.setAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCache.broadcast.SAVED");
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

		doneIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(doneIntent);
	}

	/**
	 * FILE is an empty string, marking an error that is not tied to a particular item.
	 */
	final void broadcastError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FILE", "");

		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Same action as broadcastError, but with the message and the failing item set.
	 */
	final void broadcastErrorMessage(String from, String message) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.ERROR_MESSAGE", message);
		errorIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FILE", from);

		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * False for a null key or when no downloads are pending.
	 */
	final boolean isPendingDownload(String key) {
		boolean isPending = false;

		if ((pendingDownloads != null) && (key != null)) {
			isPending = pendingDownloads.contains(key);
		}

		return isPending;
	}

	private NotificationCompat.Builder getDownloadNotification() {
		// A single builder is created lazily and reused. Callers change its text and progress, so
		// each caller sets its own text instead of inheriting the last file name shown.
		if (downloadNotification == null) {
			downloadNotification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
										   .setContentTitle(getString(R.string.status_downloading))
										   .setCategory(Notification.CATEGORY_SERVICE)
										   .setSmallIcon(android.R.drawable.stat_sys_download)
										   .setTicker("")
										   .setOnlyAlertOnce(true)
										   .setOngoing(true)
										   .setShowWhen(false);
		}

		return downloadNotification;
	}


	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			// The set is created on first use because the receivers drop it to null once it
			// empties.
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);

	}


	// Listeners for changes
	private AudioCacheApi.StatusListener statusListener;

	/**
	 * Receives AudioCacheMap's delete results. Success sends DELETED with the key and file;
	 * failure sends an ERROR whose message names the file.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String key, String filename, boolean result) {
			if (result) {
				broadcastDeleted(key, filename);
			}
			else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
			}
		}
	};

	// Broadcasts the changed status of an item
	private AudioCacheApi.StatusListener statusBroadcaster = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheStatus newStatus) {

			// Stamping lastStatusTime here is what makes hasChangedSinceSave true, so every status
			// change causes the next saveIfChanged to write.
			lastStatusTime = System.currentTimeMillis();

			final Intent localStatusIntent = new Intent();
			localStatusIntent.setAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCache.broadcast.STATUS_CHANGE");
			localStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status travels as the enum constant's name(), so receivers must turn it back
			// with valueOf on the same enum.
			localStatusIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.STATUS", newStatus.name());
			localStatusIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FILE", key);

			broadcastManager.sendBroadcast(localStatusIntent);

			if (statusListener != null) {
				statusListener.onStatusChanged(key, newStatus);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this service is returned on each bind.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Field initializers run in textual order, so deleteListener, declared above, is already set
	 * when this map is built. Moving this line above it would pass null.
	 */
	AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

	@Override
	public void onCreate() {
		super.onCreate();

		// Get local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkChecker.init(this);
		AudioCacheMap.init(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channel for download progress
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
																		 getString(R.string.audio_manager_notification_channel),
																		 NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// Initialise objects used by the class (all subsequent starts use current instances)
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		cache.statusListener = statusBroadcaster;

		// Each receiver is registered under a null check and nulled again in onDestroy, so
		// registration and unregistration stay paired.
		if (downloaderReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("com.jalreza.surah.alwaqiah.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			{
				downloaderReceiver = new FileDownloaderReceiver();
				if (downloaderReceiver != null) {
					broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
				}
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			{
				saverReceiver = new AudioCacheSaverReceiver();
				if (saverReceiver != null) {
					broadcastManager.registerReceiver(saverReceiver, saverFilter);
					// Starts with no save in progress, so the first startSaver call for any name
					// goes ahead.
					savingFilename = "";
				}
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			{
				loaderReceiver = new AudioCacheLoaderReceiver();
				if (loaderReceiver != null) {
					broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
					// Starts with no load in progress, so the first loadCache call for any name
					// goes ahead.
					loadingFilename = "";
				}
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			{
				updaterReceiver = new AudioCacheUpdaterReceiver();
				if (updaterReceiver != null) {
					broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Free the objects and listeners used by the class
		if (downloaderReceiver != null) {
			// Receivers are removed first so no broadcast arrives while the service state is being
			// torn down.
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save the cache if done something with it
		saveIfChanged();

		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		// From here on the AudioCacheApi methods return empty defaults instead of using a map.
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	private boolean hasChangedSinceSave() {
		// Example: lastSaveTime 1000 and a status change at 1500 give true. After a save at 2000
		// it is false until the next change.
		return lastStatusTime > lastSaveTime;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action. START only brings the service up; SET_ITEM is accepted and
		// ignored. The START_NOT_STICKY return means the system does not recreate the service
		// after killing it.
		String action = intent.getAction();

		if (action.equals("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCache.action.START")) {
			// Nothing to do
		}
		else if (action.equals("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FILENAME");

			// An empty or missing name falls back to currentFilename. If that is empty too,
			// startSaver receives the empty name and skips the save.
			if ((filename == null) || (filename.length() == 0)) {
				if ((currentFilename != null) && (currentFilename.length() > 0)) {
					filename = currentFilename;
				}
			}

			boolean onlyIfChanged = intent.getBooleanExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.ONLY_IF_CHANGED", false);

			// With ONLY_IF_CHANGED unset, the save runs even when nothing changed since the last
			// save.
			if (!onlyIfChanged || hasChangedSinceSave()) {
				saveCache(filename);
			}
		}

		else if (action.equals("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FILENAME");

			if ((filename == null) || (filename.length() == 0)) {
				if ((currentFilename != null) && (currentFilename.length() > 0)) {
					filename = currentFilename;
				}
			}

			loadCache(filename);
		}
		else if (action.equals("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCache.action.SET_ITEM")) {
			// Not supported for this cache
		}
		else if (action.equals("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FROM_URI");

			boolean overwrite = intent.getBooleanExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.AUTOPLAY_INTENT");

			download(key, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FROM_URI");

			deleteItem(key);
		}

		return START_NOT_STICKY;
	}


	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Return true to have onRebind called when a service was previously unbound;
		// it's not needed so this method is not implemented.
		return true;
	}

	//**********
	// AudioCacheApi implementation

	// Set status on downloaded item
	public final void setItemStatus(String key, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	/**
	 * Pinning is stored as the map's downloaded flag.
	 */
	public final void setItemPinned(String key, boolean isPinned) {
		if (cache != null) {
			cache.setDownloaded(key, isPinned);
		}
	}

	public final void setItemProgress(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	public final void setItemProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.setProgressStatus(key, progress, status);
		}
	}

	// Initiate download of one item
	public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Returns true if the URI is already pending, if an existing file was found, or if a
		// download was started. It returns false for a null or empty URI, a null cache, or no
		// network; no broadcast is sent in those cases.
		boolean started = false;

		// Already queued or downloading
		if (isPendingDownload(from)) {
			started = true;
		}
		else {
			if ((cache != null) && (from != null) && (from.length() > 0)) {
				boolean doDownload = true;
				// Overwrite existing?
				if (overwrite == false) {
					// Without overwrite, a file the map lists as cached is reused only if it still
					// exists on disk. A listed file missing from disk is downloaded again.
					doDownload = !cache.hasCachedFile(from);

					if (!doDownload) {
						String to = cache.getPath(from);
						File testFile = new File(to);
						if (testFile.exists()) {
							started = true;
							cache.setStatus(from, CacheItem.CacheStatus.READY);
							broadcastAlreadyInCache(from, to);
						}
						else {
							doDownload = true;
						}
					}
				}

				// The network check guards only new downloads; the already-cached path above works
				// offline.
				if (doDownload && NetworkChecker.isAvailable()) {
					started = true;

					String to = "";

					// Status set to queued
					cache.setStatus(from, CacheItem.CacheStatus.QUEUED);

					// The directory is created before the target path is built. mkdirs returns
					// false for an existing directory, and that result is not used.
					to = cache.getDirectory();

					// Create audio cache directory if there is not one (required for writing to file)
					new File(to).mkdirs();

					// The path is stored in the map before the intent is built, so TO_PATH is read
					// back from the map.
					to = cache.createPath(from);

					cache.setPath(from, to);

					// Start download proper
					Intent intent = new Intent(this, FileDownloader.class);

					intent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FROM_URI", from);
					intent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.TO_PATH", cache.getPath(from));
					intent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.AUTOPLAY", autoplay);
					// Lets the receiver decide sameFile, and lets a download that finishes after a
					// cache switch be sent to AudioCacheUpdater.
					intent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);
					intent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						intent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					// The downloader always gets OVERWRITE false. The overwrite argument only
					// decides whether the cached-file check above is skipped.
					intent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.OVERWRITE", false);

					// MIME types that are not accepted as audio
					ArrayList<String> blackList = new ArrayList<String>();
					// The downloader is given text/html as a MIME type it must not accept as
					// audio.
					blackList.add("text/html");
					intent.putStringArrayListExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.UNACCEPTABLE_MIME_TYPES", blackList);

					// The content text is reset to empty because the builder is shared. The count
					// goes up here, so each started download must end in exactly one completion,
					// cancel or error event to bring it back down.
					startDownloadForeground(getDownloadNotification().setContentText("").build());
					startService(intent);

					// Add to set of pending downloads
					addPendingDownload(from);
				}
			}
		}

		return started;
	}

	// Initiate download of one item
	public final boolean downloadItem(String from) {
		return download(from, false, false, null);
	}

	// Delete file (and downloaded = false);
	public final boolean deleteItem(final String key) {
		// Returns true whenever the map lists a cached file, even if the stored path is empty and
		// nothing is deleted.
		boolean deleting = false;

		// Only start the asynchronous delete if the file exists
		if ((cache != null) && (key != null) && (key.length() > 0)) {
			if (cache.hasCachedFile(key)) {
				deleting = true;
				final String path = cache.getPath(key);
				if ((path != null) && (path.length() > 0)) {
					boolean exists = new File(path).exists();
					// An existing file is removed on a background task, and the map and broadcasts
					// are updated in its callback. A file already gone is unmarked at once,
					// without a DELETED broadcast.
					if (exists) {
						FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public void onComplete(boolean result) {
								if (result) {
									cache.setDownloaded(key, false);
									cache.setStatus(key, CacheItem.CacheStatus.READY);
									broadcastDeleted(key, path);
								}
								else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						});

						deleter.execute(path);
					}
					else {
						cache.setDownloaded(key, false);
						cache.setStatus(key, CacheItem.CacheStatus.READY);
					}
				}
			}
		}

		return deleting;
	}


	// Return an item from the cache
	public final CacheItem getItem(String key) {
		CacheItem item;

		if (cache != null) {
			item = cache.getItem(key);
		}
		else {
			// With no cache, callers get CacheItem.empty() rather than null.
			item = CacheItem.empty();
		}

		return item;
	}

	public final String getItemName(String key) {
		// Empty when there is no cache.
		String name = "";

		if (cache != null) {
			name = cache.getName(key);
		}

		return name;
	}

	public final boolean containsItem(String key) {
		boolean found = false;

		if (cache != null) {
			found = cache.contains(key);
		}

		return found;
	}

	public final boolean hasCachedFile(String key) {
		boolean found = false;

		if (cache != null) {
			found = cache.hasCachedFile(key);
		}

		return found;
	}

	public final String getItemPath(String key) {
		// Empty when there is no cache, so callers must check before building a File from it.
		String path = "";

		if (cache != null) {
			path = cache.getPath(key);
		}

		return path;
	}

	public final String getCacheDirectory() {
		// Empty when there is no cache.
		String directory = "";

		if (cache != null) {
			directory = cache.getDirectory();
		}

		return directory;
	}

}
