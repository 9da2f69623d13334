/*
 * Maps layer column names to lists of ontology mapping strings. Both adding and lookup lowercase
 * the column name, so matching is case-insensitive.
 */
package oracle.maps.suggest.ontology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OntologyMappingsForLayer {
    private final HashMap<String, List<String>> mappings = new HashMap<String, List<String>>();

    public void addOntologyMapping(String layerColumn, String ontologyMapping) {
        if (layerColumn == null) {
            return;
        }
        
        // Because keys are lowercased, "CITY" and "city" share one list; a mapping added twice is
        // stored twice.
        layerColumn = layerColumn.toLowerCase();

        List<String> ontologyMappingList = mappings.get(layerColumn);

        if (ontologyMappingList == null) {
            ontologyMappingList = new ArrayList<String>();
            mappings.put(layerColumn, ontologyMappingList);
        }

        ontologyMappingList.add(ontologyMapping);

    }

    /**
     * Returns the stored list itself, or null for a null or unmapped column.
     */
    public List<String> getOntologyMapping(String layerColumn) {
        if (layerColumn != null) {
            return mappings.get(layerColumn.toLowerCase());
        }
        return null;
    }
}
