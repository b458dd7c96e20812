package fenvarix;

/**
 * Callback of {@link ISecurityService}; the service answers through the methods of
 * {@link IPermissionCallback}.
 */
public abstract class PermissionCallback extends IPermissionCallback.Stub {
}
