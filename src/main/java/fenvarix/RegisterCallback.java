package fenvarix;

/**
 * Callback of {@link ISecurityService}; the service answers through the methods of
 * {@link IRegisterCallback}.
 */
public abstract class RegisterCallback extends IRegisterCallback.Stub {
}
