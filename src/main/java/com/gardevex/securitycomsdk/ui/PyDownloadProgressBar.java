/*
 * A horizontal progress bar that doubles as a download and install button: it draws a state label
 * over the bar and, in non-centered states such as IDLE and RUNNING, redraws the label in a second
 * color over the filled part only. Callers move it between DownloadState values through
 * applyProgress, setDownloadProgress or setDownloadState, each ending in invalidate. onDraw then
 * chooses centered or offset drawing, applyStateStyle sets the color and bar value, and
 * getStateText picks the label. Clicks read the same state to drive the DownloadActionListener, or
 * fall back to GetUrlListener when none is set.
 */
package com.gardevex.securitycomsdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.gardevex.securitycomsdk.R;
import com.gardevex.securitycomsdk.bean.DownloadState;

import java.util.Locale;

import fenvarix.DensityUtil;
import fenvarix.FileSizeFormatter;
import fenvarix.SdkLog;

public class PyDownloadProgressBar extends ProgressBar {

    /**
     * Both constructors set this before initView runs, which needs it for drawables.
     */
    public Context context;
    public DownloadActionListener downloadListener = null;
    public GetUrlListener getUrlListener;
    //当前状态
    public DownloadState downloadState = DownloadState.NO_TEXT;
    public Bitmap cacheBitmap;
    public Paint paint;
    //当前进度
    public float progress;
    public PorterDuffXfermode xfermode;
    /**
     * When nonzero, this is formatted by FileSizeFormatter and appended to the INITIAL and IDLE
     * labels; 0 shows no size.
     */
    public long downloadSize;

    public interface DownloadActionListener {
        void onStart();
        void onStop();
        void onInstall();
    }

    public interface GetUrlListener {
        void onGetUrl();
    }

    public PyDownloadProgressBar(Context context) {
        // Passes the horizontal style as defStyleAttr, while the two-argument constructor takes
        // ProgressBar's default style; initView then sets the same drawables and max for both.
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        this.context = context;
        initView();
    }

    public PyDownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    /**
     * 设置当前状态
     */
    synchronized public void setDownloadState(DownloadState state) {
        this.downloadState = state;
        invalidate();
    }


    /**
     * 外部设置进度，未完成时置为IDLE
     */
    synchronized public void applyProgress(int progress) {
        // Updates both the ProgressBar value and the float field onDraw uses, then compares
        // exactly with getMax() (100 from initView): 100 gives COMPLETED, while 99 gives IDLE and
        // the download label.
        super.setProgress(progress);
        this.progress = progress;
        if (progress == getMax()) {
            setDownloadState(DownloadState.COMPLETED);
        } else {
            setDownloadState(DownloadState.IDLE);
        }
    }

    /**
     * 下载中更新进度，未完成时置为RUNNING
     */
    synchronized public void setDownloadProgress(int progress) {
        super.setProgress(progress);
        this.progress = progress;
        // Differs from applyProgress only in that a partial value means RUNNING; for example 40
        // shows the stop label with a 40% fill.
        if (progress == getMax()) {
            setDownloadState(DownloadState.COMPLETED);
        } else {
            setDownloadState(DownloadState.RUNNING);
        }

    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // COMPLETED, INSTALLED, INSTALLING and INITIAL get a centered single-color label; every
        // other state, including IDLE, RUNNING, NULL_URL and NO_TEXT, takes the offset two-color
        // path.
        switch (downloadState) {
            case COMPLETED:
            case INSTALLED:
            case INSTALLING:
            case INITIAL:
                drawProgress(canvas, downloadState, true);
                break;
            default:
                drawProgress(canvas, downloadState, false);
                break;
        }
    }

    /**
     * 绘制文字和进度条背景图
     */
    public final void drawProgress(Canvas canvas, DownloadState code, boolean isCenter) {
        try {
            // Sets the paint color for the state and forces the bar to 100 for completed,
            // installing and installed states, or to 0 for states outside the RUNNING and IDLE
            // group.
            applyStateStyle(code); // 应用状态相关的样式
            String text = getStateText(code);
            Rect textBound = new Rect();
            // Bounds are relative to the baseline, so top is negative: top -14 and bottom 2 give
            // centerY -6, and on a 40-px view the baseline lands at 20 - (-6) = 26, which centers
            // the glyphs vertically.
            paint.getTextBounds(text, 0, text.length(), textBound);
            // 文字居中绘制
            if (isCenter) {
                // The paint is left-aligned, so x is the text's left edge; width 300 with centerX
                // 50 starts the text at 150 - 50 = 100.
                canvas.drawText(text,
                        getWidth() / 2 - textBound.centerX(),
                        getHeight() / 2 - textBound.centerY(), paint);
            } else {
                //计算一下文字的比例，以使其居中显示
                float textCenterX = getWidth() / 2 -
                        measureTextOffset(0, textBound.centerX(), 5, true);
                float textCenterY = getHeight() / 2 - textBound.centerY();
                canvas.drawText(text, textCenterX, textCenterY, paint);

                if (code == DownloadState.INITIAL) {
                    return;
                }

                Bitmap bitmap;
                // The overlay bitmap is reused across frames and recreated only when it is missing
                // or the view size no longer matches.
                if (cacheBitmap == null || cacheBitmap.getWidth() != getWidth()
                        || cacheBitmap.getHeight() != getHeight()) {
                    // A zero width skips the overlay, since Bitmap.createBitmap rejects zero
                    // dimensions.
                    if (getWidth() == 0) {
                        return;
                    }

                    bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                            Bitmap.Config.ARGB_8888);
                    cacheBitmap = bitmap;
                } else {
                    bitmap = cacheBitmap;
                }

                // The bitmap is reused, so without clearing, the previous frame's label and fill
                // would show through.
                bitmap.eraseColor(Color.TRANSPARENT);
                Canvas overlayCanvas = new Canvas(bitmap);
                // The label goes down first so the SRC_IN fill below paints only label pixels
                // inside the filled rectangle, recoloring that part of the text.
                overlayCanvas.drawText(text, textCenterX, textCenterY, paint);
                paint.setXfermode(xfermode);
                paint.setColor(ContextCompat.getColor(context, R.color.scorpio_progress_text));
                RectF rect;
                // In a right-to-left layout the fill grows from the right edge.
                // Progress is on a 0–100 scale: 40 on a width of 300 fills 0..120, or 180..300 in
                // right-to-left.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                        View.LAYOUT_DIRECTION_RTL == TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())) {
                    // 从右到左的布局方向
                    rect = new RectF(getWidth() * (1 - progress / 100),
                            0, getWidth(), getHeight());
                } else {
                    rect = new RectF(0, 0, getWidth() * progress / 100, getHeight());
                }
                overlayCanvas.drawRect(rect, paint);
                canvas.drawBitmap(bitmap, 0, 0, null);

                // Reset so the next frame's plain label draw is not limited by SRC_IN; the color
                // itself is reapplied by applyStateStyle on every draw.
                paint.setXfermode(null);
            }

        } catch (Exception e) {
            // Drawing errors are printed rather than rethrown, so a failed frame leaves a partly
            // drawn view instead of crashing.
            e.printStackTrace();
        }
    }

    /**
     * 应用样式
     */
    public final void applyStateStyle(DownloadState downloadState) {
        switch (downloadState) {
            case COMPLETED:
            case INSTALLING:
            case INSTALLED:
                setProgress(100);
                paint.setColor(ContextCompat.getColor(context, R.color.scorpio_progress_text));
                break;
            case RUNNING:
            case IDLE:
                paint.setColor(ContextCompat.getColor(context, R.color.scorpio_btn_color_blue));
                break;
            default:
                setProgress(0);
                paint.setColor(ContextCompat.getColor(context, R.color.scorpio_btn_color_blue));
                break;
        }
    }

    public final String getStateText(DownloadState downloadState) {
        String text = "";
        switch (downloadState) {
            case INITIAL:
            case IDLE:
                text = context.getString(R.string.scorpio_download_state_download);
                if (downloadSize != 0) {
                    text += " " + context.getString(R.string.scorpio_apk_size_start) +
                            FileSizeFormatter.formatSize(downloadSize) +
                            context.getString(R.string.scorpio_apk_size_end);
                }
                break;
            case COMPLETED:
                text = context.getString(R.string.scorpio_download_state_install);
                break;
            case INSTALLING:
                text = context.getString(R.string.scorpio_download_state_installing);
                break;
            case INSTALLED:
                text = context.getString(R.string.scorpio_download_state_completed);
                break;
            case RUNNING:
                text = context.getString(R.string.scorpio_download_state_stop);
                break;
            case NULL_URL:
                text = context.getString(R.string.scorpio_download_state_null_url);
                break;
        }
        return text;
    }

    /**
     * 计算文字和图片的偏移量，用于居中绘制
     */
    public final float measureTextOffset(float rawPoint, float textWidth,
                                    float imageMargin, boolean isText) {
        float allWidth = rawPoint + DensityUtil.dpToPx(context, imageMargin) + textWidth * 2;
        float offset;
        if (isText) {
            offset = allWidth / 2 - rawPoint - imageMargin;
        } else {
            offset = allWidth / 2 - rawPoint;
        }
        return offset;
    }


    /**
     * 设置点击的回调接口
     */
    public void setDownloadListener(DownloadActionListener listener) {
        this.downloadListener = listener;
    }

    public void setGetUrlListener(GetUrlListener listener) {
        this.getUrlListener = listener;
    }

    /**
     * 初始化View
     */
    public final void initView() {
        setIndeterminate(false);
        setIndeterminateDrawable(
                ContextCompat.getDrawable(context, android.R.drawable.progress_indeterminate_horizontal));
        setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.scorpio_shape_progress_blue));
        // A max of 100 matches the /100 scaling of the fill in drawProgress and the exact getMax()
        // test for completion.
        setMax(100);
        //初始化画笔
        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(DensityUtil.spToPx(context, 14));
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setFakeBoldText(true);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        this.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Without a DownloadActionListener, a click only asks for a URL (if a
                // GetUrlListener is set) and logs, leaving the state unchanged.
                if (downloadListener == null) {
                    if (getUrlListener != null) {
                        getUrlListener.onGetUrl();
                    }
                    SdkLog.warn("mDownStateListener is null");
                    return;
                }
                // COMPLETED installs, IDLE starts and RUNNING stops; any other state gets no
                // callback.
                if (downloadState == DownloadState.COMPLETED) {
                    downloadListener.onInstall();
                } else if (downloadState == DownloadState.IDLE) {
                    // The state flips before the callback, so the listener already sees RUNNING
                    // here, or IDLE when stopping.
                    setDownloadState(DownloadState.RUNNING);
                    downloadListener.onStart();
                } else if (downloadState == DownloadState.RUNNING) {
                    setDownloadState(DownloadState.IDLE);
                    downloadListener.onStop();
                }
                // Setting the current state again calls invalidate, so every click redraws,
                // including in states with no transition.
                setDownloadState(downloadState);
            }
        });
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }
}
