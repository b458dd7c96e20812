package fenvarix;

import com.gardevex.securitycomsdk.SecurityComManager;

/**
 * registerEasily on servers older than 1.0.0.9: once the privacy policy is accepted it goes on
 * with register.
 */
public class PrivacyPolicyFallback implements SecurityComManager.IPrivacyPolicyRequestListener {
    public final SecurityComImpl impl;
    public final SecurityComManager.IRegisterListener listener;

    public PrivacyPolicyFallback(SecurityComImpl impl, SecurityComManager.IRegisterListener listener) {
        this.impl = impl;
        this.listener = listener;
    }

    @Override
    public void requestSuccess() {
        // Register answers the same listener, so the app sees a single register result.
        impl.register(listener);
    }

    @Override
    public void requestFail(SecurityComManager.Result errInfo) {
        // A refused privacy policy reaches the app as a register failure, carrying that request's
        // code and message.
        impl.notifyRegisterFail(listener, errInfo.getCode(), errInfo.getMsg(), false);
    }
}
