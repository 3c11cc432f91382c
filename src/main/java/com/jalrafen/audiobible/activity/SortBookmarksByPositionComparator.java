/*
 * Orders Bookmark objects by passing each pair to BookmarksActivity.sortByPosition through one
 * shared instance. Each java.util.function overload converts its argument with the matching j$
 * wrapper and calls the j$.util.function overload, which hands this instance to a Comparator$_CC
 * default helper.
 */
package com.jalrafen.audiobible.activity;

import com.jalrafen.audiobible.data.usercontent.Bookmark;

import j$.$r8$wrapper$java$util$function$Function$_V_WRP;
import j$.$r8$wrapper$java$util$function$ToDoubleFunction$_V_WRP;
import j$.$r8$wrapper$java$util$function$ToIntFunction$_V_WRP;
import j$.$r8$wrapper$java$util$function$ToLongFunction$_V_WRP;
import j$.util.Comparator$_CC;
import j$.util.function.Function;
import j$.util.function.ToDoubleFunction;
import j$.util.function.ToIntFunction;
import j$.util.function.ToLongFunction;

import java.util.Comparator;

public final class SortBookmarksByPositionComparator implements Comparator {
    /**
     * The constructor is private, so this is the only instance; with no fields it can be reused by
     * every sort.
     */
    public static final SortBookmarksByPositionComparator INSTANCE = new SortBookmarksByPositionComparator();

    private SortBookmarksByPositionComparator() {
    }

    /**
     * Both arguments are cast to Bookmark, so any other type throws ClassCastException before
     * sortByPosition runs; a negative result places obj ahead of obj2.
     */
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        return BookmarksActivity.sortByPosition((Bookmark) obj, (Bookmark) obj2);
    }

    /**
     * Per the Comparator contract, a pair this class ranks at -1 ranks positive in the returned
     * comparator, so their order flips.
     */
    @Override // java.util.Comparator
    public Comparator reversed() {
        return Comparator$_CC.$default$reversed(this);
    }

    public Comparator thenComparing(Function function) {
        return Comparator$_CC.$default$thenComparing(this, function);
    }

    public Comparator thenComparing(Function function, Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, function, comparator);
    }

    /**
     * The given comparator is consulted only for pairs that sortByPosition reports as 0, acting as
     * a tie-breaker.
     */
    @Override // java.util.Comparator
    public Comparator thenComparing(Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, comparator);
    }

    /**
     * Converting to the j$ Function makes the call resolve to the j$ overload rather than back to
     * this method, which would otherwise call itself.
     */
    @Override // java.util.Comparator
    public Comparator thenComparing(java.util.function.Function function) {
        return thenComparing($r8$wrapper$java$util$function$Function$_V_WRP.convert(function));
    }

    @Override // java.util.Comparator
    public Comparator thenComparing(java.util.function.Function function, Comparator comparator) {
        return thenComparing($r8$wrapper$java$util$function$Function$_V_WRP.convert(function), comparator);
    }

    public Comparator thenComparingDouble(ToDoubleFunction toDoubleFunction) {
        return Comparator$_CC.$default$thenComparingDouble(this, toDoubleFunction);
    }

    @Override // java.util.Comparator
    public Comparator thenComparingDouble(java.util.function.ToDoubleFunction toDoubleFunction) {
        return thenComparingDouble($r8$wrapper$java$util$function$ToDoubleFunction$_V_WRP.convert(toDoubleFunction));
    }

    public Comparator thenComparingInt(ToIntFunction toIntFunction) {
        return Comparator$_CC.$default$thenComparingInt(this, toIntFunction);
    }

    @Override // java.util.Comparator
    public Comparator thenComparingInt(java.util.function.ToIntFunction toIntFunction) {
        return thenComparingInt($r8$wrapper$java$util$function$ToIntFunction$_V_WRP.convert(toIntFunction));
    }

    public Comparator thenComparingLong(ToLongFunction toLongFunction) {
        return Comparator$_CC.$default$thenComparingLong(this, toLongFunction);
    }

    /**
     * Same convert-then-delegate path as the other java.util.function overloads, here for a long
     * key used as a tie-breaker.
     */
    @Override // java.util.Comparator
    public Comparator thenComparingLong(java.util.function.ToLongFunction toLongFunction) {
        return thenComparingLong($r8$wrapper$java$util$function$ToLongFunction$_V_WRP.convert(toLongFunction));
    }
}
