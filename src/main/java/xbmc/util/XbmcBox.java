package xbmc.util;

import xbmc.jsonrpc.JsonRpcSender;

/**
 * One XBMC box: its host, its JSON-RPC TCP port (XBMC's default is 9090) and whether its log
 * file is read to learn the last played file.
 */
public class XbmcBox {
  private final String ipHost;
  private final int jsonrpcPort;
  private final boolean useLogFile;
  private final JsonRpcSender jsonRpcSender;

  public XbmcBox(String ipHost, int jsonrpcPort, boolean useLogFile) {
    this.ipHost = ipHost;
    this.jsonrpcPort = jsonrpcPort;
    this.useLogFile = useLogFile;
    // The sender only stores this box here; it reads host and port later, when sending, after they
    // are set.
    this.jsonRpcSender = new JsonRpcSender(this);
  }

  public String getIpHost() {
    return ipHost;
  }

  public int getJsonrpcPort() {
    return jsonrpcPort;
  }

  public boolean useLogFile() {
    return useLogFile;
  }

  /**
   * Returns the sender of JSON-RPC requests to this box.
   */
  public JsonRpcSender getJsonRpcSender() {
    return jsonRpcSender;
  }
}// class XbmcBox
