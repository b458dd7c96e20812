package fenvarix;

/**
 * Callback of {@link ISecurityService}; the service answers through the methods of
 * {@link ISyncDataCallback}.
 */
public abstract class SyncDataCallback extends ISyncDataCallback.Stub {
}
