/*
 * Keeps geographic tags in a map keyed by tag name and sorts relationship triples into a class
 * hierarchy and a containment hierarchy, each seeded with the shared Place tag as a root whose
 * parent is null. The add methods register each triple's tags and pass the triple to the hierarchy
 * that matches its relationship. Tag lookup tries the exact name first, then aliases, and then, in
 * getBestMatchTag, an in-memory Lucene full-text index. That index exists only after buildTagIndex
 * has run, and it holds only the tags present at that moment. toJsonString joins the JSON of both
 * hierarchies into one object.
 */
package oracle.maps.suggest.ontology;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.RAMDirectory;

/**
 * Maintains geographic tags and their class and containment hierarchies.
 */
public class GeoOntology {
    private static final Logger log = Logger.getLogger( "oracle.mapviewer.suggest");
     
    /**
     * One static instance, shared by every ontology; the constructor stores it under the key
     * "Place" and makes it the root of both hierarchies.
     */
    public static final GeoTag Place = new GeoTag("Place");
    
    /**
     * Keyed by GeoTag.name; adding a tag whose name is already present replaces the stored
     * instance.
     */
    private final HashMap<String, GeoTag> tags = new HashMap<String, GeoTag>();
    
    private final GeoHierarchy classHierarchy = new GeoHierarchy(Relationship.SUB_CLASS_OF);
    private final GeoHierarchy containmentHierarchy = new GeoHierarchy(Relationship.CONTAINED_IN);
    
    /**
     * Stays null until buildTagIndex succeeds, and is set back to null if building fails; while it
     * is null, getBestMatchTag finds only exact names and aliases.
     */
    private RAMDirectory tagIndex = null;
    
    public GeoOntology(){
        tags.put( "Place", Place);
        
        // Defaults include "Place"
        classHierarchy.addTriple( 
                new GeoTriple( // Place is not a sub-class of anything
                    Place, 
                    Relationship.SUB_CLASS_OF, 
                    null));
        containmentHierarchy.addTriple( 
                new GeoTriple( // Place is not contained
                    Place, 
                    Relationship.CONTAINED_IN, 
                    null));
    }
       
    private GeoTag addTag(GeoTag c) {
        // Map.put replaces any earlier tag of the same name, so getTag returns the instance from
        // the most recent triple that named it.
        return tags.put( c.name, c);
    }
    
    public GeoTag getTag( String cName) {
        GeoTag tag = tags.get( cName);
        
        if ( tag != null) {
            return tag;
        }
        
        // need to look at the aliases ... slow!
        for (GeoTag t : tags.values()) {
            // A linear scan over all tags; if two tags share an alias, HashMap iteration order
            // decides which one is returned.
            if ( t.hasAlias( cName)) {
                return t;
            }
        }
        
        return null;
    }
    
    /**
     * Find the most probable GeoTag for the supplied string.
     * 
     * @param columnName
     * @return the best matching GeoTag, or null if none is found
     */
    
    public GeoTag getBestMatchTag( String columnName) {
        // first try to look up the best GeoTag by name or aliases (exact match)
        GeoTag tag = getTag( columnName);
        if ( tag != null) {
            return tag;
        }
        
        if (tagIndex == null ) {
            return null;
        }
        
        DirectoryReader directoryReader = null;
   
        try {
            // The empty stop-word set keeps short words such as "of" or "in" as searchable tokens;
            // the index is built with the same analyzer settings, so query and indexed tokens line
            // up.
            Analyzer analyzer = new StandardAnalyzer(CharArraySet.EMPTY_SET);

            // Column names that contain query syntax, such as an unbalanced parenthesis, make
            // parse throw; the catch below logs the exception and the method returns null.
            Query query = new QueryParser("content", analyzer).parse( columnName);

            directoryReader = DirectoryReader.open( tagIndex);

            IndexSearcher searcher = new IndexSearcher( directoryReader);
            // Up to ten hits are fetched, but only the top-scoring one is used.
            TopDocs topDocs = searcher.search( query, 10); 
            ScoreDoc[] hits = topDocs.scoreDocs; 

            if ( hits != null && hits.length > 0) {
                Document doc = searcher.doc( hits[0].doc);
                // The stored "id" holds the tag name, so getTag maps the hit back to the live tag
                // object.
                return getTag( doc.get("id") );
            } 
                
        } catch (Exception ex){
            log.log(Level.WARNING, null, ex);
        } finally {
            // A fresh reader is opened on every call and is always closed here, whether the search
            // succeeds or fails.
            if (directoryReader != null) {
                try {
                    directoryReader.close();
                } catch ( IOException ex) {
                    log.log(Level.WARNING, null, ex);
                }
            }
        }
        return null;
    }
    
    public boolean hasTag(String cName) {
        return (tags.get(cName) != null);
    }

    public GeoHierarchy getClassHierarchy() {
        return classHierarchy;
    }
    
    public GeoHierarchy getContainmentHierarchy() {
        return containmentHierarchy;
    }
        
    public GeoOntology add( GeoTriple t) {    
        // The subject is always registered; the object is skipped when null, as it is for root
        // triples.
        addTag( t.getSubject());
        
        if( t.getObject() != null) {
            addTag( t.getObject());        
        }
        
        // A relationship that is neither CONTAINED_IN nor SUB_CLASS_OF still registers its tags
        // but joins no hierarchy.
        if ( t.getRelationship() == Relationship.CONTAINED_IN) {
            containmentHierarchy.addTriple(t); 
        } else if ( t.getRelationship() == Relationship.SUB_CLASS_OF) {
            classHierarchy.addTriple(t);
        }

        return this;
    }
    
    /**
     * Add Triple 
     * 
     * @param subject
     * @param relationship
     * @param object
     * @return
     */
    public GeoOntology add(String subject, String relationship, String object) {
        // Because all three strings must be non-null, this overload cannot add a root triple with
        // a null object.
        if (subject == null || relationship == null || object == null) {
            log.log( Level.WARNING, "Attempting to add a ontology triple with null value(s).");
            return this;
        }

        GeoTag subTag = new GeoTag(subject, GeoTag.getDisplayName(subject));
        Relationship rel = Relationship.getRelationship( relationship);
        GeoTag objTag = new GeoTag(object, GeoTag.getDisplayName(object));

        add( new GeoTriple( subTag, rel, objTag));     

        return this;
    }
        
    public String toJsonString() {
        StringBuilder sb = new StringBuilder( 4 * 1024);
              
        sb.append("{\n");
        
        // The class hierarchy is always written; the containment hierarchy is added after a comma
        // only when it yields non-null JSON.
        String classes = classHierarchy.toJsonString();
        sb.append( classes);
                
        String containment = containmentHierarchy.toJsonString();
        if ( containment != null) {
            sb.append(",\n").append(containment);
        }
        
        sb.append("}");
        
        return sb.toString();
    }
    
    /**
     * The name index is a tiny memory index that aims to speed
     * up getBestMatchTag()
     * Note: if any new GeoTag is added after this index is created,
     * that GeoTag will not be indexed. In other words, call this method
     * only after adding all new GeoTags to the ontology.
     */
    
    
    public void buildTagIndex() {
        if (tagIndex == null) {
            tagIndex = new RAMDirectory(); // builds in-memory index
        }
        
        IndexWriter writer = null;
        IndexWriterConfig config = new IndexWriterConfig(new StandardAnalyzer(CharArraySet.EMPTY_SET));

        try {
            writer = new IndexWriter( tagIndex, config);

            for (GeoTag tag : tags.values()) {
                Document doc = new Document();
                // StringField is indexed as a single untokenized value and is stored, so the exact
                // tag name can be read back from a hit.
                doc.add(new StringField("id", tag.name, Field.Store.YES));
                
                String aliases = tag.getAllAliases();
                String contents = tag.displayName;
                
                // The aliases are appended to the display name in one text field, so a query that
                // matches any alias scores this tag.
                if (aliases != null && aliases.length() > 0){
                    contents = contents + " " + aliases;
                }

                doc.add(new TextField("content", contents, Field.Store.NO));
                writer.addDocument(doc);
            }

        }
        catch (IOException ex) {
            log.log(Level.WARNING, null, ex);
            // Dropping the directory after a failure makes getBestMatchTag fall back to exact-name
            // lookup instead of searching a partial index.
            tagIndex = null;
        } finally {
            if (writer != null) {
                try {
                    writer.close(); 
                } catch (Exception ex) {
                    log.log(Level.WARNING,"Cannot close index writer.", ex);
                }
            }
        }
    }
        
}
