package app.func;

/**
 * Callback that takes no value and returns nothing.
 */
public interface Action0 {
    void call();
}
