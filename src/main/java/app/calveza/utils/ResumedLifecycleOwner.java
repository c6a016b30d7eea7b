package app.calveza.utils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/**
 * A {@link LifecycleOwner} that is put into the {@link Lifecycle.State#RESUMED} state on creation.
 */
public final class ResumedLifecycleOwner implements LifecycleOwner {

    public final LifecycleRegistry registry = new LifecycleRegistry(this);

    /**
     * Must be created on the main thread, because the registry check throws IllegalStateException
     * otherwise.
     */
    public ResumedLifecycleOwner() {
        registry.setCurrentState(Lifecycle.State.RESUMED);
    }

    @Override
    public LifecycleRegistry getLifecycle() {
        return registry;
    }
}
