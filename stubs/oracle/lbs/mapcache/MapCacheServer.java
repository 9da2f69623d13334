package oracle.lbs.mapcache;

import java.util.Map;
import java.util.TreeMap;

import oracle.mapviewer.share.OMSException;

/**
 * Stand-in for the map tile cache engine's server, which renders and stores map tiles. It keeps
 * the real administration state - cache instances by data source and name, each online or
 * offline - and renders and stores no tiles.
 */
public class MapCacheServer
{
  /** Online state by instance key dataSource.mapSourceName. */
  private final Map<String, Boolean> instances = new TreeMap<String, Boolean>();

  /** Starts afresh: every cache instance is online again. */
  public synchronized void restart()
  {
    instances.replaceAll((key, online) -> Boolean.TRUE);
  }

  public synchronized void createCacheInstance(MapCacheRequest req) throws OMSException
  {
    String key = key(req.dataSource, req.mapSourceName);
    if (instances.containsKey(key))
      throw new OMSException("Cache instance already exists: " + key);
    instances.put(key, Boolean.TRUE);
  }

  /** A redefined instance starts afresh, online. */
  public synchronized void redefineCacheInstance(MapCacheRequest req) throws OMSException
  {
    instances.put(checkCacheInstance(req.dataSource, req.mapSourceName), Boolean.TRUE);
  }

  public synchronized void removeCacheInstance(MapCacheRequest req) throws OMSException
  {
    instances.remove(checkCacheInstance(req.dataSource, req.mapSourceName));
  }

  public synchronized void takeCacheOffline(String dataSource, String mapSourceName)
    throws OMSException
  {
    instances.put(checkCacheInstance(dataSource, mapSourceName), Boolean.FALSE);
  }

  public synchronized void bringCacheOnline(String dataSource, String mapSourceName)
    throws OMSException
  {
    instances.put(checkCacheInstance(dataSource, mapSourceName), Boolean.TRUE);
  }

  /** One cache_instance element per instance, with its state. */
  public synchronized String getStatus()
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Boolean> e : instances.entrySet())
    {
      sb.append("<cache_instance name=\"").append(e.getKey()).append("\" state=\"")
        .append(e.getValue() ? "online" : "offline").append("\"/>\n");
    }
    return sb.toString();
  }

  /**
   * The configuration a map client needs for the named map sources (dataSource.mapSourceName):
   * JSON text for formats 0 and 2, XML otherwise.
   */
  public synchronized String getClientConfig(String[] mapSourceList, int format,
    String requestURL) throws OMSException
  {
    if (mapSourceList == null)
      throw new OMSException("No map sources named.");
    boolean text = format == 0 || format == 2;
    StringBuilder sb = new StringBuilder(text ? "{\"url\": \"" + requestURL + "\", \"mapSources\": ["
                                              : "<map_cache_config url=\"" + requestURL + "\">\n");
    for (int i = 0; i < mapSourceList.length; i++)
    {
      String name = mapSourceList[i].trim();
      if (!instances.containsKey(name))
        throw new OMSException("Unknown cache instance: " + name);
      if (text)
        sb.append(i > 0 ? ", " : "").append("{\"name\": \"").append(name)
          .append("\", \"online\": ").append(instances.get(name)).append("}");
      else
        sb.append("<map_source name=\"").append(name).append("\" online=\"")
          .append(instances.get(name)).append("\"/>\n");
    }
    return sb.append(text ? "]}" : "</map_cache_config>").toString();
  }

  /**
   * Returns the key dataSource.mapSourceName of an existing cache instance.
   *
   * @throws OMSException if there is no such instance
   */
  public synchronized String checkCacheInstance(String dataSource, String mapSourceName)
    throws OMSException
  {
    String key = key(dataSource, mapSourceName);
    if (!instances.containsKey(key))
      throw new OMSException("Unknown cache instance: " + key);
    return key;
  }

  /**
   * The key dataSource.mapSourceName of a cache instance.
   *
   * @throws OMSException if either is missing
   */
  public static String key(String dataSource, String mapSourceName) throws OMSException
  {
    if (dataSource == null || mapSourceName == null)
      throw new OMSException("dataSource and mapSourceName are required.");
    return dataSource + "." + mapSourceName;
  }
}
