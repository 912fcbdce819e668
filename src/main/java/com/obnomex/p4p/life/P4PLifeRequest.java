package com.obnomex.p4p.life;

/**
 * A request to the P4P life API. P4PLife queues it until it can be executed and tries it again while
 * it has trials left.
 */
public abstract class P4PLifeRequest {

    public static final int MAX_EXECUTION_TRIALS = 5;

    protected int mExecutionTrials = 0;

    /**
     * @return true if everything the request needs is there (network, app state, ids)
     */
    public abstract boolean canExecute();

    /**
     * Sends the request, on a worker thread.
     *
     * @return true if done, false to send it again later
     */
    public abstract boolean execute();

    /**
     * Counts a failed execution.
     *
     * @return true if the request may be tried again
     */
    public boolean hasExecutionTrialsLeft() {
        // Pre-increment counts this failure first. With 5 trials the calls after failures 1 to 4
        // return true and the 5th returns false, so a request runs at most 5 times.
        return ++mExecutionTrials < MAX_EXECUTION_TRIALS;
    }
}
