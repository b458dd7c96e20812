package fenvarix;

/**
 * Callback of {@link ISecurityService}; the service answers through the methods of
 * {@link IPrivacyPolicyCallback}.
 */
public abstract class PrivacyPolicyCallback extends IPrivacyPolicyCallback.Stub {
}
