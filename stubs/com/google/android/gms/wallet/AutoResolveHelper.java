// Stand-in for Google Pay's AutoResolveHelper: hands a finished task's outcome to the activity's onActivityResult.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

public class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;

    public static void resolveTask(Task<?> task, Activity activity, int requestCode) {
        int result = task.isSuccessful() ? Activity.RESULT_OK : RESULT_ERROR;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                m.setAccessible(true);
                // Passes an empty Intent; the real helper puts the task's result, e.g.
                // PaymentData, in it.
                m.invoke(activity, requestCode, result, new Intent());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
