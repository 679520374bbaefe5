/*
 * One MusicServer serves a temporary folder for the whole class, and each test gets a fresh app
 * through AppStart. Each test calls plugin methods as the page would, and checks both the answer
 * and the effects, seen through Robolectric's notification shadows and the activity's files
 * directory. The error tests use the plugin's messages as the bridge returns them, so they pin
 * those exact texts.
 */
package de.norvitor.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.NetworkCapabilities;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotification;

import stubs.MusicServer;

/** Each job once through the app's bridge, then the rules and error paths they rest on. */
@RunWith(RobolectricTestRunner.class)
public class OfflineFilePluginTest {

    /**
     * The song is 100,000 bytes, all zero except index 500. A wrong download of the right length
     * therefore still fails assertArrayEquals.
     */
    private static final byte[] SONG = new byte[100_000];
    /**
     * This is the server's base URL, ending in a slash, shared by every test.
     */
    private static String server;
    private final AppStart app = new AppStart();
    /**
     * JUnit makes a new instance per test, so calls restarts at 0. Each call gets the next
     * callbackId, which post uses to find its answer.
     */
    private int calls;

    @BeforeClass
    public static void startMusicServer() throws Exception {
        Path music = Files.createTempDirectory("music");
        SONG[500] = 7;
        Files.write(music.resolve("song.mp3"), SONG);
        int port = freePort();
        // With the token "secret", MusicServer refuses file requests without "Bearer secret" with
        // 401, hence token:'secret' in the download calls. main returns once the server is
        // started, and it keeps serving until the JVM exits.
        MusicServer.main(new String[] {music.toString(), String.valueOf(port), "secret"});
        server = "http://127.0.0.1:" + port + "/";
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port, which is freed again on return. Nothing listens
        // there afterwards, which the unreachable probe relies on.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    @Before
    public void startApp() throws Exception {
        app.start();
    }

    private JSONObject call(String method, String options) throws Exception {
        // The message is built as a loose JSON literal with single quotes and unquoted keys, which
        // org.json's parser accepts. For addListener the result is null.
        return app.post("{callbackId:'" + ++calls + "',pluginId:'OfflineFile',methodName:'" + method
                + "',options:" + options + "}");
    }

    private JSONObject data(String method, String options) throws Exception {
        // getJSONObject throws if the answer carries no data, as an error answer doesn't.
        return call(method, options).getJSONObject("data");
    }

    private String error(String method, String options) throws Exception {
        return call(method, options).getJSONObject("error").getString("message");
    }

    private File put(String name, int size) throws Exception {
        // This writes a zero-filled file of the given size straight into offline-tracks, named
        // trackId plus ".audio" or ".cover", as the plugin's own files are.
        File file = new File(app.activity.getFilesDir(), "offline-tracks/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ShadowNotification notification() {
        // The download notification has id 42; before one is posted this returns null.
        Notification notification = shadowOf(notifications()).getNotification(42);
        return notification == null ? null : shadowOf(notification);
    }

    private JSONObject lastEvent() {
        // This is the data of the newest answer, which after a network switch is the event it
        // fired.
        return app.answers.get(app.answers.size() - 1).optJSONObject("data");
    }

    @Test
    public void startLoadsPluginAndCreatesQuietChannel() {
        assertNotNull(app.activity.getBridge().getPlugin("OfflineFile"));
        NotificationChannel channel = notifications().getNotificationChannel("offline_downloads");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertNull(channel.getSound());
    }

    @Test
    public void connectivityChangeFollowsTheNetwork() throws Exception {
        assertNull(call("addListener", "{eventName:'connectivityChange'}"));
        app.network(false);
        assertFalse(lastEvent().getBoolean("connected"));
        app.network(true);
        assertTrue(lastEvent().getBoolean("connected"));
    }

    @Test
    public void isConnectedNeedsAValidatedNetwork() throws Exception {
        // Only the capabilities change between the two calls: dropping VALIDATED while keeping
        // INTERNET is enough to read as not connected.
        assertTrue(data("isConnected", "{}").getBoolean("connected"));
        app.capabilities(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        assertFalse(data("isConnected", "{}").getBoolean("connected"));
    }

    @Test
    public void checkConnectivityProbesTheServer() throws Exception {
        JSONObject up = data("checkConnectivity", "{url:'" + server + "'}");
        assertTrue(up.getBoolean("reachable"));
        assertEquals(200, up.getInt("status"));
        // A fresh free port has nothing listening, so the probe fails and reports an error field.
        JSONObject down = data("checkConnectivity", "{url:'http://127.0.0.1:" + freePort() + "/'}");
        assertFalse(down.getBoolean("reachable"));
        assertTrue(down.has("error"));
    }

    @Test
    public void downloadNotificationShowsProgressThenSummary() throws Exception {
        call("startDownloadNotification", "{total:3}");
        assertEquals("Lade Musik herunter", notification().getContentTitle().toString());
        call("updateDownloadProgress", "{done:2}");
        assertEquals("2 / 3 Tracks", notification().getContentText().toString());
        assertEquals(3, notification().getMax());
        assertEquals(2, notification().getProgress());
        assertTrue(notification().isOngoing());
        call("finishDownloadNotification", "{}");
        assertEquals("Download abgeschlossen", notification().getContentTitle().toString());
        // The summary counts the done value of the last update, 2, not the total of 3.
        assertEquals("2 Tracks heruntergeladen", notification().getContentText().toString());
    }

    @Test
    public void progressBeforeStartShowsNothingAndSummaryCountsFailures() throws Exception {
        // An update before any start posts no notification.
        call("updateDownloadProgress", "{done:1,total:2}");
        assertNull(notification());
        call("startDownloadNotification", "{total:2}");
        call("finishDownloadNotification", "{failed:1}");
        // With no update after the start, done is 0 and the one failure is added to the text.
        assertEquals("0 Tracks heruntergeladen, 1 fehlgeschlagen", notification().getContentText().toString());
    }

    @Test
    public void downloadStoresTheTrackWithProgress() throws Exception {
        // The listener is registered first so progress events land in answers. The download's own
        // answer is last, and the final progress event comes just before it.
        call("addListener", "{eventName:'downloadProgress'}");
        JSONObject result = data("download", "{url:'" + server + "song.mp3',trackId:'t1',type:'audio',token:'secret'}");
        File file = new File(app.activity.getFilesDir(), "offline-tracks/t1.audio");
        assertEquals("file://" + file.getAbsolutePath(), result.getString("uri"));
        assertEquals(SONG.length, result.getLong("fileSize"));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        JSONObject progress = app.answers.get(app.answers.size() - 2).getJSONObject("data");
        assertEquals("t1", progress.getString("trackId"));
        assertEquals(100, progress.getInt("percent"));
        assertEquals(SONG.length, progress.getLong("received"));
        assertEquals(SONG.length, progress.getLong("total"));
    }

    @Test
    public void existsTellsWhetherTheAudioIsOnDisk() throws Exception {
        File audio = put("t1.audio", 3);
        JSONObject found = data("exists", "{trackId:'t1'}");
        assertTrue(found.getBoolean("exists"));
        assertEquals(3, found.getLong("fileSize"));
        assertEquals("file://" + audio.getAbsolutePath(), found.getString("uri"));
        JSONObject missing = data("exists", "{trackId:'t2'}");
        assertFalse(missing.getBoolean("exists"));
        assertEquals(0, missing.getLong("fileSize"));
        // A missing track gives size 0 and a JSON null uri.
        assertTrue(missing.isNull("uri"));
    }

    @Test
    public void deleteTrackRemovesAudioAndCover() throws Exception {
        File audio = put("t1.audio", 3);
        File cover = put("t1.cover", 3);
        JSONObject result = data("deleteTrack", "{trackId:'t1'}");
        assertTrue(result.getBoolean("deletedAudio"));
        assertTrue(result.getBoolean("deletedCover"));
        assertFalse(audio.exists() || cover.exists());
    }

    @Test
    public void listTracksMergesAudioAndCoverIntoOneId() throws Exception {
        put("t1.audio", 3);
        put("t1.cover", 3);
        // "t.2" keeps its inner dot, and t1's audio and cover count once: two ids from three
        // files.
        put("t.2.audio", 3);
        JSONArray ids = data("listTracks", "{}").getJSONArray("trackIds");
        assertEquals(2, ids.length());
        assertEquals(Set.of("t1", "t.2"), Set.of(ids.getString(0), ids.getString(1)));
    }

    @Test
    public void getTotalSizeSumsTheFiles() throws Exception {
        put("t1.audio", 3);
        put("t1.cover", 4);
        JSONObject result = data("getTotalSize", "{}");
        assertEquals(7, result.getLong("totalSize"));
        // fileCount counts files, so one track with audio and cover counts 2.
        assertEquals(2, result.getInt("fileCount"));
    }

    @Test
    public void deleteAllEmptiesTheFolder() throws Exception {
        File audio = put("t1.audio", 3);
        put("t2.cover", 3);
        assertEquals(2, data("deleteAll", "{}").getInt("deleted"));
        // The folder itself is kept and only emptied.
        assertEquals(0, audio.getParentFile().list().length);
    }

    @Test
    public void missingArgumentsAreRejected() throws Exception {
        assertEquals("Missing url", error("checkConnectivity", "{}"));
        // A download with a trackId but no url gets the combined message.
        assertEquals("Missing url or trackId", error("download", "{trackId:'t1'}"));
        assertEquals("Missing trackId", error("exists", "{}"));
        assertEquals("Missing trackId", error("deleteTrack", "{}"));
    }

    @Test
    public void trackIdsLeavingTheFolderAreRejected() throws Exception {
        // Only download wraps the message in "Download failed: ", unlike exists and deleteTrack.
        assertEquals("Download failed: Invalid trackId",
                error("download", "{url:'" + server + "song.mp3',trackId:'../x',token:'secret'}"));
        assertEquals("Invalid trackId", error("exists", "{trackId:'../x'}"));
        assertEquals("Invalid trackId", error("deleteTrack", "{trackId:'../x'}"));
    }

    @Test
    public void downloadRulesForStatusRedirectAndType() throws Exception {
        // gone.mp3 isn't in the folder, so MusicServer answers 404. With no type given, the
        // message speaks of audio.
        assertEquals("HTTP 404 for audio", error("download", "{url:'" + server + "gone.mp3',trackId:'t1',token:'secret'}"));
        // HttpURLConnection leaves a 308 to the plugin's own redirect loop, which sends the token
        // again to the same host, but not to another one. /cut breaks off in the middle of a file.
        HttpServer moved = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        moved.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/cut")) {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(SONG, 0, 1000);
                exchange.getResponseBody().flush();
                throw new IOException("cut off");
            }
            String host = exchange.getRequestURI().getPath().equals("/far") ? "localhost" : "127.0.0.1";
            exchange.getResponseHeaders().set("Location", server.replace("127.0.0.1", host) + "song.mp3");
            exchange.sendResponseHeaders(308, -1);
            exchange.close();
        });
        moved.start();
        try {
            String url = "http://127.0.0.1:" + moved.getAddress().getPort() + "/";
            // Type 'art' is stored under the .cover suffix, even though it is fetched through a
            // redirect.
            JSONObject result = data("download", "{url:'" + url + "song',trackId:'t1',type:'art',token:'secret'}");
            assertTrue(result.getString("uri").endsWith("/offline-tracks/t1.cover"));
            assertEquals(SONG.length, result.getLong("fileSize"));
            assertEquals("HTTP 401 for audio", error("download", "{url:'" + url + "far',trackId:'t2',token:'secret'}"));
            // The broken-off transfer fails the call and leaves no t3 file behind.
            assertTrue(error("download", "{url:'" + url + "cut',trackId:'t3',token:'secret'}").startsWith("Download failed"));
            assertFalse(data("exists", "{trackId:'t3'}").getBoolean("exists"));
        } finally {
            moved.stop(0);
        }
    }
}
