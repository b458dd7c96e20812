package fenvarix;

/**
 * Callback of {@link ISecurityService}; the service answers through the methods of
 * {@link IDeviceTagCallback}.
 */
public abstract class DeviceTagCallback extends IDeviceTagCallback.Stub {
}
