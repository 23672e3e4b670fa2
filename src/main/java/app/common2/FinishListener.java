package app.common2;

/**
 * Single-method interface, so a lambda can implement it directly.
 */
public interface FinishListener {

    /**
     * 요청한 처리가 끝났을 때 처리
     */
    void onFinish();
}
