package app.common2;

/**
 * 값을 받는 콜백 인터페이스
 */
public interface ValueCallback2 {
    /**
     * Receives a single int result; the interface defines no error path.
     */
    void onResult(int value);
}
