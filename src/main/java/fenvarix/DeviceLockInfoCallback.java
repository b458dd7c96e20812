package fenvarix;

/**
 * Callback of {@link ISecurityService}; the service answers through the methods of
 * {@link IDeviceLockInfoCallback}.
 */
public abstract class DeviceLockInfoCallback extends IDeviceLockInfoCallback.Stub {
}
