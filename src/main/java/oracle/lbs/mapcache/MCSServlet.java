/*
 * Servlet that, at start-up, stores the security flag from the web application's context and
 * creates the single static cache server; its static helpers write failures as an XML error
 * element for the map cache servlets.
 */
package oracle.lbs.mapcache;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.lbs.mapserver.core.MapperConfig;
import oracle.mapviewer.share.OMSException;

/**
 * The map cache server servlet. Loaded on start-up, it creates the cache server that
 * AdminServlet administers and reads the context parameter enforce_security_role.
 */
public class MCSServlet extends HttpServlet
{
  /** The running cache server; null until init. */
  public static MapCacheServer server = null;

  public void init(ServletConfig config) throws ServletException
  {
    // super.init keeps the config, so getServletConfig and getServletContext work later.
    super.init(config);
    // Set before the server is created; an absent parameter reads as false.
    MapperConfig.setEnforceSecurityRoleFlag(Boolean.parseBoolean(
      config.getServletContext().getInitParameter("enforce_security_role")));
    server = new MapCacheServer();
  }

  /**
   * Answers with an error element holding message. request is the request answered, may be null.
   */
  public static void reportError(HttpServletResponse response, String message,
    HttpServletRequest request) throws IOException
  {
    // Content type is set before getWriter so that the UTF-8 charset applies to the writer.
    response.setContentType("text/xml; charset=UTF-8");
    PrintWriter out = response.getWriter();
    out.println("<map_tile_server_response>");
    // & is replaced first, so the &lt; just made is not escaped again: "a<b&c" becomes
    // "a&lt;b&amp;c".
    out.println("<error>" + message.replace("&", "&amp;").replace("<", "&lt;") + "</error>");
    out.println("</map_tile_server_response>");
    out.close();
  }

  /**
   * Logs the exception's message to log and answers with its message in an error element.
   */
  public static void reportException(HttpServletResponse response, OMSException e, Logger log,
    HttpServletRequest request) throws IOException
  {
    log.warning("map cache request failed: " + e.getMessage());
    reportError(response, e.getMessage(), request);
  }
}
