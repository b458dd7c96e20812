package fenvarix;

/**
 * Callback of {@link ISecurityService}; the service answers through the methods of
 * {@link IActivateCallback}.
 */
public abstract class ActivateCallback extends IActivateCallback.Stub {
}
