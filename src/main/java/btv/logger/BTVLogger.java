package btv.logger;

import java.time.LocalDateTime;

/**
 * Writes one line (time, level, message) to standard output per call, followed by the
 * throwable's stack trace when there is one.
 */
public class BTVLogger {

  /**
   * Holding the System.out lock keeps a line and its stack trace together when several threads log
   * at once.
   */
  public void log(BTVLogLevel level, String message, Throwable x) {
    synchronized (System.out) {
      // now() uses the default time zone and prints no offset.
      System.out.println(LocalDateTime.now() + " " + level + " " + message);
      if (x != null) {
        x.printStackTrace(System.out);
      }// if
    }// synchronized
  }

  public void DEBUG(String message) {
    log(BTVLogLevel.DEBUG, message, null);
  }

  public void INFO(String message) {
    log(BTVLogLevel.INFO, message, null);
  }

  public void NOTICE(String message) {
    log(BTVLogLevel.NOTICE, message, null);
  }

  public void WARN(String message) {
    log(BTVLogLevel.WARN, message, null);
  }

  public void ERROR(String message) {
    log(BTVLogLevel.ERROR, message, null);
  }

  public void ERROR(String message, Throwable x) {
    log(BTVLogLevel.ERROR, message, x);
  }
}// class BTVLogger
