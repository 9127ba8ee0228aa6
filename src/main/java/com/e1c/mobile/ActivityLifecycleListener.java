package com.e1c.mobile;

/**
 * Receives App's lifecycle events; registered with App.addLifecycleListener.
 */
public interface ActivityLifecycleListener {
    /**
     * App calls each of these at its matching lifecycle step.
     */
    void onStart();

    void onStop();

    void onPause();

    void onResume();

    void onRotate();

    void onDestroy();
}
