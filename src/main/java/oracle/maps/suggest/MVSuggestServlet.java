package oracle.maps.suggest;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.maps.suggest.repo.RepositoryLoader;
import oracle.maps.suggest.repo.TenantRepository;
import oracle.maps.suggest.util.MGUtil;

import org.apache.lucene.queryparser.classic.ParseException;

/**
 * This servlet is intended to analyze tabular or list data in order to find
 * recommendations of layers that match.
 */
public class MVSuggestServlet extends HttpServlet {

  private static final Logger log = Logger.getLogger("oracle.mapviewer.suggest");

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    ServletContext ctx = config.getServletContext();
    // The attribute must be put in the servlet context before this servlet starts. If it is
    // absent, init only logs and returns, and the servlet still accepts requests.
    MGConfig mgConfig = (MGConfig) ctx.getAttribute("mvsuggestConfig");
    if (mgConfig == null) {
      log.log(Level.SEVERE, "Cannot initialize mvsuggest service. Default layers not found?");
      return;
    }

    log.info("*** Oracle Map Suggestion Server started. ***");

  }

  /**
   * Handles the HTTP <code>GET</code> method by delegating to <code>doPost</code>.
   *
   * @param request servlet request
   * @param response servlet response
   * @throws ServletException if a servlet-specific error occurs
   * @throws IOException if an I/O error occurs
   */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException {
    doPost(request, response);
  }

  /**
   * Handles the HTTP <code>POST</code> method.
   *
   * @param request servlet request
   * @param response servlet response
   * @throws ServletException if a servlet-specific error occurs
   * @throws IOException if an I/O error occurs
   */
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException {
    // Any exception becomes a 500 response carrying its message, with the callback parameter
    // passed through cleanCallbackName.
    try {
      processRequest(request, response);

    } catch (Exception ex) {
      MGUtil.errorResponse(response, 500, ex.getMessage(),
              MGUtil.cleanCallbackName(request.getParameter("callback")));
    }
  }

  /**
   * Returns a short description of the servlet.
   *
   * @return a String containing servlet description
   */
  @Override
  public String getServletInfo() {
    return "Oracle Map Suggestion Server";
  }

  @Override
  public void destroy() {
    log.info("*** Oracle Map Suggestion Server shutting down. ***");
    super.destroy();
  }

  private void processRequest(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException, ParseException {
    // Must run before MGUtil.getRequest reads parameters; the servlet API ignores it afterwards.
    request.setCharacterEncoding("UTF-8");
    MGRequest mgr = MGUtil.getRequest(request);

    if (mgr == null) {
      MGUtil.errorResponse(response, 400, "No data found in the request.",
              MGUtil.cleanCallbackName(request.getParameter("callback")));
      return;
    }
    String tenantId = mgr.getTenantId();
    // The public endpoint serves only the global index. Any tenant id, even an empty one, is
    // refused with 403; tenant requests go through MVSuggestProxyServlet.
    if (tenantId != null) {
      log.fine("Request with tenantId param in public endpoint. Returning 403 status code.");
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
    } else {
      if (mgr == null) {
        throw new ServletException("No data found in the request.");
      }

      log.fine("Using GLOBAL index.");
      TenantRepository global = RepositoryLoader.getGlobalRepository();
      global.processRequest(request, response, mgr);
    }
  }
}
