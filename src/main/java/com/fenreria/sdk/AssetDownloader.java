/*
 * Downloads remote assets into an on-disk cache and reports each result to every callback
 * registered for that URL. download records callbacks per URL in callbacksByUrl and starts
 * downloadAsset only for the first request; later requests for the same URL just join the list.
 * downloadAsset serves cache hits at once. Otherwise it fetches on the IO scheduler, streams the
 * body to a .tmp file, hands that file to the cache and reports on the main thread. Both notify
 * methods remove the URL's entry, which ends the in-flight state that isDownloading reports.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.webkit.URLUtil;

import com.fenreria.sdk.core.Logger;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AssetDownloader {
    private static final String TAG = "AssetDownloader";
    private static AssetDownloader instance;
    /**
     * Keys are URLs with a download in flight. The value is null when the download was started
     * without a callback, so the presence of the key, not the list, marks a pending download.
     */
    private final Map<String, List<DownloadCallback>> callbacksByUrl = new HashMap<>();

    private AssetDownloader() {
    }

    /**
     * Builds a Single source that copies the stream to filePath in 8 KiB chunks, truncating any
     * existing file. Nothing is emitted once the subscriber has disposed, and an error raised
     * after disposal is only printed. The input stream is closed on every path.
     */
    public static SingleOnSubscribe<File> writeStreamToFile(final InputStream inputStream, final String filePath) {
        return new SingleOnSubscribe<File>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<File> emitter) {
                File file = new File(filePath);
                OutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(file);
                    byte[] buffer = new byte[1024*8];
                    int length;
                    // Disposal is checked before each read, so a cancelled download stops before
                    // the next chunk rather than draining the whole stream.
                    while (!emitter.isDisposed() && (length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                    outputStream.flush();
                    if (!emitter.isDisposed()) {
                        emitter.onSuccess(file);
                    }
                } catch (Exception e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    } else {
                        e.printStackTrace();
                    }
                } finally {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        };
    }

    /**
     * Only the first download call for a URL reaches here. A cache hit notifies synchronously,
     * before download returns. URLs that pass isValidUrl but are not http or https are reported as
     * errors here.
     */
    private void downloadAsset(final Context context, final String url) {
        final AssetCache cache = AssetCache.getInstance(context);
        File targetFile = cache.getFile(url);
        if (targetFile != null) {
            notifySuccess(url, targetFile.getAbsolutePath());
            return;
        }
        if (!URLUtil.isNetworkUrl(url)) {
            Logger.w(TAG, "invalid url: " + url);
            notifyError(url);
            return;
        }

        // The temp name is the cache file name plus .tmp, so handleDownloadFailure can find this
        // file and delete a partial write.
        final String tempFile = new File(cache.getCacheDirPath(), AssetCache.toFileName(url) + ".tmp").getAbsolutePath();
        Single.create(DownloadSourceFactory.create(url))
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<HttpClient.Response<InputStream>, SingleSource<File>>() {
                    @Override
                    public SingleSource<File> apply(@NonNull HttpClient.Response<InputStream> httpResponse) {
                        // Any status other than 200 becomes an error and goes to
                        // handleDownloadFailure, which deletes the temp file and notifies the
                        // error callbacks.
                        if (httpResponse.statusCode == 200) {
                            final InputStream inputStream = httpResponse.body;
                            // The written temp file is handed to the cache, and the File the cache
                            // returns is the one success callbacks receive.
                            return Single.create(AssetDownloader.writeStreamToFile(inputStream, tempFile)).map(file -> saveToCache(cache, url, file)).subscribeOn(Schedulers.io());
                        } else {
                            return Single.error(new Throwable(""));
                        }

                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<File>() {
            @Override
            public void accept(File file) {
                // The file returned by saveFile is checked on the main thread, and a missing file
                // is reported as an error rather than a success.
                if (file.exists()) {
                    notifySuccess(url, file.getAbsolutePath());
                } else {
                    notifyError(url);
                }
            }
        }, e -> handleDownloadFailure(url, tempFile, e));

    }

    private static File saveToCache(AssetCache cache, String url, File file) {
        return cache.saveFile(url, file);
    }

    /**
     * Callbacks run in registration order. The list is a CopyOnWriteArrayList, so a callback that
     * removes itself during the loop does not disturb iteration. The entry is removed afterwards,
     * even when its value is null, so a later download call starts a fresh attempt.
     */
    private void notifySuccess(String url, String filePath) {
        List<DownloadCallback> callbacks = callbacksByUrl.get(url);
        if (callbacks != null) {
            for (DownloadCallback callback : callbacks) {
                callback.onDownloadSuccess(url, filePath);
            }
        }
        callbacksByUrl.remove(url);
    }

    private void handleDownloadFailure(String url, String tempFile, Throwable throwable) {
        File downloadFile = new File(tempFile);
        if (downloadFile.exists()) downloadFile.delete();
        notifyError(url);
    }

    public static AssetDownloader getInstance() {
        if (instance == null) {
            instance = new AssetDownloader();
        }
        return instance;
    }

    private void notifyError(String url) {
        List<DownloadCallback> callbacks = callbacksByUrl.get(url);
        if (callbacks != null) {
            for (DownloadCallback callback : callbacks) {
                callback.onDownloadError(url);
            }
        }
        callbacksByUrl.remove(url);
    }

    public void download(Context context, String url, DownloadCallback callback) {
        // Null or invalid URLs return silently, and the callback is never invoked.
        if (url == null || !URLUtil.isValidUrl(url)) {
            return;
        }
        // A download for this URL is already in flight, so the callback only joins the list and no
        // second request is made.
        if (callbacksByUrl.containsKey(url)) {
            if (callback != null) {
                // add to callback map
                List<DownloadCallback> callbacks = callbacksByUrl.get(url);
                // The entry holds null when the first call passed no callback, so a list is
                // created here and stored back below.
                if (callbacks == null) {
                    callbacks = new CopyOnWriteArrayList<>();
                }
                // 避免重复添加
                if (!callbacks.contains(callback)) {
                    callbacks.add(callback);
                }
                callbacksByUrl.put(url, callbacks);
            }
            return;
        }
        List<DownloadCallback> callbacks = null;
        if (callback != null) {
            callbacks = new CopyOnWriteArrayList<>();
            callbacks.add(callback);
        }
        // The key is stored before downloadAsset runs, so a cache hit inside downloadAsset finds
        // this entry and clears it.
        callbacksByUrl.put(url, callbacks);
        downloadAsset(context, url);
    }

    /**
     * Only detaches the callback. The download keeps running, and the URL stays marked in flight
     * even if the list becomes empty.
     */
    public void removeCallback(String url, DownloadCallback callback){
        if (url == null || !URLUtil.isValidUrl(url)) {
            return;
        }
        if (!callbacksByUrl.containsKey(url)) {
            return;
        }
        List<DownloadCallback> callbacks = callbacksByUrl.get(url);
        if (callbacks != null) {
            callbacks.remove(callback);
        }
    }

    /**
     * True from the first download call until a success or error notification removes the entry.
     */
    public boolean isDownloading(String url){
        if (url == null) {
            return false;
        }
        return callbacksByUrl.containsKey(url);
    }

    public interface DownloadCallback {
        void onDownloadError(String url);
        void onDownloadSuccess(String url, String filePath);
    }
}
