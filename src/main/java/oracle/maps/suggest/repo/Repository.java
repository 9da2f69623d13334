/*
 * Opens a repository rooted at a folder. It derives the folder layout through RepositoryConfig,
 * creates an IndexManager over that layout and names the repository after the folder's last path
 * element, so "/data/cities" is named "cities".
 */
package oracle.maps.suggest.repo;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Repository {
    private static final Logger log = Logger.getLogger("oracle.mapviewer.suggest");

    private RepositoryConfig config;
    private IndexManager indexManager;
    private String name;
    
    /**
     * Create instance that points to a root folder containing the repository info.
     * @param rootFolder 
     */
    public Repository(String rootFolder) {
        this(rootFolder, true);
    }     
    
    /**
     * Unless deleteIndex is false, the existing index is deleted at construction; the one-argument
     * constructor always deletes it.
     */
    public Repository(String rootFolder, boolean deleteIndex) {
        log.log(Level.FINEST, "Opening repository stored in: {0}", rootFolder);
        
        config = new RepositoryConfig();
        config.setRepositoryRootFolder(rootFolder);
        
        indexManager = new IndexManager(config);           
        if (deleteIndex)
            indexManager.deleteIndex();
        
        // use the folder name as the repository name
        this.name = new File(rootFolder).getName();
    }

    public String getName() {
        return name;
    }

    public RepositoryConfig getConfig() {
        return config;
    }
    
    public IndexManager getIndexManager() {
        return indexManager;
    }
    
}
