package app.util.cast;

/**
 * 대상이 null이 아니면 ClassCastException을 던진다.
 */
public abstract class CastChecker {
    /**
     * The exception carries no message; null returns normally.
     */
    public static void requireNull(Object target) {
        if (null != target) {
            throw new ClassCastException();
        }
    }
}
