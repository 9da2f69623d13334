package oracle.lbs.mapcache.admin;

import oracle.lbs.mapcache.AdminServlet;
import oracle.lbs.mapcache.MCSServlet;
import oracle.lbs.mapcache.MapCacheRequest;
import oracle.lbs.mapcache.MapCacheServer;
import oracle.mapviewer.share.OMSException;

/**
 * Stand-in for the map tile cache engine's task manager, which runs tile admin tasks. It keeps
 * the tasks in AdminServlet.requestTable (so a server restart drops them) and changes their
 * state; it renders no tiles.
 */
public class TileAdminTaskManager
{
  private static int lastId = 0;

  /** A new running task of the request's type for an existing cache instance. */
  public static synchronized TileAdminTask createNewTask(MapCacheRequest req) throws OMSException
  {
    String layer = MCSServlet.server.checkCacheInstance(req.dataSource, req.mapSourceName);
    TileAdminTask task = new TileAdminTask(++lastId, req.requestType, layer);
    AdminServlet.requestTable.put(task.id, task);
    return task;
  }

  public static TileAdminTask getTask(int id)
  {
    return AdminServlet.requestTable.get(id);
  }

  public static TileAdminTask[] getTasksForTileLayer(String dataSource, String mapSourceName)
    throws OMSException
  {
    String layer = MapCacheServer.key(dataSource, mapSourceName);
    return AdminServlet.requestTable.values().stream()
      .filter(t -> t.getTileLayer().equals(layer)).toArray(TileAdminTask[]::new);
  }

  public static boolean removeTask(int id)
  {
    return AdminServlet.requestTable.remove(id) != null;
  }

  public static boolean resumeTask(int id)
  {
    return setState(id, "running");
  }

  public static boolean stopTask(int id)
  {
    return setState(id, "stopped");
  }

  /** Without rendering there is no progress to drop, so a restarted task simply runs again. */
  public static boolean restartTask(int id)
  {
    return setState(id, "running");
  }

  private static boolean setState(int id, String state)
  {
    TileAdminTask task = getTask(id);
    if (task != null)
      task.state = state;
    return task != null;
  }
}
