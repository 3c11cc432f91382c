/* Stand-in for the core-library-desugaring runtime (j$): turns a java.util.function.ToIntFunction into its j$ twin. */
package j$;

public final class $r8$wrapper$java$util$function$ToIntFunction$_V_WRP {
    private $r8$wrapper$java$util$function$ToIntFunction$_V_WRP() {
    }

    public static <T> j$.util.function.ToIntFunction<T> convert(java.util.function.ToIntFunction<T> function) {
        return function == null ? null : function::applyAsInt;
    }
}
