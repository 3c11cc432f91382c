/* Stand-in for the core-library-desugaring runtime (j$): turns a java.util.function.ToDoubleFunction into its j$ twin. */
package j$;

public final class $r8$wrapper$java$util$function$ToDoubleFunction$_V_WRP {
    private $r8$wrapper$java$util$function$ToDoubleFunction$_V_WRP() {
    }

    public static <T> j$.util.function.ToDoubleFunction<T> convert(java.util.function.ToDoubleFunction<T> function) {
        return function == null ? null : function::applyAsDouble;
    }
}
