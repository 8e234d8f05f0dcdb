package xbmc.jsonrpc;

import btv.logger.BTVLogLevel;
import btv.tools.BTVConstants;
import btv.tools.BTVTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import xbmc.util.XbmcBox;

/**
 * This class creates an outbound TCP connection to an XBMC instance (see
 * {@link XbmcBox}, as it's member) and processes all <b>JSON-RPC</b>
 * announcements. It connects to the box's JSON-RPC port.
 * In order to verify XBMC is setup properly, it first sends a <b>JSONRPC.Ping</b> 
 * and looks for a result of <b>pong</b>. <br/>
 * <br/>
 * If the <b>JSONRPC.Ping</b> is successful (and the box uses a log file), it will
 * create a {@link File} object to parse <b>XBMC</b>'s <b>xbmc.log</b> file for
 * knowing what file was last played, kept in {@link #CURRENTLY_PLAYING_FILE}.
 * <ul>
 *   <li><b>Player.OnStop</b>: passes the last played file to {@link #fileStoppedPlaying(String, JSONObject, JSONObject)}
 *   <li><b>Player.OnPlay</b>: determines current file (using log)
 *   <li><b>VideoLibrary.OnUpdate</b>: parses for an episode to update
 *   <li><b>VideoLibrary.OnScanStarted</b> / <b>VideoLibrary.OnScanFinished</b>: notifies of library scans
 * </ul>
 */
public abstract class XbmcJsonRpcListener implements Runnable {
  private Socket socket = null;
  private BufferedReader in = null;
  private OutputStream out = null;

  private XbmcBox xbmcBox;
  private String ipHostAndPort;
  private String ipHost;
  private int port;

  private String CURRENTLY_PLAYING_FILE = null;
  private JSONObject CURRENT_PLAYER = null;

  private File logFile;

  private boolean listen = false;
  private boolean pingSuccess = false;
  private boolean firstConnectFail = true;
  private boolean connected = false;
  private boolean reconnectOnFail = false;

  static final long MAX_IDLE_TIME_DURING_SINGLE_EVENT = 1500L;

  /**
   * The <b>"playerid"</b> of XBMC's video player.
   */
  public static final int VIDEO_PLAYER_ID = 1;
  
  /**
   * When set, sent as a "Connected" GUI notification to XBMC once the connection is established.
   */
  public String connectedMessage;

  /**
   * Default constructor which defaults {@link #reconnectOnFail} to <b>false</b>.
   * 
   * @param xbmcBox
   */
  public XbmcJsonRpcListener(XbmcBox xbmcBox) {
    this(xbmcBox, null, false);
  }
  
  /**
   * Custom constructor allows you to set {@link #reconnectOnFail}.
   * 
   * @param xbmcBox
   * @param connectedMessage The notification text shown in XBMC when the connection is established.
   * @param reconnectOnFail
   */
  public XbmcJsonRpcListener(XbmcBox xbmcBox, String connectedMessage, boolean reconnectOnFail) {
    this.xbmcBox = xbmcBox;
    this.ipHostAndPort = xbmcBox.getIpHost() + ":" + xbmcBox.getJsonrpcPort();
    this.ipHost = xbmcBox.getIpHost();
    this.port = xbmcBox.getJsonrpcPort();
    this.connectedMessage = connectedMessage;
    this.reconnectOnFail = reconnectOnFail;
    // Starting the thread in the constructor means run, and so the abstract callbacks, may execute
    // before a subclass constructor has finished.
    listen();
  }

  /**
   * Returns the XBMC box this listener is connected to.
   */
  public XbmcBox getXbmcBox() {
    return xbmcBox;
  }

  /**
   * Sets whether or not listener forces a reconnect when the connection fails. Default is <b>false</b>. 
   * 
   * @param reconnectOnFail
   */
  public void setReconnectOnFail(boolean reconnectOnFail) {
    this.reconnectOnFail = reconnectOnFail;
  }

  /**
   * Returns whether the listener reconnects when the connection fails.
   */
  public boolean willReconnectOnFail() {
    return reconnectOnFail;
  }

  private void initLogFile(String server) {
    if (!getXbmcBox().useLogFile()) {
      return;
    }// if

    // The log is read over a UNC share on the XBMC host, so it must be reachable from this
    // machine.
    logFile = new File("\\\\" + server + "\\XBMC\\portable_data\\xbmc.log");
    if (BTVConstants.TESTING) {
      logFile = new File("C:\\Users\\exampleuser\\AppData\\Roaming\\XBMC\\xbmc.log");
    }// if
    if (!logFile.exists()) {
      BTVConstants.Logger.WARN("No logfile found for " + server + " at: " + logFile);
      return;
    }// if

    determineLastPlayedFile();
  }

  private void determineLastPlayedFile() {
    if (!getXbmcBox().useLogFile()) {
      return;
    }// if

    BTVConstants.Logger.INFO("Determining last played file by reading " + ipHost + "'s log @ " + logFile);
    // logFile stays null until the ping is answered with "pong".
    if (logFile == null || !logFile.exists()) {
      BTVConstants.Logger.WARN("Cannot find XBMC log file. Cannot determine last played file.");
      CURRENTLY_PLAYING_FILE = null;
      return;
    }// if

    List<String> logLines;
    try {
      logLines = FileUtils.readLines(logFile);
    }
    catch (IOException x) {
      BTVConstants.Logger.ERROR("Failed to read log file: " + x, x);
      CURRENTLY_PLAYING_FILE = null;
      return;
    }// try/catch

    String indentifier = ":OnPlayMedia ";
    String playedFile  = null;
    boolean isDebug = false;
    // Scans from the end of the log so the most recent OnPlayMedia line wins. The text after the
    // identifier up to end of line is taken as the file path.
    for (int i = logLines.size() - 1; i >= 0; i--) {
      String line = logLines.get(i);
      // isDebug stays true once any DEBUG line is seen; it is only used to explain a failed
      // search.
      if (!isDebug) {
        isDebug = line.contains("DEBUG: ");
      }// if
      if (line.contains(indentifier)) {
        playedFile = line.substring(line.indexOf(indentifier) + indentifier.length(), line.length());
        BTVConstants.Logger.INFO("Last played file on " + ipHost + " determined to be: \"" + playedFile + "\"");
        break;
      }// if
    }// for

    if (playedFile == null) {
      // OnPlayMedia lines are expected only in debug logging, so their absence without any DEBUG
      // line points to logging configuration rather than nothing having played.
      if (!isDebug) {
        BTVConstants.Logger.ERROR("Debug logging is not enabled for " + ipHost + ". It must be enabled to determine last played file.");
      }// if
 
      BTVConstants.Logger.WARN("Could not find any played files in xbmc.log (" + logLines.size() + " lines) for " + ipHost + " using identifier \"" + indentifier + "\"");
      CURRENTLY_PLAYING_FILE = null;
    }// if
    else {
      CURRENTLY_PLAYING_FILE = playedFile;
    }// else
  }

  /**
   * Sends the json to the xbmc host.
   * 
   * @param json
   */
  private void sendJson(String json) {
    try {
      // All json-rpc requests must end in a newline
      if (!json.endsWith("\n")) {
        json += BTVConstants.LINE_BRK;
      }// if

      BTVConstants.Logger.DEBUG("Sending request to " + ipHostAndPort + ", json = " + json);
      out.write(json.getBytes(StandardCharsets.UTF_8));
      out.flush();
    }
    catch (Exception x) {
      BTVConstants.Logger.ERROR("Failed to send json to " + ipHostAndPort + ". json = " + json, x);
    }// try/catch
  }

  final int PING_ID = 1;

  /**
   * Sends JSON-RPC ping which will receive a "pong" result.
   */
  private void ping() {
    String pingJson = "{\"jsonrpc\": \"2.0\", \"method\": \"JSONRPC.Ping\", \"params\": {}, \"id\": " + PING_ID + "}";
    sendJson(pingJson);
  }

  final int PLAYER_ITEM_ID = 2;

  /**
   * Sends JSON-RPC "Player.GetItem" and sets {@link #CURRENTLY_PLAYING_FILE} upon result.
   */
  @SuppressWarnings("unused")
  private void getItemPlaying() {
    String getItemJson = "{\"jsonrpc\": \"2.0\", \"method\": \"Player.GetItem\", \"params\": {\"playerid\": " + VIDEO_PLAYER_ID + ", \"properties\": [\"file\"] }, \"id\": " + PLAYER_ITEM_ID + "}";
    sendJson(getItemJson);
  }

  /**
   * Resets the connection by calling {@link #stop()} and {@link #listen()}.
   */
  public void reset() {
    stop();
    listen();
  }

  boolean stopping = false;
  /**
   * Stops the XBMC connection by closing the socket.
   */
  public void stop() {
    // stopping suppresses the error log and reconnect in run when the read fails because this
    // method closed the socket.
    stopping = true;
    connected = false;
    listen = false;
    pingSuccess = false;

    try {
      if (socket != null && socket.isConnected()) {
        BTVConstants.Logger.DEBUG("Closing listening socket for " + ipHostAndPort);
        socket.close();
      }// if
    }
    catch (IOException x) {
      BTVConstants.Logger.WARN("Failed to close socket on " + ipHostAndPort);
    }// try/catch
    socket = null;
    in = null;
    out = null;

    // disconnected() is called here unconditionally, and setConnected(false) calls it too, so
    // implementations may see it more than once per disconnect.
    disconnected();
  }

  private void setConnected(boolean connected) {
    this.connected = connected;
    testedConnection = true;
    if (isConnected()) {
      if (BTVTools.valid(connectedMessage)) {
        getXbmcBox().getJsonRpcSender().sendGUINotification("Connected", connectedMessage, 2000);
      }// if
      connected();
    }
    else {
      disconnected();
    }// else
  }
  
  public boolean isConnected() {
    // Blocks the caller, polling every 1500 ms, until the listener thread has finished its first
    // connection attempt and called setConnected.
    while (!testedConnection) {
      BTVConstants.Logger.DEBUG("Waiting for connection test to complete on " + getXbmcBox().getIpHost());
      try { Thread.sleep(MAX_IDLE_TIME_DURING_SINGLE_EVENT); } catch (InterruptedException ignored) {};
    }// while
    return connected;
  }

  /**
   * Creates thread and starts listening on it.
   */
  private void listen() {
    stopping = false;
    Thread t = new Thread(this);
    t.start();
  }

  /**
   * Boolean that's set to true once {@link XbmcJsonRpcListener#setConnected(boolean)} is called. 
   */
  boolean testedConnection = false;
  /**
   * As its name implies, listens for announcements (and requests whose id is known) and
   * handles them appropriately.
   */
  @Override
  public void run() {
    listen = true;

    if (firstConnectFail) {
      BTVConstants.Logger.log(firstConnectFail ? BTVLogLevel.INFO : BTVLogLevel.DEBUG, "Connecting to event listener on " + ipHostAndPort, null);
    }// if
    Socket listeningSocket = null;
    try {
      socket = listeningSocket = new Socket(ipHost, port);
      in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      out = socket.getOutputStream();
      BTVConstants.Logger.NOTICE("Successfully connected to " + ipHostAndPort + ". Listening for JSON-RPC messages.");
      setConnected(true);
      // Re-arms the louder INFO/WARN logging for the next failure after a successful connect; it
      // is cleared after a failed attempt so repeated retries stay quiet.
      firstConnectFail = true;

      ping();
    }// try/catch
    catch (IOException x) {
      setConnected(false);
      int waitSec = 60;
      if (firstConnectFail) {
        BTVConstants.Logger.log(firstConnectFail ? BTVLogLevel.WARN : BTVLogLevel.DEBUG, "Failed to connect to event listener @ " + ipHostAndPort + ". Error: " + x, null);
        if (willReconnectOnFail()) {
          BTVConstants.Logger.log(firstConnectFail ? BTVLogLevel.NOTICE : BTVLogLevel.DEBUG, "Will attempt reconnect every " + waitSec + " seconds until re-connected @ " + ipHostAndPort, null);
        }// if
      }// if
      firstConnectFail = false;
      // Waits 60 s before retrying; reset starts a new thread, and this thread returns right
      // after.
      try { Thread.sleep(waitSec * 1000); } catch (InterruptedException never) {}
      if (willReconnectOnFail()) {
        reset();
      }// if
      return;
    }// try/catch

    // The rest of the listener
    // Note - be careful when using JSONObject.get() as it may not convert to string
    StringBuilder sb = new StringBuilder();
    long lastDataRecieved = System.currentTimeMillis();
    Long jsonStartTime = null;
    boolean resetOnFail = false;
    while (listen) {
      try {
        // Read from server until it stops sending data
        int intChar = in.read();
        if (intChar != -1) {
          long now = System.currentTimeMillis();
          long elapsedMsSinceLastData = now - lastDataRecieved;
          lastDataRecieved = now;
          // A gap longer than MAX_IDLE_TIME_DURING_SINGLE_EVENT (1500 ms) with unparsed data
          // buffered means the earlier fragment will never complete, so it is dropped before the
          // new character is appended; without this one broken message would poison every later
          // parse.
          if (elapsedMsSinceLastData > MAX_IDLE_TIME_DURING_SINGLE_EVENT && BTVTools.valid(sb.toString())) {
            BTVConstants.Logger.ERROR( MAX_IDLE_TIME_DURING_SINGLE_EVENT + " ms have elapsed since last data recieved and no valid JSON object was found. " + BTVConstants.LINE_BRK +
            "Discarding data recieved so far: \"" + sb + "\"");
            sb = new StringBuilder();
            jsonStartTime = null;
          }// if

          char c = (char)intChar;
          sb.append(c);
          
          // The first '{' only marks the start time for the debug timing log; a lone '{' can never
          // complete an object, so parsing is skipped for it.
          if (jsonStartTime == null && c == '{') {
            jsonStartTime = now;
            continue;
          }// if

          // Only attempt to parse json if the current char indicates we may have a full json object
          if (c == '}') {
            boolean parsedJsonObject = false;
            JSONObject json = null;
            try { 
              json = new JSONObject(sb.toString()); 
              parsedJsonObject = true;
            } 
            catch (JSONException notJson) {
              continue;
            }
            finally {
              // Reset happens in finally only on success, so a failed parse leaves sb intact for
              // the next '}'. jsonStartTime is non-null here whenever the buffer began with '{'.
              if (parsedJsonObject) {
                BTVConstants.Logger.DEBUG((System.currentTimeMillis() - jsonStartTime) + " ms to fully process last JSON response from " + ipHost);
                sb = new StringBuilder();
                jsonStartTime = null;
              }// if
            }// try/catch/finally

            // Messages carrying a numeric "id" are responses to requests sent by this listener;
            // anything without one is handled as an announcement. An "id" that is present but not
            // an int also counts as an announcement.
            int requestId = -1;
            boolean isAnnouncement = false;
            try {
              requestId = json.getInt("id");
            }
            catch (JSONException notARequest) {
              // Item doesn't appear to be a request with a response, mark it as an announcement
              isAnnouncement = true;
            }// try/catch
            BTVConstants.Logger.INFO(ipHostAndPort + " sent " + (isAnnouncement ? "announcement" : "request") + ": " + json.toString());

            if (!isAnnouncement) {
              switch (requestId) {
                // PING_ID and PLAYER_ITEM_ID must stay distinct constants, since responses are
                // routed by id alone.
                case PING_ID:
                  if ("pong".equals(json.getString("result"))) {
                    pingSuccess = true;
                    BTVConstants.Logger.INFO("JSONRPC Ping Success = " + pingSuccess + " for XBMC instance @ " + ipHostAndPort);
                    // The log file is set up only after a confirmed pong, so a box that answers on
                    // the port but is not a working JSON-RPC endpoint never triggers a log read.
                    initLogFile(ipHost);
                  }// if
                  break;

                case PLAYER_ITEM_ID:
                  JSONObject result = json.getJSONObject("result");
                  JSONObject item = result.getJSONObject("item");
                  String file = item.getString("file");
                  CURRENTLY_PLAYING_FILE = file;
                  BTVConstants.Logger.NOTICE("Currently playing file for " + ipHostAndPort + " is: " + CURRENTLY_PLAYING_FILE);
                  break;

                default:
                  BTVConstants.Logger.WARN("Not processing request with unknown id: " + requestId + ". json = " + json.toString());
              }// switch
            }// if
            else {
              // Remember the current player, if the announcement carries one
              try {
                JSONObject params = json.getJSONObject("params");
                JSONObject data = params.getJSONObject("data");
                CURRENT_PLAYER = data.getJSONObject("player");
                BTVConstants.Logger.DEBUG("Current XBMC Player = " + CURRENT_PLAYER);
              }
              catch (JSONException noPlayerFound) {}// Swallow exception

              try {
                if (!json.has("method")) {
                  BTVConstants.Logger.ERROR("Recieved an announcement with no \"method\" object. Cannot process!");
                  continue;
                }// if

                String method = json.getString("method");
                BTVConstants.Logger.DEBUG(method + " announcement revieved from JSON-RPC listener on " + ipHostAndPort);

                if ("Player.OnPlay".equals(method)) {
                  // The player is read from the OnPlay announcement itself by the block above, so
                  // it reflects this play event; only the video player (id 1) triggers a log scan.
                  if (CURRENT_PLAYER != null) {
                    try {
                      int playerId = CURRENT_PLAYER.getInt("playerid");
                      if (playerId == VIDEO_PLAYER_ID) {
                        determineLastPlayedFile();
                      }// if
                      else {
                        BTVConstants.Logger.DEBUG("Skipping determining currently playing file because it's not a video. PlayerId found = " + playerId);
                      }// else
                    }
                    catch (JSONException noPlayerId) {
                      BTVConstants.Logger.WARN("No player id found from current player: " + CURRENT_PLAYER);
                    }// try/catch
                  }// if
                  else {
                    BTVConstants.Logger.WARN(method + " called on " + ipHost + ", but no CURRENT_PLAYER has been set. Unexpected!");
                  }// else
                }// if
                else if ("Player.OnStop".equals(method)) {
                  // CURRENTLY_PLAYING_FILE may be null when the log was unavailable, unreadable or
                  // had no match.
                  fileStoppedPlaying(CURRENTLY_PLAYING_FILE, json, CURRENT_PLAYER);
                }// else if
                else if ("VideoLibrary.OnUpdate".equals(method)) {
                  try {
                    JSONObject params = json.getJSONObject("params");
                    JSONObject data   = params.getJSONObject("data");
                    // Only episode updates are handled; other item types (e.g. season or series) are ignored.
                    JSONObject item   = data.getJSONObject("item");
                    String type = item.getString("type");
                    if (type.equals("episode")) {
                      int episodeId = item.getInt("id");
                      boolean watched = true;
                      // Without a "playcount" field the episode is treated as watched; a count of
                      // 0 marks it unwatched.
                      if (data.has("playcount")) {
                        int playCount = data.getInt("playcount");
                        watched = (playCount > 0);
                      }// if
                      libraryEpisodeUpdated(episodeId, watched);
                    }
                    else {
                        // Non-episode items are routed to the empty catch below so they are
                        // skipped silently.
                        throw new JSONException("Not an episode, found type: " + type);
                    }
                  }// try
                  catch (JSONException notAnEpisode) {}
                }// else if
                else if ("VideoLibrary.OnScanFinished".equals(method)) {
                  videoLibraryScanFinished();
                }// else if
                else if ("VideoLibrary.OnScanStarted".equals(method)) {
                  videoLibraryScanStarted();
                }// else if
                else {
                  BTVConstants.Logger.DEBUG("Ignoring JSON-RPC announcement from " + ipHostAndPort + ": " + json.toString());
                }// else
              }// try
              catch (JSONException x) {
                BTVConstants.Logger.WARN("Can't parse JSON-RPC announcement. Could not determine method from json: " + json.toString());              
              }// try/catch
            }// else
          }// if
        }
        else {
          // read() returned -1, meaning the box closed the stream; reconnect happens after a 30 s
          // wait only if reconnectOnFail is set.
          setConnected(false);
          int waitSecs = 30;
          BTVConstants.Logger.WARN("The connection to " + ipHostAndPort + " has been closed. " + (willReconnectOnFail() ? "Will attempt reconnect in " + waitSecs + " seconds" : "Will end listening now."));
          listen = false;
          resetOnFail = willReconnectOnFail();
          try { Thread.sleep(waitSecs * 1000); } catch (InterruptedException never) {}
          break;
        }// else
      }// try
      catch (Exception x) {
        if (!stopping) {
          BTVConstants.Logger.ERROR("Failed to handle json data from " + ipHostAndPort + ". Resetting listener", x);
          resetOnFail = willReconnectOnFail();
        }// if
        break;
      }// try/catch
    }// while

    // reset launches a fresh listener thread; this one then exits, so only one reader per listener
    // stays active.
    if (resetOnFail) {
      reset();
    }// if
    else {
      BTVConstants.Logger.NOTICE("Ended listening (listen=" + listen + ", resetOnFail=" + resetOnFail + ") for data from: " + ipHostAndPort);
      // Closes this thread's own socket, which stop() may already have closed.
      try { listeningSocket.close(); } catch (IOException ignored) {}
    }// else
  }

  /**
   * Called every time a player stops
   * @param lastPlayedFile file that was last determined to be playing, may be null.
   * @param json XBMC JSON for the stop announcement
   * @param player the current player, may be null.
   */
  public abstract void fileStoppedPlaying(String lastPlayedFile, JSONObject json, JSONObject player);
  /**
   * Called for episode updates only; watched reflects the play count (true when it is absent).
   */
  public abstract void libraryEpisodeUpdated(int episodeId, boolean watched);
  public abstract void videoLibraryScanFinished();
  public abstract void videoLibraryScanStarted();
  public abstract void disconnected();
  public abstract void connected();
}// class XbmcJsonRpcListener
