/*
 * Base for dialogs shown centred on a transparent window. onCreate styles the window, hides the
 * default title and inflates the subclass layout from getLayoutId. It then calls initViews through
 * setupContent, so subclasses look up their views there. Any Throwable raised by show is logged
 * rather than propagated.
 */
package fenvarix;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

public abstract class BaseCenterDialog extends Dialog {

    public BaseCenterDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window dialogWindow = getWindow();
        // Without a window the layout is never set and initViews never runs, so subclass fields
        // set there stay null.
        if (dialogWindow == null) {
            SdkLog.error("onCreate fail, window is null");
            return;
        }
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        try {
            View titleView = findViewById(android.R.id.title);
            if (titleView != null) {
                titleView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            SdkLog.error("onCreate exception: " + e.toString());
        }

        // getLayoutId is called here, after the window styling and before initViews, so
        // findViewById in initViews sees the inflated layout.
        setContentView(getLayoutId());

        // Set before setupContent, so a subclass can override it in initViews.
        setCanceledOnTouchOutside(true);
        setupContent();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Throwable e) {
            SdkLog.error("show exception: " + e.toString());
        }
    }

    public final void setupContent() {
        initViews();
    }

    public abstract int getLayoutId();

    public abstract void initViews();
}
