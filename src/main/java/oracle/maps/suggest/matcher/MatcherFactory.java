package oracle.maps.suggest.matcher;

public class MatcherFactory {

    /**
     * This method provides the possibility of having alternative
     * matching algorithms. Currently there only is one implemented
     * 
     * @param nameOrAlgorithm
     * @return
     */
    public static Matcher getMatcher( String nameOrAlgorithm) {
        // The argument is ignored. Every call returns a new DefaultMatcher, so callers never share
        // matcher state.
        return new DefaultMatcher();
    } 

}
