/*
 * Answers autocomplete requests by searching the autocomplete indexes of one or more repositories.
 * getSuggestions lowercases the text and builds a query from it with buildQuery. It then searches
 * either the single repository's searcher or a MultiReader over all available readers, optionally
 * restricted to one layer by getFilter. Hits are reduced to one per id, names are capitalized, and
 * entries whose name starts with the typed text are moved ahead of the rest.
 */
package oracle.maps.suggest.suggester;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.maps.suggest.repo.IndexManager;
import oracle.maps.suggest.repo.Repository;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

public class Suggester {
    
    private Repository[] repositories;

    public Suggester(Repository... repositories) {

        this.repositories = repositories;
    }

    public List<SuggestEntry> getSuggestions(String text, int hits, String filterLayer) throws ParseException,
            IOException {

        text = text.toLowerCase();

        Query query = buildQuery(text);
        IndexSearcher searcher = null;

        // With a single repository its own searcher is used and nothing is closed afterwards.
        if (repositories.length == 1) {
            searcher = repositories[0].getIndexManager().getAutoCompleteIndexSearcher();
        } else {
            // multiple indices - searching in all of them

            IndexReader[] readers = new IndexReader[repositories.length];
            int readerCount = 0;

            for (Repository repository : repositories) {
                IndexReader currentReader = repository.getIndexManager().getAutoCompleteIndexReader();
                if (currentReader != null) {
                    // Repositories without a reader are skipped, and the array is trimmed to the
                    // readers actually found.
                    readers[readerCount++] = currentReader;
                }
            }

            MultiReader multiReader = new MultiReader(Arrays.copyOf(readers, readerCount), false);
            searcher = new IndexSearcher(multiReader);
        }

        // hits caps how many documents come back; a null filterLayer passes a null filter.
        IndexManager.SearchResults sr = new IndexManager.SearchResults(searcher, query, getFilter(filterLayer), hits);

        TopDocs td = sr.getTopDocs();

        List<SuggestEntry> results = new ArrayList<>();
        List<String> keys = new ArrayList<>();

        int positionOrder = 0;

        for (ScoreDoc currentDocument : td.scoreDocs) {

                Document doc = searcher.doc(currentDocument.doc);
                String geoKey = doc.get("id");

                // Only the first hit per id is kept, so a main term and its alternate-name
                // documents sharing an id yield one suggestion; documents with no id also collapse
                // into one, since null is matched like any other key.
                if (!keys.contains(geoKey)) {
                    keys.add(geoKey);

                    String name = doc.get("contentstr");

                    // When several stored contentstr values exist, the last one containing the
                    // lowercased text wins; otherwise the first stored value is kept.
                    for (String fieldValue : doc.getValues("contentstr")) {
                        
                        if (fieldValue.contains(text)) {
                            name = fieldValue;
                        }
                    }

                    String country = doc.get("country");
                    String layer = doc.get("layer");
                    String capitalizedName = capitalize(name);
                    SuggestEntry entry = new SuggestEntry(geoKey, capitalizedName, country, layer);

                    // Prefix matches are inserted at positionOrder, keeping their hit order at the
                    // front: for "york", hits "new york" then "yorkshire" give Yorkshire first,
                    // then New York.
                    if (name.startsWith(text)) {
                        results.add(positionOrder++, entry);
                    } else {
                        results.add(entry);
                    }

                }
        }

        if (repositories.length > 1) // releases the MultiReader's references to the sub-readers
            searcher.getIndexReader().close();

        return results;
    }

    private Query buildQuery(String data) throws ParseException {

        // Trimming first means the split below never yields an empty leading word.
        String geoName = data.trim();
        geoName = QueryParser.escape(geoName);

        BooleanQuery.Builder wholeQuery = new BooleanQuery.Builder();

        // First optional clause: the whole text with a trailing wildcard, parsed on "contentstr".
        // Its spaces are escaped too, so "new yo" stays one prefix of the whole term.
        Query beginQuery = new QueryParser("contentstr", IndexManager.getAnalyzer()).parse(
                geoName.replace(" ", "\\ ") + "*");
        wholeQuery.add(beginQuery, BooleanClause.Occur.SHOULD);

        BooleanQuery.Builder bq = new BooleanQuery.Builder();
        QueryParser parser = new QueryParser("content", IndexManager.getAnalyzer());

        // Second optional clause: every space-separated word must match "content", with the last
        // word as a prefix. "new yo" (or "new  yo") requires new and yo*.
        String[] terms = geoName.split("\\s+");
        for (int termCount = 0; termCount < terms.length; termCount++) {
            String currentTerm = terms[termCount];

            if (termCount == terms.length - 1) { // last term - complete it
                currentTerm = currentTerm + "*";
            }

            Query q = parser.parse(currentTerm);
            bq.add(q, BooleanClause.Occur.MUST);
        }

        // Both clauses are SHOULD, so a document matching either one is returned, and one matching
        // both gets both clause scores added.
        wholeQuery.add(bq.build(), BooleanClause.Occur.SHOULD);

        return wholeQuery.build();
    }

    private Query getFilter(String layerName) {

        TermQuery query = null;

        if (layerName != null) {
            query = new TermQuery(new Term("layer", layerName));
        }

        return query;
    }

    /**
     * Splits on single spaces and then on hyphens, and uppercases the first character of each
     * piece while leaving the rest unchanged: "new york-city" becomes "New York-City". Because
     * String.split drops trailing empty pieces, a trailing space or hyphen is lost, so "ab-"
     * becomes "Ab".
     */
    private String capitalize(String input) {
        StringBuilder result = new StringBuilder(input.length());
        String[] words = input.split(" ");

        int l = words.length;
        for (int i = 0; i < l; i++) {
            if (i > 0)
                result.append(" ");

            String[] hypenWords = words[i].split("-");

            int m = hypenWords.length;
            for (int j = 0; j < m; j++) {
                if (j > 0)
                    result.append("-");

                if (!hypenWords[j].isEmpty()) // empty between two spaces or hyphens
                    result.append(Character.toUpperCase(hypenWords[j].charAt(0)))
                            .append(hypenWords[j].substring(1));
            }

        }
        return result.toString();
    }

}
