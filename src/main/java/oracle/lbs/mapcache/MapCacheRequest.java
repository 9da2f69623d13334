/*
 * Parses a map cache administration request from its parameters: the request name is mapped to a
 * numeric type by its position in a fixed list, and integer parameters fall back to defaults when
 * absent. Unknown names and non-numeric integers both end in an OMSException, so a constructed
 * object always has a valid type.
 */
package oracle.lbs.mapcache;

import java.util.Arrays;
import java.util.List;

import oracle.lbs.util.MPHttpServletRequest;
import oracle.mapviewer.share.OMSException;

/**
 * A map cache administration request, read from the request parameters of the same names
 * (requestType from the request name in the parameter request).
 */
public class MapCacheRequest
{
  /** Request names; a name's index is its request type. */
  private static final List<String> REQUEST_NAMES = Arrays.asList(null, null,
    "prefetch_tiles", "refresh_tiles", "clear_tiles", null, "restart", "create_cache_instance",
    "redefine_cache_instance", "remove_cache_instance", "status", "task_status", "client_config",
    null, "take_offline", "bring_online", null, null, "remove_task", "resume_task", "stop_task",
    "restart_task", "task_estimates", null, null, null, "zip_tiles");

  public int      requestType;
  /** -1 if absent. */
  public int      adminRequestId;
  public String   dataSource;
  public String   mapSourceName;
  /** Map sources as dataSource.mapSourceName, from a comma separated list; null if absent. */
  public String[] mapSourceList;
  /** 0 if absent. */
  public int      clientConfigFormat;
  /** The map cache server URL that client configurations name. */
  public String   requestURL;

  public MapCacheRequest(MPHttpServletRequest req) throws OMSException
  {
    String name = req.getParameter("request");
    // The null check matters, since indexOf(null) would find the first null slot and give 0. Names
    // match case-sensitively: "status" gives 10 and "Status" gives -1.
    requestType = name == null ? -1 : REQUEST_NAMES.indexOf(name);
    if (requestType < 0)
      throw new OMSException("Unknown map cache request: " + name);
    adminRequestId = intParam(req, "adminRequestId", -1);
    dataSource = req.getParameter("dataSource");
    mapSourceName = req.getParameter("mapSourceName");
    String list = req.getParameter("mapSourceList");
    // Split only, not trimmed: "a.m1, b.m2" gives "a.m1" and " b.m2".
    mapSourceList = list == null ? null : list.split(",");
    clientConfigFormat = intParam(req, "clientConfigFormat", 0);
    requestURL = req.getParameter("requestURL");
  }

  private static int intParam(MPHttpServletRequest req, String name, int dflt) throws OMSException
  {
    String value = req.getParameter(name);
    try
    {
      // An empty value is not absent and fails parsing.
      return value == null ? dflt : Integer.parseInt(value);
    }
    catch (NumberFormatException e)
    {
      throw new OMSException("Not a number: " + name + "=" + value);
    }
  }
}
