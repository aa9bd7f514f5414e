/*
 * Delays handing a WorkSpec to the greedy scheduler until the spec's next run time. It keeps one
 * pending Runnable per work id in a map, so that a later schedule or a cancel can withdraw the
 * earlier one from the RunnableScheduler before it fires.
 */
package o1;

import java.util.HashMap;
import java.util.Map;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;

import androidx.work.impl.background.greedy.GreedyScheduler;
import androidx.work.impl.model.WorkSpec;

public class DelayedWorkTracker {
    static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");
    final GreedyScheduler processor;

    private final RunnableScheduler scheduler;

    /**
     * Pending runnables keyed by work id; an entry stays after its runnable runs and is replaced
     * by the next schedule for that id.
     */
    private final Map<String, Runnable> runnables;

    public DelayedWorkTracker(GreedyScheduler processor, RunnableScheduler scheduler) {
        this.processor = processor;
        this.scheduler = scheduler;
        this.runnables = new HashMap<>();
    }

    public void schedule(final WorkSpec workSpec) {
        // Withdrawing any earlier runnable for this id means only the latest schedule call will
        // fire.
        Runnable runnable = runnables.remove(workSpec.id);
        if (runnable != null) {
            scheduler.cancel(runnable);
        }
        runnable = new Runnable() {
            @Override
            public void run() {
                Logger.get().debug(
                        TAG,
                        String.format("Scheduling work %s", workSpec.id));
                processor.schedule(workSpec);
            }
        };
        runnables.put(workSpec.id, runnable);
        long now = System.currentTimeMillis();
        // The delay is measured against wall-clock time, from now until the spec's computed next
        // run.
        long delay = workSpec.calculateNextRunTime() - now;
        scheduler.scheduleWithDelay(delay, runnable);
    }

    public void cancel(String workSpecId) {
        // An unknown or already-cancelled id leaves the scheduler untouched.
        Runnable runnable = runnables.remove(workSpecId);
        if (runnable != null) {
            scheduler.cancel(runnable);
        }
    }
}
