/* Stand-in for the core-library-desugaring runtime (j$): the functional interface that the desugared code names. */
package j$.util.function;

public interface ToLongFunction<T> {
    long applyAsLong(T t);
}
