/*
 * Runs XbmcJsonRpcListener against stubs/XbmcStandIn.java, started as a child Java process on a
 * free loopback port for each test. Announcements are typed into that process's standard input,
 * and a daemon thread collects its printed lines so that tests can wait until requests have been
 * answered. Recorder callbacks go into EVENTS in order, and next() waits at most 20 seconds for
 * each one, so an event that never comes fails assertEquals as null instead of hanging. Log
 * behaviour is driven by appending lines to LOG, and stopAll deletes LOG after each test.
 */
package xbmc.jsonrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import xbmc.util.XbmcBox;

/**
 * Drives the listener as a caller does, against the XBMC stand-in from stubs/.
 */
public class XbmcJsonRpcListenerTest {
  /** Callbacks, recorded here because they may run before a subclass's own fields are set. */
  static final BlockingQueue<String> EVENTS = new LinkedBlockingQueue<>();
  /** The path that the listener builds for host "localhost". */
  static final File LOG = new File("\\\\localhost\\XBMC\\portable_data\\xbmc.log");

  static class Recorder extends XbmcJsonRpcListener {
    Recorder(int port, String connectedMessage) {
      super(new XbmcBox("localhost", port, true), connectedMessage, false);
    }

    @Override
    public void fileStoppedPlaying(String lastPlayedFile, JSONObject json, JSONObject player) {
      // The expected strings depend on string concatenation printing a null player as "null";
      // getString throws if the announcement has no method.
      EVENTS.add("stopped " + lastPlayedFile + " " + json.getString("method") + " " + player);
    }

    @Override
    public void libraryEpisodeUpdated(int episodeId, boolean watched) {
      EVENTS.add("episode " + episodeId + " " + watched);
    }

    @Override
    public void videoLibraryScanFinished() {
      EVENTS.add("scanFinished");
    }

    @Override
    public void videoLibraryScanStarted() {
      EVENTS.add("scanStarted");
    }

    @Override
    public void disconnected() {
      EVENTS.add("disconnected");
    }

    @Override
    public void connected() {
      EVENTS.add("connected");
    }
  }

  final BlockingQueue<String> standInOutput = new LinkedBlockingQueue<>();
  Process standIn;
  int port;
  Recorder listener;

  @Before
  public void startStandIn() throws Exception {
    EVENTS.clear();
    // Binding port 0 picks a free port, and the socket is closed again before the child process
    // binds that port itself.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    String java = System.getProperty("java.home") + "/bin/java";
    // Running the file through the JDK's own launcher needs no compile step, and the merged error
    // stream sends compile errors and stack traces into standInOutput as well.
    standIn = new ProcessBuilder(java, "stubs/XbmcStandIn.java", String.valueOf(port)).redirectErrorStream(true).start();
    Thread reader = new Thread(() -> {
      try (BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8))) {
        for (String line = out.readLine(); line != null; line = out.readLine()) {
          standInOutput.add(line);
        }
      }
      catch (Exception ended) {}
    });
    // As a daemon, a reader still blocked in readLine cannot keep the test JVM alive.
    reader.setDaemon(true);
    reader.start();
    // The child prints this only after its server socket is bound, so connecting before this point
    // could be refused.
    awaitOutput("listening on");
  }

  @After
  public void stopAll() throws Exception {
    if (listener != null) {
      listener.stop();
    }
    standIn.destroy();
    // Deleting LOG means the next test starts with no OnPlayMedia line.
    Files.deleteIfExists(LOG.toPath());
  }

  /** Waits until the stand-in has printed each text, in any order: its clients are served on their own threads. */
  void awaitOutput(String... texts) throws InterruptedException {
    List<String> missing = new ArrayList<>(Arrays.asList(texts));
    // Every poll waits up to 20 seconds, so the timeout restarts with each printed line, and a
    // null ends the loop. Lines read here are used up, so later waits see only newer output.
    for (String line = standInOutput.poll(20, TimeUnit.SECONDS); line != null; line = standInOutput.poll(20, TimeUnit.SECONDS)) {
      // One line can satisfy several expected texts at once.
      missing.removeIf(line::contains);
      if (missing.isEmpty()) {
        return;
      }
    }
    fail("the stand-in never printed: " + missing);
  }

  static String next() throws InterruptedException {
    return EVENTS.poll(20, TimeUnit.SECONDS);
  }

  static void log(String line) throws Exception {
    Files.write(LOG.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  static void logPlayed(String file) throws Exception {
    log("12:00:00 T:1 DEBUG: CApplication::OnPlayMedia " + file);
  }

  void send(String text) throws Exception {
    OutputStream in = standIn.getOutputStream();
    in.write(text.getBytes(StandardCharsets.UTF_8));
    in.flush();
  }

  void announce(String method, String data) throws Exception {
    // The announcement has no id. The child sends each line of its standard input to every
    // connected client.
    send("{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\",\"params\":{\"sender\":\"xbmc\",\"data\":" + data + "}}\n");
  }

  /** Connects a listener and waits until its ping has been answered. */
  void connect() throws Exception {
    listener = new Recorder(port, "test connected");
    assertEquals("connected", next());
    awaitOutput("answered JSONRPC.Ping");
  }

  @Test
  public void connectShowsNotificationAndReadsLogThatOnStopHandsOn() throws Exception {
    logPlayed("/tv/A.mkv");
    listener = new Recorder(port, "hello box");
    assertEquals("connected", next());
    assertTrue(listener.isConnected());
    // With a non-null message, the child receives a notification titled "Connected" and a ping.
    awaitOutput("notification: Connected: hello box", "answered JSONRPC.Ping");
    announce("Player.OnStop", "{\"end\":true}");
    // With no player in the data, player arrives as null, and the file is the one read from the
    // log at connect time.
    assertEquals("stopped /tv/A.mkv Player.OnStop null", next());
  }

  @Test
  public void onPlayRereadsLogForVideoPlayerOnly() throws Exception {
    logPlayed("/tv/A.mkv");
    connect();
    logPlayed("/tv/B.mkv");
    // Playerid 1 makes the listener read the log again, so B replaces A.
    announce("Player.OnPlay", "{\"player\":{\"playerid\":1}}");
    announce("Player.OnStop", "{}");
    assertEquals("stopped /tv/B.mkv Player.OnStop {\"playerid\":1}", next());

    logPlayed("/music/C.mp3");
    // Playerid 0 does not read the log again, so B is still reported even though C was logged
    // last.
    announce("Player.OnPlay", "{\"player\":{\"playerid\":0}}");
    announce("Player.OnStop", "{}");
    assertEquals("stopped /tv/B.mkv Player.OnStop {\"playerid\":0}", next());
  }

  @Test
  public void onPlayBeforePongKeepsListening() throws Exception {
    // A bare server that never answers the ping shows that announcements are delivered before any
    // pong arrives.
    try (ServerSocket box = new ServerSocket(0)) {
      listener = new Recorder(box.getLocalPort(), null);
      try (Socket client = box.accept()) {
        client.getOutputStream().write(("{\"method\":\"Player.OnPlay\",\"params\":{\"data\":{\"player\":{\"playerid\":1}}}}\n"
            + "{\"method\":\"Player.OnStop\",\"params\":{}}\n").getBytes(StandardCharsets.UTF_8));
        assertEquals("connected", next());
        // No LOG exists in this test, so the file is null.
        assertEquals("stopped null Player.OnStop {\"playerid\":1}", next());
      }
    }
  }

  @Test
  public void onUpdateReportsEpisodesWatchedFromPlaycount() throws Exception {
    connect();
    announce("VideoLibrary.OnUpdate", "{\"item\":{\"type\":\"episode\",\"id\":7},\"playcount\":1}");
    announce("VideoLibrary.OnUpdate", "{\"item\":{\"type\":\"episode\",\"id\":8},\"playcount\":0}");
    announce("VideoLibrary.OnUpdate", "{\"item\":{\"type\":\"episode\",\"id\":9}}");
    announce("VideoLibrary.OnUpdate", "{\"item\":{\"type\":\"movie\",\"id\":3},\"playcount\":1}");
    announce("VideoLibrary.OnScanFinished", "null");
    assertEquals("episode 7 true", next());
    assertEquals("episode 8 false", next());
    // An episode update without playcount is reported as watched. The movie update gives no
    // callback, so the next event is scanFinished.
    assertEquals("episode 9 true", next());
    assertEquals("scanFinished", next());
  }

  @Test
  public void scanAnnouncementsReachTheirCallbacks() throws Exception {
    connect();
    announce("VideoLibrary.OnScanStarted", "null");
    announce("VideoLibrary.OnScanFinished", "null");
    assertEquals("scanStarted", next());
    assertEquals("scanFinished", next());
  }

  @Test
  public void stopBoxGoneAndNoBoxEachReachDisconnected() throws Exception {
    connect();
    listener.stop();
    assertEquals("disconnected", next());

    connect();
    // waitFor makes sure the process has exited and its sockets are closed before the disconnect
    // is expected.
    standIn.destroy();
    standIn.waitFor();
    assertEquals("disconnected", next());

    // Nothing serves this port any more, so the listener is not connected right after construction
    // and still reports disconnected.
    listener = new Recorder(port, null);
    assertFalse(listener.isConnected());
    assertEquals("disconnected", next());
  }

  @Test
  public void logWithoutOnPlayMediaHandsOnNullFile() throws Exception {
    logPlayed("/tv/A.mkv");
    connect();
    // The log is replaced by one without OnPlayMedia, so the read on OnPlay gives null instead of
    // keeping A.
    Files.delete(LOG.toPath());
    log("12:00:00 T:1 DEBUG: CApplication::Create");
    announce("Player.OnPlay", "{\"player\":{\"playerid\":1}}");
    announce("Player.OnStop", "{}");
    assertEquals("stopped null Player.OnStop {\"playerid\":1}", next());
  }

  @Test
  public void unfinishedDataIsDiscardedAfterIdleTime() throws Exception {
    connect();
    // This JSON object is never closed. Sleeping twice the idle limit lets the listener drop the
    // partial text, so the next announcement is parsed on its own.
    send("{\"jsonrpc\":\"2.0\",\"method\":\"VideoLibrary.OnScanStarted\"\n");
    Thread.sleep(XbmcJsonRpcListener.MAX_IDLE_TIME_DURING_SINGLE_EVENT * 2);
    announce("VideoLibrary.OnScanFinished", "null");
    assertEquals("scanFinished", next());
  }
}// class XbmcJsonRpcListenerTest
