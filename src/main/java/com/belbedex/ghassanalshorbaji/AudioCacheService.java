/*
 * Keeps the in-memory audio download cache, keyed by uri, and drives a set of helper services
 * around it. It starts FileDownloader for downloads, AudioCacheLoader and AudioCacheSaver to read
 * and write cache index files, and AudioCacheUpdater to mark items downloaded in a cache file that
 * is no longer current. Their results come back as local broadcasts to four inner receivers
 * registered in onCreate. The receivers update the current AudioCacheMap and rebroadcast status to
 * the rest of the app. A static registry maps file names to maps, and currentFileName picks the
 * live one. Unsaved changes are tracked by comparing lastChangeTime with lastSaveTime, and a
 * foreground notification is held while activeDownloads is above zero.
 */
package com.belbedex.ghassanalshorbaji;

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
 * Loads and saves cache index files asynchronously and manages the list of downloads in the audio cache
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Passed as the size to every AudioCacheMap this service builds, and returned by
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * The BCAST_ actions are what this service sends on the local broadcast manager to report
     * results; the EXTRA_ constants name the intent extras those broadcasts and the helper-service
     * intents carry.
     */
    private static final String BCAST_SAVED = "com.belbedex.ghassanalshorbaji.AudioCache.broadcast.SAVED";
    private static final String BCAST_LOADED = "com.belbedex.ghassanalshorbaji.AudioCache.broadcast.LOADED";
    private static final String BCAST_CANCELLED = "com.belbedex.ghassanalshorbaji.AudioCache.broadcast.CANCELLED";
    private static final String BCAST_DOWNLOADING = "com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DOWNLOADING";
    private static final String BCAST_DOWNLOADED = "com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DOWNLOADED";
    private static final String BCAST_DELETED = "com.belbedex.ghassanalshorbaji.AudioCache.broadcast.DELETED";
    private static final String BCAST_ERROR = "com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ERROR";
    private static final String BCAST_STATUS_CHANGE = "com.belbedex.ghassanalshorbaji.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BCAST_ALREADY_IN_CACHE = "com.belbedex.ghassanalshorbaji.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String EXTRA_FILENAME = "com.belbedex.ghassanalshorbaji.extra.FILENAME";
    private static final String EXTRA_FILE = "com.belbedex.ghassanalshorbaji.extra.FILE";
    private static final String EXTRA_STATUS = "com.belbedex.ghassanalshorbaji.extra.STATUS";
    private static final String EXTRA_FROM_URI = "com.belbedex.ghassanalshorbaji.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.belbedex.ghassanalshorbaji.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.belbedex.ghassanalshorbaji.extra.ERROR_MESSAGE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.belbedex.ghassanalshorbaji.extra.AUDIO_CACHE_FILENAME";
    /**
     * Actions handled by onStartCommand; START and SET_STATUS only keep the service started and
     * trigger no work.
     */
    private static final String ACTION_START = "com.belbedex.ghassanalshorbaji.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.belbedex.ghassanalshorbaji.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.belbedex.ghassanalshorbaji.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_STATUS = "com.belbedex.ghassanalshorbaji.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.belbedex.ghassanalshorbaji.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.belbedex.ghassanalshorbaji.AudioCache.action.DELETE";
    /**
     * Static registry shared by every instance and created lazily in putCacheMap. saveCacheMap
     * registers a map here before handing the saver only its file name. Because it is a
     * ConcurrentHashMap, null keys and values are not allowed, so putCacheMap removes an entry
     * instead of storing null.
     */
    static private Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the load in flight. loadCache ignores a second request for the same name, and the
     * loader receiver only acts on cancel or error results that match it.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight, used the same way: saveCacheMap skips a repeat, and the saver
     * receiver ignores results whose name does not match.
     */
    private String savingFileName;
    /**
     * Name under which cacheMap is registered; it stays empty until the first selectCache. Each
     * download is tagged with it so that results can be matched to the cache they were started in.
     */
    private String currentFileName = "";
    /**
     * A file to load once the pending save resolves. The saver receiver loads it after SAVED,
     * CANCELLED or ERROR, and loadCache clears it when it loads that name itself.
     */
    private String queuedFileName = "";
    /**
     * Stamped on every status change and after a load or merge; isChanged compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Recorded when a save is started; markSaved turns it into lastSaveTime once the saver
     * confirms.
     */
    private long saveStartTime;
    /**
     * Each receiver field is non-null only while registered; onCreate registers only the ones that
     * are null, and onDestroy unregisters and clears them.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Uris whose download results this service still expects. It is null rather than empty when
     * nothing is pending, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground starts not yet balanced; download increments it through
     * startForegroundNotification, and finishDownload decrements it.
     */
    private int activeDownloads;
    /**
     * Optional outside listener; statusCallback forwards each change to it when non-null.
     */
    private CacheController.StatusListener statusListener;
    /**
     * Given to every map this service owns, it turns the map's delete results into a DELETED
     * broadcast or an ERROR broadcast that carries the unable_to_delete_file message with the
     * path.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Starts as an unnamed map. onCreate attaches statusCallback, and the first selectCache merges
     * its entries into the selected cache.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
    /**
     * Attached to the current map. Each status change stamps lastChangeTime, so the change counts
     * as unsaved. It then broadcasts STATUS_CHANGE with the status name and uri, and forwards the
     * change to statusListener.
     */
    private CacheController.StatusListener statusCallback = new CacheController.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            // update modification time
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, uri);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(uri, status);
            }
        }
    };

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Counts before calling startForeground so that each download request is matched by one
     * finishDownload. Repeated calls reuse the same notification id, so only one notification is
     * shown.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance, this saves directly if anything changed. Otherwise it starts the
     * service with SAVE_CACHE and ONLY_IF_CHANGED, and onStartCommand then falls back to
     * currentFileName because no file name extra is given.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
            return;
        }
        Intent intent = new Intent(ACTION_SAVE_CACHE, null,
                context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.belbedex.ghassanalshorbaji.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
    }

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    // Asks the updater to mark an item as downloaded in another cache file
    private void sendSetDownloaded(String cacheFileName, String key, String path, Intent source) {
        // All three values must be non-empty, otherwise nothing is sent.
        if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null
                && !path.isEmpty()) {
            Intent intent = new Intent("com.belbedex.ghassanalshorbaji.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            // The source extras are copied first so that AUTOPLAY and AUTOPLAY_INTENT from the
            // downloader reach the updater, which echoes them back. The puts after this override
            // any same-named keys from the source.
            if (source != null) {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
            intent.putExtra("com.belbedex.ghassanalshorbaji.extra.KEY", key);
            intent.putExtra("com.belbedex.ghassanalshorbaji.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Null or empty names are ignored; a null map removes the entry for that name.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                    return;
                }
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Writes notfound_<name> into the private "AudioCacheService" preferences, which mergeCache
     * reads to skip files it already knows are gone. apply writes asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private void saveCacheMap(String fileName, AudioCacheMap map) {
        // Only one save per name runs at a time. Starting a save for a different name replaces
        // savingFileName, so the saver receiver then ignores the earlier save's results because
        // they no longer match.
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered before the saver starts, because only the file name travels in
            // the intent.
            putCacheMap(fileName, map);
            intent.putExtra(EXTRA_FILENAME, fileName);
            this.savingFileName = fileName;
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes fileName the current cache. If no map is registered for it yet, a fresh map becomes
     * current at once, holding the current map's entries when merge is set, and the file is loaded
     * in the background. The LOADED broadcast calls back in here, and by then the registry may
     * hold the loaded map. With merge true, entries added to the placeholder while loading are
     * folded into the loaded map, so they are not lost.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            AudioCacheMap current = cacheMap;
            // A fresh placeholder becomes current at once, so status calls during the load have a
            // map to write to.
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            if (merge) {
                cacheMap.merge(current);
            }
            cacheMap.statusListener = statusCallback;
            // Registered before loading, so the registry already holds a map under this name when
            // the LOADED broadcast re-enters switchCache.
            putCacheMap(fileName, cacheMap);
            loadCache(fileName);
        } else {
            // A map taken from the registry may have been built elsewhere, so this service's
            // callbacks are attached again before it becomes current.
            map.deleteCallback = deleteCallback;
            map.statusListener = statusCallback;
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        this.currentFileName = fileName;
    }

    // Merges a loaded cache file into the current cache, then deletes the file
    private boolean mergeAndDelete(String fileName) {
        // Merging the current file into itself is refused, and so is an empty name.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap map = getCacheMap(fileName);
            // Only a map that the loader has registered can be merged; otherwise false is returned
            // and the receiver sends no LOADED broadcast.
            if (map != null) {
                if (map != null) {
                    map.deleteCallback = deleteCallback;
                    map.statusListener = statusCallback;
                    // The current entries are merged into the loaded map, which then becomes
                    // current under currentFileName, so its contents are saved under the current
                    // name from now on.
                    if (map != cacheMap && cacheMap != null) {
                        map.merge(cacheMap);
                    }
                    cacheMap = map;
                    putCacheMap(currentFileName, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs asynchronously and its result is ignored.
                File fileStreamPath = getFileStreamPath(fileName);
                String absolutePath = fileStreamPath.getAbsolutePath();
                if (fileStreamPath.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onComplete(boolean success) {
                        }
                    }).execute(absolutePath);
                }
                // Marking the file as not found keeps mergeCache from requesting it again, and
                // dropping it from the registry releases the merged map's old name.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    public static AudioCacheMap getCacheMap(String fileName) {
        return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
    }

    /**
     * Saves under currentFileName; while that is empty, saveCacheMap ignores the call.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            saveCacheMap(currentFileName, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A save covers the changes made before it started. Changes in the millisecond it started may
     * have missed it, so they still count as unsaved.
     */
    private void markSaved() {
        lastSaveTime = saveStartTime - 1;
    }

    /**
     * True while the latest status change happened after the start of the latest confirmed save.
     * lastSaveTime only moves when the saver reports SAVED.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so each PROGRESS update changes the same builder. It uses the
        // "audio_cache" channel that onCreate creates on Android O and later.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Empties the set back to null, which keeps isPending and the next addPending consistent.
     */
    private void removePending(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Clamps at zero so extra completions cannot push the count negative. When no downloads
     * remain, unsaved changes are saved and the notification is removed.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last '/', or after the last '\\' when there is no '/'.
     * For example "audio/a/001.mp3" gives "001.mp3". A path without separators is returned
     * unchanged, and null gives "".
     */
    static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0) {
            lastIndexOf++;
            path = path.substring(lastIndexOf);
        }
        return path;
    }

    /**
     * Always saves the current map, under whatever name is given; selectCache uses this to store
     * the outgoing cache before switching.
     */
    private void saveCacheFile(String fileName) {
        saveCacheMap(fileName, cacheMap);
    }

    /**
     * An ArraySet keeps each uri once, so a DOWNLOADING broadcast for a uri that is already
     * pending changes nothing.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    @Override
    public final int getProgress(String uri) {
        // -1 is returned once onDestroy has cleared the map.
        if (cacheMap != null) {
            return cacheMap.getProgress(uri);
        }
        return -1;
    }

    /**
     * The setters do nothing once the map is cleared.
     */
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setProgress(String uri, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress, status);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Never overwrites, and sends no autoplay PendingIntent.
     */
    public final boolean download(String uri, boolean autoplay) {
        return download(uri, false, autoplay, null);
    }

    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending uri returns true without a new request, so activeDownloads is not raised twice
        // for one download.
        if (isPending(uri)) {
            return true;
        }
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Without overwrite, an entry marked downloaded whose file still exists is reported
            // READY with ALREADY_IN_CACHE. If the file has gone, the code falls through and
            // downloads it again.
            if (!overwrite && cacheMap.isDownloaded(uri)) {
                String path = cacheMap.getPath(uri);
                if (new File(path).exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            // Without external storage, false is returned and the status is left untouched.
            if (StorageUtils.isExternalStorageAvailable()) {
                cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                // Creates the cache directory before the path is built, then stores the path so
                // later lookups and the downloader use the same location.
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.createPath(uri);
                cacheMap.setPath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
                intent.putExtra("com.belbedex.ghassanalshorbaji.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY", autoplay);
                // The tag lets FileDownloaderReceiver tell whether a result belongs to the current
                // cache after the user has switched files.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra("com.belbedex.ghassanalshorbaji.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false here, whatever the overwrite argument
                // was.
                intent.putExtra("com.belbedex.ghassanalshorbaji.extra.OVERWRITE", false);
                // Asks the downloader to reject text/html responses.
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.belbedex.ghassanalshorbaji.extra.UNACCEPTABLE_MIME_TYPES",
                        list);
                // Raises activeDownloads and shows the notification before the downloader starts,
                // so its first broadcast finds the count already raised.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String uri) {
        if (cacheMap != null) {
            return cacheMap.getStatus(uri);
        }
        // NONE is returned once the map is cleared.
        return CacheItem.CacheStatus.NONE;
    }

    public final String getCacheDirPath() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setCompleted(String uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error carries an empty file name and no message.
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void loadCache(String fileName) {
        // A repeat request for a name that is already loading is dropped.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            this.loadingFileName = fileName;
            startService(intent);
            // Clears queuedFileName when it names this file, so the saver receiver will not load
            // it a second time.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * fileName must be non-null, because its length is read first. Files marked not found and the
     * current file are skipped. The loader's LOADED result, flagged MERGE_AND_DELETE, is handled
     * by mergeAndDelete.
     */
    public final void mergeCache(String fileName) {
        if (fileName.length() > 0) {
            int length = fileName.length();
            boolean notFound = false;
            if (length > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra("com.belbedex.ghassanalshorbaji.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * fileName must be non-null. The same name does nothing. On the first selection there is no
     * current name, so the switch merges the unnamed map's entries into the chosen cache.
     * Otherwise the outgoing map is registered and saved under its own name, and the switch does
     * not merge.
     */
    public final void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                putCacheMap(currentFileName, cacheMap);
                saveCacheFile(currentFileName);
            }
            // When the map is already cleared, the switch happens without saving anything.
            switchCache(fileName, false);
        }
    }

    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
     * sets the status and ends the foreground count.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(uri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.belbedex.ghassanalshorbaji.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra("com.belbedex.ghassanalshorbaji.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the entry qualifies, before the file is actually deleted. The outcome
     * arrives later as DELETED or ERROR, and an empty stored path changes nothing.
     */
    public final boolean deleteCache(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && StorageUtils.isExternalStorageAvailable()
                && cacheMap.isDownloaded(uri)) {
            String path = cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // Deletion runs asynchronously; on success the entry is marked not downloaded
                    // and READY before DELETED is broadcast.
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                AudioCacheService.this.cacheMap.setDownloaded(uri, false);
                                AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                                AudioCacheService.this.broadcastDeleted(uri, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(uri,
                                    AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // If the file is already missing, the entry is reset to READY without a
                    // broadcast.
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        // CacheItem.empty is returned once the map is cleared.
        return CacheItem.empty();
    }

    public final boolean isInCache(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(uri);
        }
        return false;
    }

    /**
     * The path of a downloaded file in the cache directory, from its name.
     */
    public final String getCachePath(String fileName) {
        // For example, with a directory of /x/cache and the name 001.mp3, the result is
        // /x/cache/001.mp3. With no map, the directory is "", which leaves the name as a relative
        // path.
        return new File(getCacheDirPath(), fileName).getPath();
    }

    public final String getPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    public final String getContentType(String uri) {
        if (cacheMap != null) {
            return cacheMap.getContentType(uri);
        }
        return "";
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one has low importance, is
        // hidden on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing map, or the shared EMPTY instance, is replaced by a private map before
        // statusCallback is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        }
        cacheMap.statusListener = statusCallback;
        if (downloaderReceiver == null) {
            // Listens for the downloader's DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR
            // results.
            IntentFilter filter = new IntentFilter("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belbedex.ghassanalshorbaji.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belbedex.ghassanalshorbaji.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belbedex.ghassanalshorbaji.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with no save in flight lets the first saveCacheMap call proceed.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belbedex.ghassanalshorbaji.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belbedex.ghassanalshorbaji.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.belbedex.ghassanalshorbaji.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belbedex.ghassanalshorbaji.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, starting with no load in flight lets the first loadCache call proceed.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // The updater's results end downloads that finished in a cache file other than the
            // current one.
            IntentFilter filter = new IntentFilter("com.belbedex.ghassanalshorbaji.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.belbedex.ghassanalshorbaji.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.belbedex.ghassanalshorbaji.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so late results cannot change state while the
        // service shuts down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This final save is started after the saver receiver is gone, so its result is never seen
        // here.
        saveIfChanged();
        // The map can stay in the static registry, so the callbacks into this service are detached
        // from it.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is assumed non-null; returning START_NOT_STICKY means the system does not
        // restart the service with a null intent. ACTION_START and ACTION_SET_STATUS only keep the
        // service started.
        String action = intent.getAction();
        // Actions are compared on a non-null action string; an intent without an action would
        // throw here.
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing or empty file name falls back to the current cache.
                if ((fileName == null || fileName.length() == 0) && currentFileName != null
                        && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                // With ONLY_IF_CHANGED, the save runs only if there are unsaved changes.
                if (!intent.getBooleanExtra("com.belbedex.ghassanalshorbaji.extra.ONLY_IF_CHANGED", false)
                        || isChanged()) {
                    saveCacheFile(fileName);
                }
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name with no current cache passes the empty name through, which
                // loadCache ignores.
                loadCache((fileName == null || fileName.length() == 0) && currentFileName != null
                        && currentFileName.length() > 0 ? currentFileName : fileName);
            } else if (!action.equals(ACTION_SET_STATUS)) {
                if (action.equals(ACTION_DOWNLOAD)) {
                    // Fields absent from the intent default to no overwrite, no autoplay and no
                    // PendingIntent.
                    download(intent.getStringExtra(EXTRA_FROM_URI),
                            intent.getBooleanExtra("com.belbedex.ghassanalshorbaji.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY_INTENT"));
                } else if (action.equals(ACTION_DELETE)) {
                    deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    /**
     * Used for both loader and saver cancellations, identified by file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the updater's results for downloads whose cache file was not current when they
     * finished.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belbedex.ghassanalshorbaji.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.PATH");
                    // Autoplay is fired from here, because for these downloads the downloader
                    // receiver does not send the PendingIntent; a cancelled PendingIntent is
                    // ignored.
                    if (intent.getBooleanExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // Only a download still counted as pending ends the foreground count;
                    // otherwise DOWNLOADED is just broadcast.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePending(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.finishDownload();
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
                return;
            }
            // CANCELLED and ERROR only release a pending download and send nothing.
            if ("com.belbedex.ghassanalshorbaji.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePending(key);
                    AudioCacheService.this.finishDownload();
                }
                return;
            }
            if ("com.belbedex.ghassanalshorbaji.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.belbedex.ghassanalshorbaji.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePending(key);
                    AudioCacheService.this.finishDownload();
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // True when the result was tagged with the cache that is current now.
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
            if ("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // Results also apply when the uri exists in the current map, even if they were
                // tagged with another file.
                if (uri != null && uri.length() > 0
                        && (isCurrent || AudioCacheService.this.cacheMap.contains(uri))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    // Adding the uri here means its later end result will still be counted against
                    // activeDownloads.
                    AudioCacheService.this.addPending(uri);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BCAST_DOWNLOADING);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, uri);
                    broadcast.putExtra(EXTRA_TO_PATH, path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        AudioCacheService.this.cacheMap.setDownloaded(uri, true);
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.belbedex.ghassanalshorbaji.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Tagged results always count as pending. For example, a download started
                        // under "a" finishing after a switch to "b" counts only if "b" holds the
                        // uri or it is still pending.
                        boolean wasPending = isCurrent || AudioCacheService.this.isPending(uri);
                        AudioCacheService.this.removePending(uri);
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        if (wasPending) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    // Results tagged with another file go to the updater, with the original
                    // extras, to mark that file too. For example, with tag "a" and current "b",
                    // the updater writes "a", and its SAVED result broadcasts DOWNLOADED again.
                    if (!isCurrent) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        AudioCacheService.this.sendSetDownloaded(cacheFileName, uri, path, intent);
                    }
                }
                return;
            }
            if ("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0
                        && (isCurrent || AudioCacheService.this.cacheMap.contains(uri))) {
                    // Missing byte counts default to 0, and both are narrowed to int for the
                    // progress bar.
                    long progressBytes = intent.getLongExtra("com.belbedex.ghassanalshorbaji.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.belbedex.ghassanalshorbaji.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    String name = path != null ? AudioCacheService.getFileName(path) : "";
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Uses the foreground id, so this replaces the notification that
                    // startForegroundNotification showed.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0
                        && (isCurrent || AudioCacheService.this.cacheMap.contains(uri))) {
                    // Sets CANCELLED only on items in the current map or on results tagged with
                    // it.
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                }
                // Outside the check above, so a download still ends after a switch to a cache
                // without the uri.
                if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.isPending(uri))) {
                    AudioCacheService.this.removePending(uri);
                    AudioCacheService.this.finishDownload();
                }
                return;
            }
            if ("com.belbedex.ghassanalshorbaji.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0
                        && (isCurrent || AudioCacheService.this.cacheMap.contains(uri))) {
                    // The downloader's message is forwarded when present; otherwise a generic
                    // error without file is sent.
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BCAST_ERROR);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
                        AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
                // Outside the check above, so a download still ends after a switch to a cache
                // without the uri.
                if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.isPending(uri))) {
                    AudioCacheService.this.removePending(uri);
                    AudioCacheService.this.finishDownload();
                }
            }
        }
    }

    /**
     * Handles loader results, for both normal loads and merge-and-delete loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belbedex.ghassanalshorbaji.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // For a merge load, a failed mergeAndDelete (map not registered, or the
                    // current file) returns silently.
                    if (intent.getBooleanExtra("com.belbedex.ghassanalshorbaji.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeAndDelete(fileName)) {
                            AudioCacheService.this.markChanged();
                            AudioCacheService.this.broadcastLoaded(fileName);
                            return;
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // Re-entering switchCache takes the loaded map from the registry and
                        // merges in the placeholder's entries.
                        AudioCacheService.this.switchCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.queuedFileName)) {
                            AudioCacheService.this.queuedFileName = "";
                        }
                        // Marked as changed so the merged result is saved later.
                        AudioCacheService.this.markChanged();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.belbedex.ghassanalshorbaji.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in flight is reported and cleared.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            if ("com.belbedex.ghassanalshorbaji.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A merge file that does not exist is recorded, so mergeCache will not ask for it
                // again.
                if (intent.getBooleanExtra("com.belbedex.ghassanalshorbaji.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            if ("com.belbedex.ghassanalshorbaji.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Merge loads fail silently; only a failed normal load that is still in flight is
                // reported.
                if (!intent.getBooleanExtra("com.belbedex.ghassanalshorbaji.extra.MERGE_AND_DELETE", false)
                        && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver results; only the save currently in flight is acted on.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belbedex.ghassanalshorbaji.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Confirms that changes up to the save's start are saved, and so ends
                    // isChanged until the next change.
                    AudioCacheService.this.markSaved();
                    Intent broadcast = new Intent();
                    broadcast.setAction(BCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                    AudioCacheService.this.savingFileName = "";
                    // Once the save has resolved, a queued load runs.
                    if (AudioCacheService.this.queuedFileName != null
                            && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.belbedex.ghassanalshorbaji.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // A cancelled save leaves lastSaveTime alone, so the changes still count as
                    // unsaved.
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null
                            && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
                return;
            }
            if ("com.belbedex.ghassanalshorbaji.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // A failed save also leaves the changes unsaved, clears the in-flight name and
                    // runs any queued load.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null
                            && AudioCacheService.this.queuedFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
        }
    }
}
