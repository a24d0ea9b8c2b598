// Stand-in for the Google Mobile Ads SDK: no ad server stands behind it. Once an ad is
// "loaded" the view measures to its AdSize and draws a plain grey placeholder marked "Ad";
// before loadAd and after destroy it measures 0x0 and draws nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws a grey placeholder marked "Ad" at the set AdSize after loadAd, where the real AdView is a
 * ViewGroup that fetches an ad over the network.
 */
public class AdView extends View {

    private static final int FILL_COLOR = Color.rgb(0xE0, 0xE0, 0xE0);
    private static final int BORDER_COLOR = Color.rgb(0x9E, 0x9E, 0x9E);
    private static final int TEXT_COLOR = Color.rgb(0x42, 0x42, 0x42);

    private final Paint fillPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String adUnitId;
    private AdSize adSize;
    private AdRequest adRequest;
    private boolean loaded;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(FILL_COLOR);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(BORDER_COLOR);
        borderPaint.setStrokeWidth(Math.max(1f, density));

        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14f * density);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
        invalidate();
    }

    public AdSize getAdSize() {
        return adSize;
    }

    /** Shows the placeholder. Ignored once the view was destroyed. */
    public void loadAd(AdRequest adRequest) {
        if (destroyed) {
            return;
        }
        // The real AdView throws when the ad size or unit ID is unset; this stub only stores the
        // request.
        this.adRequest = adRequest;
        loaded = true;
        requestLayout();
        invalidate();
    }

    /** The last request given to loadAd, for tests. */
    public AdRequest getAdRequest() {
        return adRequest;
    }

    /**
     * Empty here, unlike the real AdView, which pauses its ad work.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        requestLayout();
        invalidate();
    }

    private boolean showsAd() {
        return loaded && adSize != null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!showsAd()) {
            setMeasuredDimension(0, 0);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(adSize.getWidth() * density), Math.round(adSize.getHeight() * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!showsAd()) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, height, fillPaint);

        float inset = borderPaint.getStrokeWidth() / 2f;
        canvas.drawRect(inset, inset, width - inset, height - inset, borderPaint);

        float baseline = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText("Ad", width / 2f, baseline, textPaint);
    }
}
