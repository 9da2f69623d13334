package oracle.maps.suggest.bi;

/**
 * A name and its value, the type of a BIEntry's indexed fields.
 */
public class NameValue<N, V> {
}
