package attribution;

/** Stand-in for a web source registration (android.adservices.measurement.WebSourceRegistrationRequest) of the ads attribution service (see MeasurementService); its callers read nothing from it. */
public final class WebSourceParams {
}
