/*
 * Contract for supplying a Play services lifecycle callback and accepting background-state change
 * listeners.
 */
package app.lifecycle;

import com.google.android.gms.common.api.internal.BackgroundDetector.BackgroundStateChangeListener;
import com.google.android.gms.common.api.internal.LifecycleCallback;

public interface LifecycleProvider {
    LifecycleCallback getLifecycleCallback();

    void addListener(BackgroundStateChangeListener listener);
}
