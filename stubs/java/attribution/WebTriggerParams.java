package attribution;

/** Stand-in for a web trigger registration (android.adservices.measurement.WebTriggerRegistrationRequest) of the ads attribution service (see MeasurementService); its callers read nothing from it. */
public final class WebTriggerParams {
}
