/*
 * Holds two values of possibly different types, fixed at construction and read back through the
 * two getters.
 */
package Common;

/**
 * Пара значений.
 */
public class Pair<TFirst, TSecond> {

    private final TFirst __First;
    private final TSecond __Second;

    public Pair(TFirst first, TSecond second) {
        __First = first;
        __Second = second;
    }

    public TFirst GetFirst() {
        return __First;
    }

    public TSecond GetSecond() {
        return __Second;
    }
}
