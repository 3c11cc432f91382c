/* Stand-in for the core-library-desugaring runtime (j$): turns a java.util.function.Function into its j$ twin. */
package j$;

public final class $r8$wrapper$java$util$function$Function$_V_WRP {
    private $r8$wrapper$java$util$function$Function$_V_WRP() {
    }

    public static <T, R> j$.util.function.Function<T, R> convert(java.util.function.Function<T, R> function) {
        return function == null ? null : function::apply;
    }
}
