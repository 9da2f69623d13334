package oracle.lbs.mapcache.admin;

import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Stand-in for the map tile cache engine's table of admin requests: the tile admin tasks by
 * request id, in id order. It holds the tasks only; no tiles are rendered for them.
 */
public class AdminRequestTable extends ConcurrentSkipListMap<Integer, TileAdminTask>
{
}
