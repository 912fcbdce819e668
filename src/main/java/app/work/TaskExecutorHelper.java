package app.work;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;

// Task executor helpers.
public abstract class TaskExecutorHelper {

    // Executes the runnable on the serial task executor.
    public static void executeSerial(TaskExecutor taskExecutor, Runnable runnable) {
        // Goes through the serial executor, so tasks queued this way do not overlap each other.
        taskExecutor.getSerialTaskExecutor().execute(runnable);
    }
}
