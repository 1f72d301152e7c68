// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK banner). The ad service is
// not rebuilt: loadAd fills a blank banner of the requested size and tells the AdListener
// onAdLoaded, on the main thread as the SDK does. The size comes from the layout attribute adSize
// (BANNER, LARGE_BANNER, MEDIUM_RECTANGLE, FULL_BANNER, LEADERBOARD); without it, BANNER (320x50 dp).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private static final int BLANK_COLOR = Color.rgb(0xEE, 0xEE, 0xEE);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int widthDp = 320;
    private int heightDp = 50;
    private AdListener adListener;
    private boolean loaded;
    private boolean destroyed;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("adSize".equals(attrs.getAttributeName(i))) {
                    setSize(attrs.getAttributeValue(i));
                }
            }
        }
    }

    private void setSize(String name) {
        if ("LARGE_BANNER".equals(name)) {
            widthDp = 320;
            heightDp = 100;
        } else if ("MEDIUM_RECTANGLE".equals(name)) {
            widthDp = 300;
            heightDp = 250;
        } else if ("FULL_BANNER".equals(name)) {
            widthDp = 468;
            heightDp = 60;
        } else if ("LEADERBOARD".equals(name)) {
            widthDp = 728;
            heightDp = 90;
        }
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                loaded = true;
                invalidate();
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /**
     * The blank banner has no refresh timer to stop.
     */
    public void pause() {
    }

    /**
     * Nor one to start again.
     */
    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        mainHandler.removeCallbacksAndMessages(null);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(widthDp * density), widthMeasureSpec),
                resolveSize(Math.round(heightDp * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (loaded) {
            canvas.drawColor(BLANK_COLOR);
        }
    }
}
