/*
 * Merges progress from several subtask listeners into one target listener. Each listener from
 * createSubtaskListener stores its latest maximum and progress in shared maps keyed by itself, and
 * every report re-sums all stored values and forwards the totals to the target. A repeated report
 * from the same subtask replaces its earlier value instead of adding to it. A null target only
 * turns forwarding off.
 */
package si.quasara.common.progress;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CompositeTaskListenerNotifier {
    private LongRunningTaskListener target;
    private Map<LongRunningTaskListener, Integer> taskListenerToMaximumMap = new HashMap<>();
    private Map<LongRunningTaskListener, Integer> taskListenerToProgressMap = new HashMap<>();

    public CompositeTaskListenerNotifier(LongRunningTaskListener target) {
        this.target = target;
    }

    public LongRunningTaskListener createSubtaskListener() {
        return new SubTaskListener();
    }

    private class SubTaskListener implements LongRunningTaskListener {
        @Override
        public void setMaximumProgress(Integer maximumProgress) {
            taskListenerToMaximumMap.put(this, maximumProgress);
            if (target != null) {
                target.setMaximumProgress(calculateSum(taskListenerToMaximumMap.values()));
            }
        }

        @Override
        public void updateProgress(Integer progress) {
            taskListenerToProgressMap.put(this, progress);
            if (target != null) {
                target.updateProgress(calculateSum(taskListenerToProgressMap.values()));
            }
        }
    }

    /**
     * Null entries are skipped. For example, values 100, null and 50 sum to 150, while an empty or
     * all-null collection gives null rather than 0.
     */
    private static Integer calculateSum(Collection<Integer> longs) {
        Integer sum = null;
        for (Integer value : longs) {
            if (value != null) {
                if (sum == null) {
                    sum = value;
                } else {
                    sum += value;
                }
            }
        }
        return sum;
    }
}
