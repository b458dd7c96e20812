/*
 * Runnable posted to the dialog's handler that shows the network-error toast with the context of
 * the callback's dialog.
 */
package fenvarix;

import android.widget.Toast;

import com.gardevex.securitycomsdk.R;

public class NetErrorToast implements Runnable {
    public final DownloadCallback callback;

    public NetErrorToast(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Toast.makeText(callback.dialog.context, R.string.scorpio_net_error, Toast.LENGTH_SHORT).show();
    }
}
