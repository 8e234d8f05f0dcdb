package btv.logger;

/**
 * The levels that {@link BTVLogger} writes, from least to most severe.
 */
public enum BTVLogLevel {
  /**
   * The declared order is the severity order, so reordering changes ordinal and compareTo.
   */
  DEBUG, INFO, NOTICE, WARN, ERROR
}// enum BTVLogLevel
