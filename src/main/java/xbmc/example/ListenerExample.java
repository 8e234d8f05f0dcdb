package xbmc.example;

import org.json.JSONObject;

import xbmc.jsonrpc.XbmcJsonRpcListener;
import xbmc.util.XbmcBox;

/**
 * Follows one XBMC box and prints each callback of {@link XbmcJsonRpcListener}.
 * Arguments: host and JSON-RPC port (default localhost 9090). Press Enter to stop.
 */
public class ListenerExample {

  public static void main(String[] args) throws Exception {
    String host = args.length > 0 ? args[0] : "localhost";
    // A port that is not a number throws NumberFormatException and ends the program.
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 9090;
    // true makes the box's log file the source of the last played file.
    XbmcBox box = new XbmcBox(host, port, true);

    // The listener's constructor starts its thread, so these callbacks use none of their own fields.
    XbmcJsonRpcListener listener = new XbmcJsonRpcListener(box, "Listener example connected", true) {
      @Override
      public void fileStoppedPlaying(String lastPlayedFile, JSONObject json, JSONObject player) {
        System.out.println("fileStoppedPlaying: " + lastPlayedFile + ", player = " + player + ", json = " + json);
      }

      @Override
      public void libraryEpisodeUpdated(int episodeId, boolean watched) {
        System.out.println("libraryEpisodeUpdated: episode " + episodeId + ", watched = " + watched);
      }

      @Override
      public void videoLibraryScanFinished() {
        System.out.println("videoLibraryScanFinished");
      }

      @Override
      public void videoLibraryScanStarted() {
        System.out.println("videoLibraryScanStarted");
      }

      @Override
      public void disconnected() {
        System.out.println("disconnected");
      }

      @Override
      public void connected() {
        System.out.println("connected");
      }
    };

    // With no box listening this prints false, and the listener reports disconnected.
    System.out.println("isConnected() = " + listener.isConnected() + ". Press Enter to stop.");
    // Blocks until Enter; if standard input is closed, read returns -1 at once and the example
    // stops.
    System.in.read();
    listener.stop();
    // A reconnect may be waiting on the listener's thread; end it with the program.
    System.exit(0);
  }
}// class ListenerExample
