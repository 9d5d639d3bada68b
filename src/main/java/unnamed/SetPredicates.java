package unnamed;

import java.util.Set;

import io.reactivex.functions.Predicate;

/**
 * Predicates over sets, for filtering streams.
 */
public class SetPredicates {
    /**
     * Passes the items the set holds at the time each is tested.
     */
    public static <T> Predicate<T> containedIn(Set<T> set) {
        return set::contains;
    }
}
