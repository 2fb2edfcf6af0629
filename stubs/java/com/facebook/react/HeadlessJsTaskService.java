// Stand-in for React Native's HeadlessJsTaskService: runs the service's own code; the JS task it
// would start is recorded, since there is no JS engine here.
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class HeadlessJsTaskService extends Service {
    private static final List<HeadlessJsTaskConfig> sStartedTasks = Collections.synchronizedList(new ArrayList<>());

    /** Every task started so far, in order. */
    public static List<HeadlessJsTaskConfig> getStartedTasks() {
        synchronized (sStartedTasks) {
            return new ArrayList<>(sStartedTasks);
        }
    }

    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        return null;
    }

    protected void startTask(HeadlessJsTaskConfig taskConfig) {
        ((ReactApplication) getApplication()).getReactHost().start();
        sStartedTasks.add(taskConfig);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
