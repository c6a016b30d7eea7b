package app.measurement;

import attribution.DeletionParams;
import attribution.MeasurementService;
import attribution.WebSourceParams;
import attribution.WebTriggerParams;

import checks.ParamChecks;

import android.net.Uri;
import android.view.InputEvent;

import async.DispatcherPool;
import async.Scopes;

import future.ResultFuture;

import config.ChannelConfigHolder;

/**
 * Wraps a MeasurementService. The register calls run asynchronously in a scope on the shared
 * dispatcher pool and return a future.
 */
public final class MeasurementManager {
    public final MeasurementService api;

    public MeasurementManager(MeasurementService api) {
        this.api = api;
    }

    public ResultFuture deleteRegistrations(DeletionParams deletionRequest) {
        ParamChecks.checkNotNull(deletionRequest, "deletionRequest");
        throw null;
    }

    public ResultFuture registerAppSource() {
        // Takes no input, so no argument check is needed before starting.
        return ChannelConfigHolder.toFuture(Scopes.startAsync(Scopes.create(DispatcherPool.shared), new RegisterAppSourceBlock(this, null)));
    }

    public ResultFuture registerSource(Uri attributionSource, InputEvent inputEvent) {
        // The null check runs before the async work, so a missing URI fails at the call site.
        // inputEvent is passed on unchecked.
        ParamChecks.checkNotNull(attributionSource, "attributionSource");
        return ChannelConfigHolder.toFuture(Scopes.startAsync(Scopes.create(DispatcherPool.shared), new RegisterSourceBlock(this, attributionSource, inputEvent, null)));
    }

    public ResultFuture registerTrigger(Uri trigger) {
        // As with sources, the trigger URI is checked before any async work starts.
        ParamChecks.checkNotNull(trigger, "trigger");
        return ChannelConfigHolder.toFuture(Scopes.startAsync(Scopes.create(DispatcherPool.shared), new RegisterTriggerBlock(this, trigger, null)));
    }

    public ResultFuture registerWebSource(WebSourceParams request) {
        ParamChecks.checkNotNull(request, "request");
        throw null;
    }

    public ResultFuture registerWebTrigger(WebTriggerParams request) {
        ParamChecks.checkNotNull(request, "request");
        throw null;
    }
}
