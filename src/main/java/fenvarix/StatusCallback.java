package fenvarix;

/**
 * Callback of {@link ISecurityService}; the service answers through the methods of
 * {@link IStatusCallback}.
 */
public abstract class StatusCallback extends IStatusCallback.Stub {
}
