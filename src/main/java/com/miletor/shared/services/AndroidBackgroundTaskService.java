/*
 * Schedules background tasks as unique periodic WorkManager work named by each task's identifier.
 * Pending work is reported back as task identifiers through the uniqueWorkNames map. setup must
 * run before any other call, since it creates the WorkManager instance that every method uses.
 * Cancelling goes straight to WorkManager by unique name and leaves the map untouched.
 */
package com.miletor.shared.services;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.Worker;


import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class AndroidBackgroundTaskService implements BackgroundTaskService {

    private static final String TAG = AndroidBackgroundTaskService.class.getSimpleName();

    protected Context ctx;

    /**
     * Maps a work request id to a task identifier. Each identifier keeps the id of its latest
     * scheduled request. The map lives only in memory.
     */
    protected Map<UUID, String> uniqueWorkNames = new HashMap<>();

    private WorkManager workManager;

    @Override
    public void registerTask(BackgroundTask task) {

    }

    @Override
    public List<String> getPendingTaskIds() {

        // Blocked, enqueued and running work count as pending; finished, failed and cancelled work
        // do not.
        List<WorkInfo.State> statesToCheck = Arrays.asList(WorkInfo.State.BLOCKED, WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING);
        WorkQuery workQuery = WorkQuery.Builder.fromStates(statesToCheck)
                .build();

        List<WorkInfo> workInfos;
        try {
            // Blocks the calling thread until WorkManager answers. Failures surface as
            // IllegalStateException, and an interrupt is restored on the thread before rethrowing.
            workInfos = workManager.getWorkInfos(workQuery).get();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }

        // Work whose id has no entry in the map maps to null, and distinct collapses repeated
        // identifiers into one.
        return workInfos.stream()
                .map(workInfo -> uniqueWorkNames.get(workInfo.getId()))
                .distinct()
                .collect(Collectors.toList());
    }

    @Override
    public void scheduleTask(BackgroundTask backgroundTask) {
        // Tasks that are not Workers are ignored without any signal to the caller.
        if (!(backgroundTask instanceof Worker)) {
            return;
        }

        // The interval is read as seconds, and WorkManager raises periodic intervals below its
        // 15-minute minimum to that minimum.
        PeriodicWorkRequest workerRequest = new PeriodicWorkRequest.Builder(((Worker) backgroundTask).getClass(), backgroundTask.getInterval(), TimeUnit.SECONDS)
                .build();

        // The id recorded for this identifier is replaced by the id of the request actually enqueued.
        uniqueWorkNames.values().remove(backgroundTask.getIdentifier());
        uniqueWorkNames.put(workerRequest.getId(), backgroundTask.getIdentifier());

        // REPLACE cancels any existing work under the same identifier, so rescheduling restarts
        // the period.
        workManager.enqueueUniquePeriodicWork(backgroundTask.getIdentifier(), ExistingPeriodicWorkPolicy.REPLACE, workerRequest);
    }

    protected void setup() {

        Configuration config = new Configuration.Builder()
                .build();

        // initialize throws if WorkManager was already initialized, so setup can run only once per
        // process.
        WorkManager.initialize(ctx, config);

        workManager = WorkManager.getInstance(ctx);
    }

    @Override
    public void cancelAllTasks() {
        workManager.cancelAllWork();
    }

    @Override
    public void cancelTask(String id) {
        workManager.cancelUniqueWork(id);
    }
}
