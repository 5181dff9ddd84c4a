/*
 * Supplies no-op and adapter callbacks. empty() hands back one shared instance that implements
 * both the zero- and one-argument forms, and fromAction0 wraps a zero-argument action so it can be
 * used where a one-argument action is expected.
 */
package app.func;

public final class Actions {
    /**
     * Raw-typed so this one instance can be returned for any type arguments; its methods ignore
     * their arguments and keep no state.
     */
    private static final EmptyAction EMPTY = new EmptyAction<>();

    public static <T0, T1, T2, T3, T4, T5, T6, T7, T8> EmptyAction<T0, T1, T2, T3, T4, T5, T6, T7, T8> empty() {
        return EMPTY;
    }

    public static <T> Action1<T> fromAction0(Action0 action) {
        return new Action0Adapter<T>(action);
    }

    static final class Action0Adapter<T> implements Action1<T> {
        final Action0 action0;

        public Action0Adapter(final Action0 action) {
            this.action0 = action;

        }

        @Override
        public void call(T t) {
            // The received value is dropped and only the wrapped action runs.
            action0.call();
        }
    }

    public static final class EmptyAction<T0, T1, T2, T3, T4, T5, T6, T7, T8> implements Action0,
            Action1<T0> {
        EmptyAction() {
        }

        @Override
        public void call(T0 t0) {
        }

        @Override
        public void call() {
        }
    }
}
