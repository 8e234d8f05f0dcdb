package btv.tools;

import btv.logger.BTVLogger;

/**
 * Constants shared by the BTV and XBMC classes.
 */
public class BTVConstants {
  /**
   * When true, the XBMC log is read from a developer's local path instead of the box's share.
   */
  public static final boolean TESTING = false;

  /**
   * Line break that ends every JSON-RPC request.
   */
  public static final String LINE_BRK = "\n";

  /**
   * One logger for every class; BTVLogger holds no fields, so all callers share it without
   * coordination.
   */
  public static final BTVLogger Logger = new BTVLogger();
}// class BTVConstants
