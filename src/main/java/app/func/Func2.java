/*
 * Function contract mapping two arguments to one result.
 */
package app.func;

public interface Func2<T1, T2, R> {
    R call(T1 t1, T2 t2);
}
