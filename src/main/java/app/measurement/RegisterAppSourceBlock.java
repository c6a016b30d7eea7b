/*
 * A coroutine body that calls registerAppSource on the manager's api and returns that result; the
 * completion passed to the constructor is not stored.
 */
package app.measurement;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/** The work of MeasurementManager.registerAppSource, run in its coroutine. */
final class RegisterAppSourceBlock implements Function2<CoroutineScope, Continuation<? super Integer>, Object> {
    private final MeasurementManager manager;

    RegisterAppSourceBlock(MeasurementManager manager, Continuation<?> completion) {
        this.manager = manager;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Integer> continuation) {
        return manager.api.registerAppSource();
    }
}
