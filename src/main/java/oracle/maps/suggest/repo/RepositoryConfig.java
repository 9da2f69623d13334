/*
 * Derives a repository's folder layout from its root, joining fixed subfolder names for the index,
 * autocomplete index, configuration, GeoNames data and autofix data to a root path with the
 * platform separator. Setting the root fills in four of the derived folders, and the static
 * helpers give the same paths for any root without an instance. getLayerFileNames lists the layer
 * data files found directly in the root.
 */
package oracle.maps.suggest.repo;

import java.io.File;
import java.io.FilenameFilter;

public class RepositoryConfig {
    private static final String INDEX_ROOT_FOLDER_NAME = "_index_";
    private static final String AUTO_COMPLETE_INDEX_ROOT_FOLDER_NAME = "_autocomplete_";
    private static final String CONFIG_FOLDER_NAME = "_config_";
    private static final String GEONAMES_FOLDER_NAME = "_geonames_";
    private static final String AUTOFIX_FOLDER_NAME = "_autofix_";
    
    /**
     * All paths are empty until setRepositoryRootFolder is called.
     */
    private String repositoryRootFolder = "";
    private String indexRootFolder = "";
    private String autoCompleteIndexRootFolder = "";    
    private String configRootFolder = "";
    private String geoNamesFolder = "";
       
    public RepositoryConfig() {
    }
        
    public String getIndexRootFolder() {
        return indexRootFolder;
    }

    public void setIndexRootFolder(String indexRootFolder) {
        this.indexRootFolder = indexRootFolder;
    }

    public String getAutoCompleteIndexRootFolder() {
        return autoCompleteIndexRootFolder;
    }

    public void setAutoCompleteIndexRootFolder(String autoCompleteIndexRootFolder) {
        this.autoCompleteIndexRootFolder = autoCompleteIndexRootFolder;
    }

    public String getRepositoryRootFolder() {
        return repositoryRootFolder;
    }

    /**
     * Overwrites any folder set earlier through the individual setters, so those must be called
     * afterwards to take effect. With root "/repo" and "/" as separator, the index folder becomes
     * "/repo/_index_". The autofix folder is not derived here.
     */
    public void setRepositoryRootFolder(String repositoryRootFolder) {
        this.repositoryRootFolder = repositoryRootFolder;
        this.setIndexRootFolder(repositoryRootFolder + File.separatorChar + INDEX_ROOT_FOLDER_NAME);
        this.setAutoCompleteIndexRootFolder(repositoryRootFolder + File.separatorChar + AUTO_COMPLETE_INDEX_ROOT_FOLDER_NAME);
        this.setConfigRootFolder(repositoryRootFolder + File.separatorChar + CONFIG_FOLDER_NAME);
        this.setGeoNamesFolder(repositoryRootFolder + File.separatorChar + GEONAMES_FOLDER_NAME);
    }
    
    public String[] getLayerFileNames() {
        File f = new File(repositoryRootFolder);

        String[] files = f.list(new FilenameFilter() {
            @Override
            public boolean
                accept(File dir, String name) {
                // A name qualifies when ".json" occurs anywhere in it and "config.json" does not,
                // so "roads.json" is listed and "roads_config.json" is not.
                int idx = name.lastIndexOf(".json");
                if (idx < 0) {
                    return false;
                } else {
                    idx = name.indexOf("config.json");
                    return idx < 0;
                }
            }
        });
        
        // File.list returns null when the root is not a readable directory.
        return files;
    }

    public String getConfigRootFolder() {
        return configRootFolder;
    }

    public void setConfigRootFolder(String configRootFolder) {
        this.configRootFolder = configRootFolder;
    }

    public String getGeoNamesFolder() {
        return geoNamesFolder;
    }

    public void setGeoNamesFolder(String geoNamesFolder) {
        this.geoNamesFolder = geoNamesFolder;
    }
    
    public String getAlternateNamesFile() {
        // Resolves against the GeoNames folder, which setRepositoryRootFolder sets.
        return this.geoNamesFolder + File.separator + "alternateNames.json";
    }
    
    public static String getConfigurationFolderForRootPath(String rootPath) {
        return rootPath + File.separatorChar + CONFIG_FOLDER_NAME;
    }
    
    public static String getConfigFolderFor(String path) {
        return path + File.separator + CONFIG_FOLDER_NAME;
    }
    
    public static String getAutofixFolderFor(String path) {
        return path + File.separator + AUTOFIX_FOLDER_NAME;
    }
    
    public static String getIndexFolderName() {
        return INDEX_ROOT_FOLDER_NAME;
    }
    
    public static String getAutoCompleteIndexFolderName() {
        return AUTO_COMPLETE_INDEX_ROOT_FOLDER_NAME;
    }
}
