package btv.tools;

/**
 * Small helpers shared by the BTV and XBMC classes.
 */
public class BTVTools {

  /**
   * Returns true for a non-null string that is not blank.
   */
  public static boolean valid(String s) {
    // Whitespace-only strings such as " " count as invalid too.
    return s != null && !s.isBlank();
  }
}// class BTVTools
