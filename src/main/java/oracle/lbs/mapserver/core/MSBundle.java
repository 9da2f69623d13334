/*
 * Looks up the map server's message texts in a resource bundle loaded once, when the class
 * initializes.
 */
package oracle.lbs.mapserver.core;

import java.util.ResourceBundle;

/**
 * The map server's messages, by key, from the bundle oracle/lbs/mapserver/core/MSMessages.
 */
public class MSBundle
{
  private static final ResourceBundle bundle =
    ResourceBundle.getBundle("oracle.lbs.mapserver.core.MSMessages");

  public static String getMsg(String key)
  {
    return bundle.getString(key);
  }
}
