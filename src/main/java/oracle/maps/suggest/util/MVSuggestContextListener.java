/*
 * Ties the suggest service to the servlet container's lifecycle. On start it resolves the catalogs
 * folder, builds and loads the configuration, shares it through a context attribute and hands it
 * to the repository loader; on stop it tells the loader to release what it holds. The folder path
 * is kept in a static field so code without the servlet context can still find it.
 */
package oracle.maps.suggest.util;

import java.io.File;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.maps.suggest.MGConfig;
import oracle.maps.suggest.repo.RepositoryLoader;

/**
 * Starts the suggest service with the web application: reads the configuration from the
 * application's WEB-INF/catalogs folder, publishes it as the context attribute "mvsuggestConfig"
 * and loads the repositories. They are released when the application stops.
 */
public class MVSuggestContextListener implements ServletContextListener {
    private static final Logger log = Logger.getLogger("oracle.mapviewer.suggest");
    private static String catalogsFolder;

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext ctx = sce.getServletContext();
        // The trailing separator lets callers append a file name directly to the returned folder.
        catalogsFolder = new File(ctx.getRealPath("/WEB-INF/catalogs")).getPath() + File.separator;
        log.info("Starting the suggest service from " + catalogsFolder);
        MGConfig mgConfig = new MGConfig(catalogsFolder);
        mgConfig.loadConfigFile(null);
        ctx.setAttribute("mvsuggestConfig", mgConfig);
        // The configuration is already loaded and published when the repositories are initialised
        // from it.
        RepositoryLoader.init(mgConfig);
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        RepositoryLoader.destroy();
    }

    /**
     * The catalogs folder of the running application, ending with a file separator; null before
     * the application has started.
     */
    public static String getCatalogsFolder() {
        return catalogsFolder;
    }
}
