/* Stand-in for the core-library-desugaring runtime (j$): turns a java.util.function.ToLongFunction into its j$ twin. */
package j$;

public final class $r8$wrapper$java$util$function$ToLongFunction$_V_WRP {
    private $r8$wrapper$java$util$function$ToLongFunction$_V_WRP() {
    }

    public static <T> j$.util.function.ToLongFunction<T> convert(java.util.function.ToLongFunction<T> function) {
        return function == null ? null : function::applyAsLong;
    }
}
