/*
 * Function contract mapping one argument to a result.
 */
package app.func;

public interface Func1<T, R> {
    R call(T t);
}
