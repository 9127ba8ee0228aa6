package com.e1c.mobile;

/**
 * Runs one native callback with its argument: kind 0 a timer, 1 an action on the UI thread,
 * 2 a work item.
 */
public final class NativeCallbackTask implements Runnable {
    public final int kind;
    /**
     * Set before the task is posted; it is not final, so one task can be reused.
     */
    public long argument;

    public NativeCallbackTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                UIThread.runTimer(argument);
                break;
            case 1:
                UIThread.performOnSystemThread(argument);
                break;
            // Any kind other than 0 or 1 runs as a work item.
            default:
                UIThread.runWorkItem(argument);
        }
    }
}
