package oracle.lbs.mapcache.admin;

/**
 * Stand-in for a tile admin task of the map tile cache engine, which would prefetch, refresh,
 * clear or zip the tiles of a tile layer. It keeps the task's id, type, tile layer and state and
 * computes its estimates, but renders and stores no tiles. Each cache instance of the stand-in
 * has ZOOM_LEVELS zoom levels of a quad tree over the world.
 */
public class TileAdminTask
{
  public static final int ZOOM_LEVELS = 10;

  public final int       id;
  private final int      requestType;
  private final String   tileLayer;
  volatile String        state = "running";

  TileAdminTask(int id, int requestType, String tileLayer)
  {
    this.id = id;
    this.requestType = requestType;
    this.tileLayer = tileLayer;
  }

  String getTileLayer()
  {
    return tileLayer;
  }

  /** The tiles of all zoom levels: 4^0 + 4^1 + ... + 4^(ZOOM_LEVELS-1). */
  public String getEstimatesAsXML()
  {
    return "<estimates><zoom_levels>" + ZOOM_LEVELS + "</zoom_levels><tiles>" +
           ((1L << (2 * ZOOM_LEVELS)) - 1) / 3 + "</tiles></estimates>";
  }

  public String getZippedCacheURL()
  {
    return "zipped_cache/" + tileLayer + "_" + id + ".zip";
  }

  public String toXMLString()
  {
    return "<tile_admin_task id=\"" + id + "\" request_type=\"" + requestType +
           "\" tile_layer=\"" + tileLayer + "\" state=\"" + state + "\"/>\n";
  }
}
