package fenvarix;

import androidx.annotation.IntDef;

import com.gardevex.securitycomsdk.SecurityComManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * getLatestApk's option: 0 or {@link SecurityComManager#API_INSTALL_SELF_UPDATES}
 */
@IntDef(value = {0, SecurityComManager.API_INSTALL_SELF_UPDATES})
@Retention(RetentionPolicy.SOURCE)
public @interface Api {
}
