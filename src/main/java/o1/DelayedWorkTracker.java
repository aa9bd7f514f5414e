package o1;

import java.util.HashMap;
import java.util.Map;

import m1.h_2;
import m1.l_2;

import u1.p_2;

public class DelayedWorkTracker {
    static final String TAG = h_2.f("DelayedWorkTracker");
    final b_2 processor;

    private final l_2 scheduler;

    private final Map<String, Runnable> runnables;

    public DelayedWorkTracker(b_2 processor, l_2 scheduler) {
        this.processor = processor;
        this.scheduler = scheduler;
        this.runnables = new HashMap<>();
    }

    /**
     * Any earlier pending runnable for the same id is removed and cancelled first, so each id has
     * at most one scheduled run.
     */
    public void schedule(final p_2 workSpec) {
        Runnable runnable = runnables.remove(workSpec.a);
        if (runnable != null) {
            scheduler.b(runnable);
        }
        runnable = new Runnable() {
            @Override
            public void run() {
                h_2.c().a(
                        TAG,
                        String.format("Scheduling work %s", workSpec.a));
                processor.c(workSpec);
            }
        };
        runnables.put(workSpec.a, runnable);
        long now = System.currentTimeMillis();
        // The delay is measured from the current wall-clock time and is not clamped.
        long delay = workSpec.a() - now;
        scheduler.a(delay, runnable);
    }

    public void cancel(String workSpecId) {
        Runnable runnable = runnables.remove(workSpecId);
        if (runnable != null) {
            scheduler.b(runnable);
        }
    }
}
