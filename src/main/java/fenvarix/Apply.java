package fenvarix;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 0 = download, 1 = install
 */
@IntDef(value = {0, 1})
@Retention(RetentionPolicy.SOURCE)
public @interface Apply {
}
