/*
 * Produces a default layer configuration as JSON text by filling placeholders in a template file
 * read from the catalogs folder. The constructor does all the work. It reads the template as
 * UTF-8, then replaces each placeholder with values from the LayerConfig: map center, layer names,
 * key and info columns, boost values and the map universe. Any exception while reading or filling
 * is swallowed. getConfigurationString then returns null if reading failed, or partly filled text
 * if filling stopped midway.
 */
package oracle.maps.suggest.util;

import java.io.InputStream;
import java.util.List;

import oracle.maps.suggest.repo.LayerConfig;

public class DefaultLayerConfiguration {
    
    private final String LAYER_TEMPLATE_FILE = "layer_config_template.json";
    private final LayerConfig layerConfig;
    private String configurationStr;

    public DefaultLayerConfiguration(LayerConfig layerConfig) {
        this.layerConfig = layerConfig;
        generateDefaultConfiguration();
    }

    private void generateDefaultConfiguration() {
        String catalogsFolder = MVSuggestContextListener.getCatalogsFolder();
        // The folder string is joined without a separator, so it must already end with one.
        String layerConfigTemplate = catalogsFolder + LAYER_TEMPLATE_FILE;

        InputStream cis = null;
        try {
            cis = MGUtil.openFile(layerConfigTemplate);
            byte[] configData = MGUtil.readAllBytes(cis);
            configurationStr = new String(configData, "UTF-8");
            customizeDefaultLayer();

        } catch (Exception ex) {
        }

    }

    private void customizeDefaultLayer() {
        // replaceAll treats its first argument as a regex, and "$" and "\" in the replacement as
        // special, so names are put in with replace, which takes both literally.
        configurationStr = configurationStr.replaceAll("MAP_CENTER", getMapCenter(layerConfig.getLayerMBR()));
        configurationStr = configurationStr.replace("LAYER_NAME", layerConfig.getLayerName());

        // Underscores become spaces and each word gets an upper-case first letter, so "us_states"
        // is shown as "Us States".
        String cnName = toTitleCase(layerConfig.getLayerName());
        configurationStr = configurationStr.replace("CN_LAYER", "\"" + cnName + "\"");

        if (layerConfig.getDefaultCountry() != null) {
            configurationStr = configurationStr.replace("DEFAULT_COUNTRY", layerConfig.getDefaultCountry());
        } else {
            // Without a default country the whole template entry, trailing comma included, is
            // removed, which only matches if the template uses exactly this spacing.
            configurationStr = configurationStr.replaceAll("\"defaultCountry\": \"DEFAULT_COUNTRY\",", "");
        }

        if (layerConfig.getIdColumn() != null) {
            configurationStr = configurationStr.replace("KEY_COLUMNS", "\"" + layerConfig.getIdColumn() + "\"");
        } else {
            configurationStr = configurationStr.replaceAll("KEY_COLUMNS", "");
        }
        
        List<String> attrNames = layerConfig.getAttrNames();
        
        if (attrNames != null && !attrNames.isEmpty()) {

            StringBuilder columns = new StringBuilder();
            StringBuilder boostValues = new StringBuilder();
            // The stages run element by element in order, building columns like "name","pop", and
            // boost values like "name":1.0,"pop":1.0, each with one trailing comma that the
            // substrings below cut off.
            attrNames.stream().map((attribute) -> {
                columns.append("\"");
                columns.append(attribute);
                return attribute;
            }).map((attribute) -> {
                columns.append("\",");
                boostValues.append("\"");
                boostValues.append(attribute);
                return attribute;
            }).map((item) -> {
                boostValues.append("\":");
                return item;
            }).forEach((item) -> {
                boostValues.append("1.0,");
            });

            configurationStr = configurationStr.replace("INFO_COLUMNS", columns.substring(0, columns.length() - 1));
            configurationStr = configurationStr.replace("BOOST_VALUES",
                    boostValues.substring(0, boostValues.length() - 1));
        } else {
            configurationStr = configurationStr.replaceAll("INFO_COLUMNS", "");
            configurationStr = configurationStr.replaceAll("BOOST_VALUES", "");
        }

        if (layerConfig.isGeodetic()) {
            configurationStr = configurationStr.replaceAll("UNIVERSE_NAME", "elocation");
            configurationStr = configurationStr.replaceAll("UNIVERSE_DEFINITION", "");
        } else {
            String universeName = "elocation";
            String universeInfo = "";

            // Non-geodetic layers with an extent get their own universe; those without one fall
            // back to elocation with no definition.
            if (layerConfig.getLayerMBR() != null) {
                universeName = "custom_universe";

                universeInfo = "    {\n"
                        + "        \"dn\":\"" + universeName + "\",\n"
                        + "        \"srid\" : " + ((layerConfig.getSrid() != 0) ? layerConfig.getSrid() : 8307) + ",\n"
                        + "        \"bounds\" : [" + getBounds(layerConfig.getLayerMBR()) + "],\n"                        
                        + "        \"numberOfZoomLevels\": 10\n"
                        + "    }";
            }

            configurationStr = configurationStr.replaceAll("UNIVERSE_NAME", universeName);
            configurationStr = configurationStr.replaceAll("UNIVERSE_DEFINITION", universeInfo);
        }
    }
    
    private String getBounds(Double[] bbox) {
                        
        // For [10.3, 20.7, 30.2, 40.1], lower = 10 - 2 = 8 and upper = 41 + 2 = 43, giving "8,8,43,43".
        int lower = (int) Math.floor(Math.min(bbox[0], bbox[1])) - 2;
        int upper = (int) Math.ceil(Math.max(bbox[2], bbox[3])) + 2;

        // The same lower and upper values are used for both axes, so the bounds always form a
        // square.
        return lower + "," + lower + "," + upper + "," + upper;
    }

    private String toTitleCase(String input) {
        // An empty name, or one made only of underscores, leaves a single empty token; charAt(0)
        // then throws, which ends the filling early.
        input = input.replaceAll("_", " ").trim();
        String[] tokens = input.split(" +");

        StringBuilder sb = new StringBuilder();

        for (String token : tokens) {
            sb.append(Character.toUpperCase(token.charAt(0)));

            if (token.length() > 1) {
                sb.append(token.substring(1));
            }

            sb.append(" ");
        }

        return sb.toString().trim();
    }

    private String getMapCenter(Double[] mbr) {
        if (mbr == null)
            return "100,38";

        try {
            // Averages x from indexes 0 and 2 and y from 1 and 3, so [0, 10, 20, 30] gives
            // "10.0,20.0"; a shorter array or a null element falls into the catch and the default
            // center.
            Double x = (mbr[0] + mbr[2]) / 2;
            Double y = (mbr[1] + mbr[3]) / 2;

            return round(x, 4) + "," + round(y, 4);
        } catch (Exception e) {
            return "100,38";
        }
    }

    public static double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }

        // With 4 places, 12.345678 becomes 123456.78, rounds to 123457 and divides back to
        // 12.3457.
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        return (double) Math.round(value) / factor;
    }

    public String getConfigurationString() {
        return this.configurationStr;
    }
    
}
