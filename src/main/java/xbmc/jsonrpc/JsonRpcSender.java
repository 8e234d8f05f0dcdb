package xbmc.jsonrpc;

import btv.tools.BTVConstants;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import xbmc.util.XbmcBox;

/**
 * Sends JSON-RPC 2.0 requests to an {@link XbmcBox}'s JSON-RPC port, each on its own connection,
 * as plain JSON text ending in {@link BTVConstants#LINE_BRK}.
 */
public class JsonRpcSender {
  private final XbmcBox xbmcBox;

  public JsonRpcSender(XbmcBox xbmcBox) {
    this.xbmcBox = xbmcBox;
  }

  /**
   * Shows a notification in XBMC's GUI for displayTime milliseconds.
   */
  public void sendGUINotification(String title, String message, int displayTime) {
    JSONObject params = new JSONObject().put("title", title).put("message", message).put("displaytime", displayTime);
    // The id is always 1, which is enough since no reply is read.
    JSONObject request = new JSONObject().put("jsonrpc", "2.0").put("method", "GUI.ShowNotification").put("params", params).put("id", 1);
    String ipHostAndPort = xbmcBox.getIpHost() + ":" + xbmcBox.getJsonrpcPort();
    // One connection per request, closed right after the flush; the reply is never read.
    try (Socket socket = new Socket(xbmcBox.getIpHost(), xbmcBox.getJsonrpcPort())) {
      OutputStream out = socket.getOutputStream();
      out.write((request + BTVConstants.LINE_BRK).getBytes(StandardCharsets.UTF_8));
      out.flush();
    }
    catch (Exception x) {
      // Failures such as a refused connection are only logged; callers cannot tell.
      BTVConstants.Logger.ERROR("Failed to send json to " + ipHostAndPort + ". json = " + request, x);
    }// try/catch
  }
}// class JsonRpcSender
