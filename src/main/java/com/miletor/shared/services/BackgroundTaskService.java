/*
 * Declares how background tasks are registered, scheduled and cancelled by identifier. Each task
 * runs with a callback whose flag says whether new data arrived.
 */
package com.miletor.shared.services;

import java.util.List;

public interface BackgroundTaskService extends AbstractService {

    void cancelAllTasks();

    void cancelTask(String id);

    List<String> getPendingTaskIds();

    void registerTask(BackgroundTask task);

    void scheduleTask(BackgroundTask task);

    public static interface BackgroundTask {


        void execute(final Callback callback);

        String getIdentifier();

        long getInterval();

        public static interface Callback {
            void done(final boolean newData);
        }

    }
}
