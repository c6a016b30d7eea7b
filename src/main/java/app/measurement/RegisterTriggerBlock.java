/*
 * A coroutine body that holds one trigger Uri. Invoking it forwards that Uri to registerTrigger on
 * the manager's api and returns the result, without reading the scope or continuation.
 */
package app.measurement;

import android.net.Uri;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/** The work of MeasurementManager.registerTrigger, run in its coroutine. */
final class RegisterTriggerBlock implements Function2<CoroutineScope, Continuation<? super Uri>, Object> {
    private final MeasurementManager manager;
    private final Uri trigger;

    RegisterTriggerBlock(MeasurementManager manager, Uri trigger, Continuation<?> completion) {
        this.manager = manager;
        this.trigger = trigger;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Uri> continuation) {
        return manager.api.registerTrigger(trigger);
    }
}
