package hmi.network.base.callback;

import java.util.concurrent.CountDownLatch;

/**
 * An AsyncCallback to wait on: run() blocks until the call back arrives and rethrows a failure.
 */
public class SyncCallback<T> implements AsyncCallback<T>
{
    private final CountDownLatch done = new CountDownLatch(1);
    private T result;
    private Exception failure;
    private boolean failed;

    @Override
    public void onFailure(Exception e)
    {
        failure = e;
        failed = true;
        done.countDown();
    }

    @Override
    public void onSuccess(T result)
    {
        this.result = result;
        done.countDown();
    }

    public void run() throws Exception
    {
        done.await();
        if (failed) {
            // some callers report a failure without an exception
            throw failure != null ? failure : new Exception("Asynchronous call failed");
        }
    }

    public T getResult()
    {
        return result;
    }
}
