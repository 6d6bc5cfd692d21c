/*
 * Lets transfer tasks run server calls that another thread can abort: execute() stores the running
 * call in a volatile field, and cancelTask() sets the shared volatile flag and cancels whatever
 * call is stored at that moment.
 */
package com.pelladex.client.service.download;

import com.pelladex.client.util.HttpUtils;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Base of the download and upload tasks: cancelTask() from another thread aborts the running
 * server call, and every call of a canceled task ends in an InterruptedException.
 */
public abstract class TransferTask implements Runnable {

    private volatile boolean mIsCanceled = false;
    private volatile Call<?> mCall;

    /**
     * Aborts the transfer from another thread; the task then reports the cancellation.
     */
    public void cancelTask() {
        mIsCanceled = true;
        Call<?> call = mCall;
        if (call != null) {
            call.cancel();
        }
    }

    protected boolean isCanceled() {
        return mIsCanceled;
    }

    protected <T> Response<T> execute(Call<T> call) throws InterruptedException, IOException {
        if (mIsCanceled) {
            throw new InterruptedException();
        }
        mCall = call;
        Response<T> response = HttpUtils.executeHttpRequest(getClass().getSimpleName(), call);
        // Checked again after the call because cancelling may still let the call return normally;
        // the response of a canceled task is then dropped rather than handed back.
        if (mIsCanceled) {
            throw new InterruptedException();
        }
        return response;
    }
}
