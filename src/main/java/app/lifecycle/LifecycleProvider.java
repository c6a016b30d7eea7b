package app.lifecycle;

import listeners.StateListener;

import com.google.android.gms.common.api.internal.LifecycleCallback;

/**
 * Supplies a lifecycle callback and accepts state listeners.
 */
public interface LifecycleProvider {
    LifecycleCallback getLifecycleCallback();

    void addListener(StateListener listener);
}
