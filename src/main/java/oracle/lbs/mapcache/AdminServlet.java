/*
 * Handles map tile cache administration over HTTP: GET is passed to POST, which checks that the
 * cache server is running and that the caller passes the role and CSRF checks, then parses the
 * request into a MapCacheRequest and dispatches on its numeric request type. Task requests go
 * through TileAdminTaskManager, and server-level requests go to the shared MapCacheServer held by
 * MCSServlet. Each branch leaves a result string or null. Null gets a fixed success reply; a
 * string is wrapped in an XML envelope, except client config in some formats, which is sent as
 * plain text.
 */
package oracle.lbs.mapcache;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.lbs.foi.foiUtil;
import oracle.lbs.mapcache.admin.AdminRequestTable;
import oracle.lbs.mapcache.admin.TileAdminTask;
import oracle.lbs.mapcache.admin.TileAdminTaskManager;
import oracle.lbs.mapserver.core.MSBundle;
import oracle.lbs.mapserver.core.MapperConfig;
import oracle.lbs.util.CSRFTokenUtils;
import oracle.lbs.util.MPHttpServletRequest;
import oracle.lbs.util.MPRequestAssembler;
import oracle.mapviewer.share.OMSException;
import oracle.mapviewer.share.util.LogFactory;

public class AdminServlet extends HttpServlet
{
  private final static Logger log           = LogFactory.getLogger(LogFactory.LoggerEnum.MAPCACHE_SERVER);
  public static Logger        accessLog     = LogFactory.getLogger(LogFactory.LoggerEnum.ACCESS);
  String                      webRootPath   = null;
  String                      nlStr         = null;
  /**
   * Static, so one table is shared by every instance of this servlet; it is emptied when the
   * server is restarted (request type 6).
   */
  public static AdminRequestTable requestTable = new AdminRequestTable();
  public void doGet (HttpServletRequest req, HttpServletResponse res)
             throws ServletException, IOException
  {
    // GET and POST requests are handled the same way.
    doPost(req, res);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, java.io.IOException
  {
    MapCacheServer server = MCSServlet.server;
    // A null server means the cache server is not available; the error is returned before any
    // security check.
    if (server == null)
    {
      MCSServlet.reportError(response, MSBundle.getMsg("MAPVIEWER-06036"), null);
      return;
    }
    accessLog.finer("[mcs admin] recevied a request.");
    log.finest("request.getRemoteUser = " + request.getRemoteUser());
    // When role enforcement is off, any caller passes; otherwise the user must be in the map_admin
    // role.
    boolean adminReqOk = !MapperConfig.getEnforceSecurityRoleFlag() || request.isUserInRole("map_admin");
    boolean isValidCSRFToken;
    try {
    	// A validation that throws counts as an invalid token rather than failing the request.
    	isValidCSRFToken = CSRFTokenUtils.validateCSRFTokenFromHeader(request);
    } catch(Exception ex) {
    	isValidCSRFToken = false;
    }
    boolean sameOrigin = (CSRFTokenUtils.sameOrigin(request) && isValidCSRFToken);
    // With role enforcement off, the same-origin and CSRF checks are bypassed too, so only a
    // missing server can reject the request.
    if (!MapperConfig.getEnforceSecurityRoleFlag())
    	sameOrigin = true;
    if (!(adminReqOk && sameOrigin))
    {
      MCSServlet.reportError(response, MSBundle.getMsg("MAPVIEWER-06037"), null);
      return;
    }

    // Set before MPRequestAssembler reads any parameters, so they are decoded as UTF-8.
    request.setCharacterEncoding("UTF-8");

    String ctxPath = request.getContextPath();
    log.finest("Context path is: " + ctxPath);

    MPHttpServletRequest req = MPRequestAssembler.processRequest(request);
    try
    {
      MapCacheRequest mcReq = new MapCacheRequest(req);
      String result = null;
      TileAdminTask task = null;
      // Types 2, 3, 4 and 26 create a task and reply at once with its id and estimates; the other
      // handled types act on the server or an existing task.
      switch (mcReq.requestType)
      {
        case 2:
        case 3:
        case 4:
          task = TileAdminTaskManager.createNewTask(mcReq);
          result = "<request_status>Submitted</request_status>\n" +
                   "<request_id>" + task.id + "</request_id>\n" +
                   task.getEstimatesAsXML();
          break;
        case 6:
          // The server is restarted before the admin request table is cleared.
          MCSServlet.server.restart();
          requestTable.clear();
          break;
        case 7:
          MCSServlet.server.createCacheInstance(mcReq);
          break;
        case 8:
          MCSServlet.server.redefineCacheInstance(mcReq);
          break;
        case 9:
          MCSServlet.server.removeCacheInstance(mcReq);
          break;
        case 10:
          result = MCSServlet.server.getStatus();
          break;
        case 11:
          result = "";
          // A non-negative id selects one task; a negative id lists every task for the data source
          // and map source. An unknown id or no tasks leaves an empty string, which is still sent
          // inside the XML envelope rather than as the success message.
          if (mcReq.adminRequestId >= 0)
          {
            task = TileAdminTaskManager.getTask(mcReq.adminRequestId);
            if (task != null)
              result = task.toXMLString();
          }
          else
          {
            TileAdminTask [] tasks = TileAdminTaskManager.getTasksForTileLayer(
              mcReq.dataSource, mcReq.mapSourceName);
            if (tasks != null)
            {
              for (int i = 0; i < tasks.length; i++)
              {
                result += tasks[i].toXMLString();
              }
            }
          }
          break;
        case 12:
          result = server.getClientConfig(mcReq.mapSourceList,
            mcReq.clientConfigFormat, mcReq.requestURL);
          break;
        case 14:
          server.takeCacheOffline(mcReq.dataSource, mcReq.mapSourceName);
          break;
        case 15:
          server.bringCacheOnline(mcReq.dataSource, mcReq.mapSourceName);
          break;
        case 18:
          // For types 18 to 22, a negative id leaves result null, which is answered with the
          // generic success message.
          if (mcReq.adminRequestId >= 0)
          {
            if (TileAdminTaskManager.removeTask(mcReq.adminRequestId))
              result = "Succeeded.";
            else
              result = "Request not found!";
          }
          break;
        case 19:
          if (mcReq.adminRequestId >= 0)
          {
            if (TileAdminTaskManager.resumeTask(mcReq.adminRequestId))
              result = "Succeeded.";
            else
              result = "Request not found!";
          }
          break;
        case 20:
          if (mcReq.adminRequestId >= 0)
          {
            if (TileAdminTaskManager.stopTask(mcReq.adminRequestId))
              result = "Succeeded.";
            else
              result = "Request not found!";
          }
          break;
        case 21:
          if (mcReq.adminRequestId >= 0)
          {
            if (TileAdminTaskManager.restartTask(mcReq.adminRequestId))
              result = "Succeeded.";
            else
              result = "Request not found!";
          }
          break;
        case 22:
          if (mcReq.adminRequestId >= 0)
          {
            task = TileAdminTaskManager.getTask(mcReq.adminRequestId);
            if (task != null)
              result = task.getEstimatesAsXML();
            else
              result = "Request not found!";
          }
          break;
        case 26:
          task = TileAdminTaskManager.createNewTask(mcReq);
          result = "<request_status>Submitted</request_status>\n" +
                   "<request_id>" + task.id + "</request_id>\n" +
                   "<zipped_cache_url>" + task.getZippedCacheURL() +
                   "</zipped_cache_url>\n" + task.getEstimatesAsXML();
          break;
        default:
          log.warning("Request type not recognized.");
      }
      // Result stays null for types 6 to 9, 14, 15 and unrecognized types.
      if (result == null)
        reportSucceeded(response);
      else
      {
        // client config in formats 0 and 2 is sent as plain text
        if (mcReq.requestType == 12 &&
            (mcReq.clientConfigFormat == 0 ||
             mcReq.clientConfigFormat == 2))
        {
          // The JS callback id and part number come from the assembled request and are used only
          // for this plain-text reply.
          sendTextResponse(result, response, req.getJSCallBackId(),
            req.getPartNumber());
        }
        else
          sendXMLResponse(result, response);
      }
    }
    catch (OMSException oe)
    {
      // Only OMSException is caught here; other exceptions propagate to the container.
      MCSServlet.reportException(response, oe, log, req);
    }
  }

  private void reportSucceeded(HttpServletResponse response)
    throws java.io.IOException
  {
    sendXMLResponse("Succeeded!", response);
  }

  private void sendXMLResponse(String res, HttpServletResponse response)
    throws java.io.IOException
  {
    response.setContentType("text/xml; charset=UTF-8");
    PrintWriter out = response.getWriter();
    // Every XML reply, including the success message, is wrapped in one map_tile_server_response
    // element.
    out.println("<map_tile_server_response>");
    out.println(res);
    out.println("</map_tile_server_response>");
    out.close();
  }

  public static void sendTextResponse(String res,
    HttpServletResponse response, String jsCallBackId, int partNo)
    throws IOException
  {
    if (jsCallBackId != null)
    {
      // With a callback id, the text is wrapped by foiUtil.getJSWrapper together with the part
      // number; without one it is sent unchanged.
      res = foiUtil.getJSWrapper(res, jsCallBackId, partNo);
    }
    response.setContentType("text/plain; charset=UTF-8");
    PrintWriter out = response.getWriter();
    out.println(res);
    out.close();
  }
}
