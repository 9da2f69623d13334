/*
 * Maps each part of the map server to a fixed java.util.logging logger name, so callers choose a
 * logger by enum constant rather than by string.
 */
package oracle.mapviewer.share.util;

import java.util.logging.Logger;

/**
 * Hands out the java.util.logging loggers of the map server's parts, one per part.
 */
public class LogFactory {

  public enum LoggerEnum {
    WMS("oracle.mapviewer.wms"),
    WMTS("oracle.mapviewer.wmts"),
    MAPCACHE_SERVER("oracle.mapviewer.mapcache"),
    ACCESS("oracle.mapviewer.access"),
    SDOVIS("oracle.mapviewer.sdovis");

    private final String loggerName;

    LoggerEnum(String loggerName) {
      this.loggerName = loggerName;
    }
  }

  public static Logger getLogger(LoggerEnum which) {
    // Logger.getLogger gives back the same logger for the same name while it is referenced.
    return Logger.getLogger(which.loggerName);
  }
}
