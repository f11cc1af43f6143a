/**
 * Runs itself on one thread made by the first start() call; later calls are ignored. run() does
 * nothing here, and setDispatcher only stores an Animator.
 */
public class BackgroundWorker implements Runnable {

    private Thread worker;

    protected Animator dispatcher;

    public final void setDispatcher(Animator dispatcher) {
        this.dispatcher = dispatcher;
    }

    public final void start() {
        if (this.worker == null) {
            this.worker = new Thread(this);
            this.worker.start();
        }
    }

    public void run() {
    }
}
