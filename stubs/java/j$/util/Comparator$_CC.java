/*
 * Stand-in for the core-library-desugaring runtime (j$): the default methods of java.util.Comparator,
 * as static helpers that desugared comparators call with themselves as the first argument.
 */
package j$.util;

import java.util.Comparator;

import j$.util.function.Function;
import j$.util.function.ToDoubleFunction;
import j$.util.function.ToIntFunction;
import j$.util.function.ToLongFunction;

public final class Comparator$_CC {
    private Comparator$_CC() {
    }

    public static <T> Comparator<T> $default$reversed(Comparator<T> comparator) {
        return java.util.Collections.reverseOrder(comparator);
    }

    /**
     * Neither a null other here nor a null key in the methods below is rejected: the
     * NullPointerException comes only when a compare ties, whereas java.util.Comparator's
     * thenComparing methods throw it at the call.
     */
    public static <T> Comparator<T> $default$thenComparing(Comparator<T> comparator, Comparator<? super T> other) {
        return (a, b) -> {
            int result = comparator.compare(a, b);
            return result != 0 ? result : other.compare(a, b);
        };
    }

    public static <T, U extends Comparable<? super U>> Comparator<T> $default$thenComparing(Comparator<T> comparator, Function<? super T, ? extends U> key) {
        return $default$thenComparing(comparator, (a, b) -> key.apply(a).compareTo(key.apply(b)));
    }

    public static <T, U> Comparator<T> $default$thenComparing(Comparator<T> comparator, Function<? super T, ? extends U> key, Comparator<? super U> keyComparator) {
        return $default$thenComparing(comparator, (a, b) -> keyComparator.compare(key.apply(a), key.apply(b)));
    }

    public static <T> Comparator<T> $default$thenComparingDouble(Comparator<T> comparator, ToDoubleFunction<? super T> key) {
        return $default$thenComparing(comparator, (a, b) -> Double.compare(key.applyAsDouble(a), key.applyAsDouble(b)));
    }

    public static <T> Comparator<T> $default$thenComparingInt(Comparator<T> comparator, ToIntFunction<? super T> key) {
        return $default$thenComparing(comparator, (a, b) -> Integer.compare(key.applyAsInt(a), key.applyAsInt(b)));
    }

    public static <T> Comparator<T> $default$thenComparingLong(Comparator<T> comparator, ToLongFunction<? super T> key) {
        return $default$thenComparing(comparator, (a, b) -> Long.compare(key.applyAsLong(a), key.applyAsLong(b)));
    }
}
