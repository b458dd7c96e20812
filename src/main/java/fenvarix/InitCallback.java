package fenvarix;

/**
 * Callback of {@link ISecurityService}; the service answers through the methods of
 * {@link IInitCallback}.
 */
public abstract class InitCallback extends IInitCallback.Stub {
}
