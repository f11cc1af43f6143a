/**
 * Four callbacks an implementer receives when shown, hidden, updated and released.
 */
public interface Lifecycle {
    void onShow();

    void onHide();

    void onUpdate();

    void onRelease();
}
