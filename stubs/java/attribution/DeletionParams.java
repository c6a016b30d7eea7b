package attribution;

/** Stand-in for a request to delete registrations (android.adservices.measurement.DeletionRequest) of the ads attribution service (see MeasurementService); its callers read nothing from it. */
public final class DeletionParams {
}
