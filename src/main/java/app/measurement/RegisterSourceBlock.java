/*
 * A coroutine body that holds the attribution source Uri and the input event given at
 * construction. When invoked, it passes both to registerSource on the manager's api and returns
 * that result. The scope and continuation are not read.
 */
package app.measurement;

import android.net.Uri;
import android.view.InputEvent;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/** The work of MeasurementManager.registerSource, run in its coroutine. */
final class RegisterSourceBlock implements Function2<CoroutineScope, Continuation<? super Integer>, Object> {
    private final MeasurementManager manager;
    private final Uri attributionSource;
    private final InputEvent inputEvent;

    RegisterSourceBlock(MeasurementManager manager, Uri attributionSource, InputEvent inputEvent, Continuation<?> completion) {
        this.manager = manager;
        this.attributionSource = attributionSource;
        this.inputEvent = inputEvent;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Integer> continuation) {
        return manager.api.registerSource(attributionSource, inputEvent);
    }
}
