/*
 * Connects a web app to Android for offline music. JavaScript calls these methods to probe
 * connectivity, to download a track's audio or cover file into a private directory, to query or
 * delete those files, and to drive a single progress notification. Reachability probes and
 * downloads run on their own threads and answer the call from there. Download progress and network
 * changes go back to JavaScript as listener events. Every per-track path goes through one resolver
 * that keeps it inside the offline directory, and the notification methods share three counters
 * that the calls expect in the order start, any number of updates, then finish.
 */
package de.norvitor.music;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

import org.json.JSONArray;

/**
 * JavaScript reaches these methods and listeners through the name given here.
 */
@CapacitorPlugin(name = "OfflineFile")
public class OfflineFilePlugin extends Plugin {

    private static final String TAG = "OfflineFile";
    private static final String DL_CHANNEL_ID = "offline_downloads";
    private static final int DL_NOTIFICATION_ID = 42;
    /**
     * Stays null if the system returns no notification service, so every notification path checks
     * it before posting.
     */
    private NotificationManager notificationManager;
    /**
     * Kept so that handleOnDestroy unregisters the same instance it registered; it stays null when
     * no ConnectivityManager was available.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void load() {
        notificationManager = (NotificationManager)
                getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification channel (low importance = no sound)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            // From API 26 on, notifications are posted to a channel ID, so the builders below need
            // this channel to exist; on older versions the ID is ignored.
            NotificationChannel channel = new NotificationChannel(
                    DL_CHANNEL_ID, "Offline Downloads",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Zeigt Fortschritt beim Herunterladen von Musik");
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }

        // Register network callback for connectivity changes
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Each event carries only a connected flag, and it fires once for each matching
                // network that appears or goes away.
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        JSObject data = new JSObject();
                        data.put("connected", true);
                        notifyListeners("connectivityChange", data);
                    }

                    @Override
                    public void onLost(Network network) {
                        JSObject data = new JSObject();
                        data.put("connected", false);
                        notifyListeners("connectivityChange", data);
                    }
                };

                // Only networks that declare internet capability trigger the callback above.
                NetworkRequest request = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                cm.registerNetworkCallback(request, networkCallback);
            }
        } catch (Exception e) {
            // A failure here is only logged: the plugin still loads, but no connectivityChange
            // events are sent.
            Log.e(TAG, "Failed to register network callback: " + e.getMessage(), e);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Unregistered with the bridge, so a reloaded plugin does not leave its old callback firing.
        ConnectivityManager cm = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && networkCallback != null) {
            cm.unregisterNetworkCallback(networkCallback);
        }
    }

    @PluginMethod
    public void checkConnectivity(PluginCall call) {
        String checkUrl = call.getString("url");
        if (checkUrl == null) {
            call.reject("Missing url");
            return;
        }
        // The HEAD request blocks, so it runs off the bridge thread, and the call is resolved from
        // that thread.
        new Thread(() -> {
            try {
                URL url = new URL(checkUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("HEAD");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                // This line actually sends the request; timeouts, unknown hosts and refused
                // connections throw and are handled in the catch below.
                int code = conn.getResponseCode();
                conn.disconnect();
                JSObject result = new JSObject();
                // Any status below 400 counts as reachable, so 204 or 301 is true while 404 or 503
                // is false.
                result.put("reachable", code < 400);
                result.put("status", code);
                call.resolve(result);
            } catch (Exception e) {
                // Failures still resolve rather than reject, so the caller always gets a reachable
                // flag plus an error text.
                JSObject result = new JSObject();
                result.put("reachable", false);
                result.put("error", e.getMessage());
                call.resolve(result);
            }
        }).start();
    }

    @PluginMethod
    public void isConnected(PluginCall call) {
        ConnectivityManager cm = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (cm != null) {
            Network network = cm.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null) {
                    // VALIDATED means the system has confirmed that the network really reaches the
                    // internet, so a network that is up but blocked reports false.
                    connected = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                }
            }
        }
        JSObject result = new JSObject();
        result.put("connected", connected);
        call.resolve(result);
    }

    // ==================== Download Notifications ====================

    private int dlTotal = 0;
    /**
     * Together with dlTotal and dlActive, these fields hold the progress shown by the single
     * download notification; the start, update and finish methods share them.
     */
    private int dlDone = 0;
    private boolean dlActive = false;

    @PluginMethod
    public void startDownloadNotification(PluginCall call) {
        // Starting replaces earlier counters, and any value left out falls back to 0.
        dlTotal = call.getInt("total", 0);
        dlDone = call.getInt("done", 0);
        dlActive = true;
        updateDownloadNotification();
        call.resolve();
    }

    @PluginMethod
    public void updateDownloadProgress(PluginCall call) {
        // A value left out keeps its previous count, so callers can send only the done count.
        dlDone = call.getInt("done", dlDone);
        dlTotal = call.getInt("total", dlTotal);
        updateDownloadNotification();
        call.resolve();
    }

    @PluginMethod
    public void finishDownloadNotification(PluginCall call) {
        // Cleared first so that a late updateDownloadProgress call cannot replace the finished
        // notification with an ongoing one.
        dlActive = false;
        int errors = call.getInt("failed", 0);

        if (notificationManager != null) {
            // With 12 tracks done and failed set to 2, the text lists both counts; with failed at
            // 0 only the 12 is shown.
            String text = errors > 0
                    ? dlDone + " Tracks heruntergeladen, " + errors + " fehlgeschlagen"
                    : dlDone + " Tracks heruntergeladen";

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), DL_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("Download abgeschlossen")
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW);

            // Reusing the ongoing notification's ID replaces it in place, and auto-cancel removes
            // it once tapped.
            notificationManager.notify(DL_NOTIFICATION_ID, builder.build());
        }

        // Reset so the next start begins from clean counts even if it leaves values out.
        dlTotal = 0;
        dlDone = 0;
        call.resolve();
    }

    private void updateDownloadNotification() {
        // Nothing is posted before startDownloadNotification or after finishDownloadNotification,
        // because dlActive is false then.
        if (notificationManager == null || !dlActive) return;

        // Ongoing keeps the user from swiping it away while downloads run, and silent stops each
        // update from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), DL_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Lade Musik herunter")
                .setContentText(dlDone + " / " + dlTotal + " Tracks")
                .setProgress(dlTotal, dlDone, false)
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        notificationManager.notify(DL_NOTIFICATION_ID, builder.build());
    }

    private static final String OFFLINE_DIR = "offline-tracks";

    /** Get or create the offline tracks directory */
    private File getOfflineDir() {
        // The folder lives in the app's private files directory and is created on first use, so
        // callers can always list or write into it.
        File dir = new File(getContext().getFilesDir(), OFFLINE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** Resolve a track file inside the offline tracks directory */
    private File trackFile(String trackId, String ext) throws IOException {
        File dir = getOfflineDir();
        File file = new File(dir, trackId + ext);
        // The trailing separator matters, because without it a sibling folder such as
        // offline-tracks2 would pass the prefix test.
        String base = dir.getCanonicalPath() + File.separator;
        // A trackId like ../x resolves to files/x.audio, outside offline-tracks, so it is refused
        // before any file is touched.
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid trackId");
        }
        return file;
    }

    /**
     * Download a file from server URL to local storage.
     * Supports both audio and cover downloads based on the "type" param.
     */
    @PluginMethod
    public void download(PluginCall call) {
        String urlStr = call.getString("url");
        String trackId = call.getString("trackId");
        String type = call.getString("type", "audio"); // "audio" or "cover"
        String token = call.getString("token", null);  // Bearer token for auth headers

        if (urlStr == null || trackId == null) {
            call.reject("Missing url or trackId");
            return;
        }

        new Thread(() -> {
            // Declared outside the try so that a failure can release them and drop a partial file.
            File destFile = null;
            HttpURLConnection conn = null;
            FileOutputStream fos = null;
            try {
                // Any type other than exactly "audio" is stored with the .cover suffix.
                String ext = "audio".equals(type) ? ".audio" : ".cover";
                destFile = trackFile(trackId, ext);
                String currentUrl = urlStr;
                // The token belongs to the host of the first URL, and later hops are compared
                // against this host.
                String tokenHost = new URL(urlStr).getHost();
                // Math.min keeps substring in range for URLs shorter than 100 characters.
                Log.d(TAG, "Downloading " + type + " for track " + trackId + ": " + urlStr.substring(0, Math.min(urlStr.length(), 100)));

                // Follow redirects manually, up to 5 hops
                int redirectCount = 0;
                // The counter rises on every redirect, and a redirect that brings it to 5 is
                // refused, so at most four redirects are followed and five requests are made.
                while (redirectCount < 5) {
                    URL url = new URL(currentUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(60000);
                    conn.setInstanceFollowRedirects(true);
                    // The header is set again on every hop, but only for the host of the given url,
                    // so a redirect target on another host never receives the Bearer token.
                    if (token != null && url.getHost().equalsIgnoreCase(tokenHost)) {
                        conn.setRequestProperty("Authorization", "Bearer " + token);
                    }

                    int statusCode = conn.getResponseCode();
                    Log.d(TAG, "Response: " + statusCode + " for " + currentUrl.substring(0, Math.min(currentUrl.length(), 80)));

                    if (statusCode == HttpURLConnection.HTTP_MOVED_PERM
                            || statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || statusCode == 307 || statusCode == 308) {
                        // new URL needs an absolute value, so a relative Location throws on the
                        // next pass and ends in the catch below.
                        currentUrl = conn.getHeaderField("Location");
                        conn.disconnect();
                        redirectCount++;
                        // A redirect with no Location, or one past the last hop, is not the file.
                        if (currentUrl == null || redirectCount == 5) {
                            call.reject("HTTP " + statusCode + " for " + type);
                            return;
                        }
                        continue;
                    }

                    // Only 200 is accepted, so any other success code is rejected along with the
                    // errors.
                    if (statusCode != HttpURLConnection.HTTP_OK) {
                        conn.disconnect();
                        call.reject("HTTP " + statusCode + " for " + type);
                        return;
                    }
                    break;
                }

                // getContentLength returns -1 when the size is unknown or too large for an int,
                // and no percent events are sent then.
                long contentLength = conn.getContentLength();
                InputStream is = conn.getInputStream();
                // Opening the stream truncates any earlier file for this track and type, so a new
                // download overwrites the old one.
                fos = new FileOutputStream(destFile);

                byte[] buffer = new byte[8192];
                long downloaded = 0;
                int bytesRead;
                // Starting at -1 makes the first chunk always send an event, even at 0 percent.
                int lastPercent = -1;

                while ((bytesRead = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                    downloaded += bytesRead;

                    if (contentLength > 0) {
                        // For example, 4096 of 10000 bytes gives 409600 / 10000 = 40; events go
                        // out only when this whole percent changes, at most about 101 per file.
                        int percent = (int) (downloaded * 100 / contentLength);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            JSObject progress = new JSObject();
                            progress.put("trackId", trackId);
                            progress.put("type", type);
                            progress.put("percent", percent);
                            progress.put("received", downloaded);
                            progress.put("total", contentLength);
                            notifyListeners("downloadProgress", progress);
                        }
                    }
                }

                // The stream is closed before destFile.length() is read below, so the reported
                // size covers every written byte.
                fos.flush();
                fos.close();
                is.close();
                conn.disconnect();

                Log.d(TAG, "Download complete: " + destFile.getAbsolutePath() + " (" + destFile.length() + " bytes)");

                JSObject result = new JSObject();
                result.put("uri", "file://" + destFile.getAbsolutePath());
                result.put("fileSize", destFile.length());
                call.resolve(result);

            } catch (Exception e) {
                Log.e(TAG, "Download failed: " + e.getMessage(), e);
                if (conn != null) conn.disconnect();
                if (fos != null) {
                    // A partly written file would count as the track being available offline.
                    try { fos.close(); } catch (IOException ignored) { }
                    // The file is removed only once writing has begun, so a failure before that
                    // leaves any earlier copy in place.
                    destFile.delete();
                }
                call.reject("Download failed: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Delete an offline track's audio and cover files.
     */
    @PluginMethod
    public void deleteTrack(PluginCall call) {
        String trackId = call.getString("trackId");
        if (trackId == null) {
            call.reject("Missing trackId");
            return;
        }

        File audioFile;
        File coverFile;
        try {
            // Both paths are resolved before anything is deleted, so an invalid trackId removes
            // nothing.
            audioFile = trackFile(trackId, ".audio");
            coverFile = trackFile(trackId, ".cover");
        } catch (IOException e) {
            call.reject("Invalid trackId");
            return;
        }

        // Each flag is false both when the file was absent and when deletion failed.
        boolean deletedAudio = audioFile.exists() && audioFile.delete();
        boolean deletedCover = coverFile.exists() && coverFile.delete();

        JSObject result = new JSObject();
        result.put("deletedAudio", deletedAudio);
        result.put("deletedCover", deletedCover);
        call.resolve(result);
    }

    /**
     * Check if a track's audio file exists on disk.
     */
    @PluginMethod
    public void exists(PluginCall call) {
        String trackId = call.getString("trackId");
        if (trackId == null) {
            call.reject("Missing trackId");
            return;
        }

        File audioFile;
        try {
            // Only the audio file decides whether the track counts as present; the cover is not
            // checked.
            audioFile = trackFile(trackId, ".audio");
        } catch (IOException e) {
            call.reject("Invalid trackId");
            return;
        }
        JSObject result = new JSObject();
        result.put("exists", audioFile.exists());
        // A missing track reports size 0 and a null uri.
        result.put("fileSize", audioFile.exists() ? audioFile.length() : 0);
        result.put("uri", audioFile.exists() ? "file://" + audioFile.getAbsolutePath() : null);
        call.resolve(result);
    }

    /**
     * Get total size of all offline files.
     */
    @PluginMethod
    public void getTotalSize(PluginCall call) {
        File dir = getOfflineDir();
        // listFiles returns null when the directory cannot be read, and the totals are then 0.
        File[] files = dir.listFiles();
        long total = 0;
        if (files != null) {
            for (File f : files) {
                total += f.length();
            }
        }
        JSObject result = new JSObject();
        result.put("totalSize", total);
        // Audio and cover files count separately, so one track with both adds 2.
        result.put("fileCount", files != null ? files.length : 0);
        call.resolve(result);
    }

    @PluginMethod
    public void listTracks(PluginCall call) {
        File dir = getOfflineDir();
        File[] files = dir.listFiles();
        JSObject result = new JSObject();
        JSONArray ids = new JSONArray();
        if (files != null) {
            HashSet<String> seen = new HashSet<>();
            for (File f : files) {
                String name = f.getName();
                // Using lastIndexOf keeps dots inside an id, so a.b.audio yields a.b, while names
                // with no dot or a leading dot are skipped.
                int dot = name.lastIndexOf('.');
                if (dot > 0) {
                    seen.add(name.substring(0, dot));
                }
            }
            // The audio and cover files of one track give one id, and the order comes from the
            // HashSet, so it is not fixed.
            for (String id : seen) {
                ids.put(id);
            }
        }
        result.put("trackIds", ids);
        call.resolve(result);
    }

    @PluginMethod
    public void deleteAll(PluginCall call) {
        File dir = getOfflineDir();
        File[] files = dir.listFiles();
        int count = 0;
        if (files != null) {
            for (File f : files) {
                // The count is of files, not tracks, and the directory itself stays for later
                // downloads.
                if (f.delete()) count++;
            }
        }
        JSObject result = new JSObject();
        result.put("deleted", count);
        call.resolve(result);
    }
}
