/*
 * Callback contract taking one value and returning nothing.
 */
package app.func;

public interface Action1<T> {
    void call(T t);
}
