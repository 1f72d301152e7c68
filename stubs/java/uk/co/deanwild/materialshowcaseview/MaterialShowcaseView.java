// Stand-in for uk.co.deanwild.materialshowcaseview.MaterialShowcaseView (the MaterialShowcaseView
// library, not served by any registry): a spotlight overlay. It covers the activity's content with
// the mask colour, leaves a round hole over the target view, and shows the content text with a
// dismiss button below the target (above it when the target sits in the lower half). The button,
// or any tap when dismiss-on-touch is set, removes the overlay.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Covers the activity's content view with the mask colour, cut by a round hole centred on the
 * target. The hole's radius is half the target's larger side plus 16dp of padding, and the same
 * radius places the text box just below or above the hole. The Builder fills in the target, texts,
 * colours and touch rule on one view, and show() attaches it. In this stub the overlay appears and
 * goes at once, with no fade, unlike the library, which fades it in and out by default.
 */
public class MaterialShowcaseView extends FrameLayout {
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final LinearLayout contentBox;
    private final TextView contentTextView;
    private final TextView dismissButton;
    private final int padding;
    private View target;
    private boolean dismissOnTouch;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        padding = Math.round(16 * getResources().getDisplayMetrics().density);
        maskPaint.setColor(0xDD335075);

        contentTextView = new TextView(context);
        contentTextView.setTextColor(Color.WHITE);
        contentTextView.setTextSize(18);

        dismissButton = new TextView(context);
        dismissButton.setTextColor(Color.WHITE);
        dismissButton.setTextSize(16);
        dismissButton.setTypeface(Typeface.DEFAULT_BOLD);
        dismissButton.setPadding(0, padding, 0, padding);
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        contentBox = new LinearLayout(context);
        contentBox.setOrientation(LinearLayout.VERTICAL);
        contentBox.setPadding(padding * 2, padding, padding * 2, padding);
        contentBox.addView(contentTextView);
        contentBox.addView(dismissButton);
        addView(contentBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    /**
     * The target's bounds in this view's coordinates.
     */
    private Rect targetBounds() {
        Rect bounds = new Rect();
        if (target != null) {
            int[] targetLocation = new int[2];
            int[] ownLocation = new int[2];
            target.getLocationInWindow(targetLocation);
            getLocationInWindow(ownLocation);
            bounds.left = targetLocation[0] - ownLocation[0];
            bounds.top = targetLocation[1] - ownLocation[1];
            bounds.right = bounds.left + target.getWidth();
            bounds.bottom = bounds.top + target.getHeight();
        }
        return bounds;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Rect bounds = targetBounds();
        int radius = Math.max(bounds.width(), bounds.height()) / 2 + padding;
        int height = contentBox.getMeasuredHeight();
        int boxTop = bounds.centerY() < (bottom - top) / 2
                ? bounds.centerY() + radius
                : bounds.centerY() - radius - height;
        contentBox.layout(0, boxTop, contentBox.getMeasuredWidth(), boxTop + height);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Rect bounds = targetBounds();
        maskPath.reset();
        if (target != null) {
            maskPath.addCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                    Math.max(bounds.width(), bounds.height()) / 2f + padding, Path.Direction.CW);
        }
        maskPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(maskPath, maskPaint);
        super.dispatchDraw(canvas);
    }

    /**
     * The overlay takes every touch, so nothing below it reacts while it shows.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dismissOnTouch && event.getActionMasked() == MotionEvent.ACTION_UP) {
            dismiss();
        }
        return true;
    }

    private void show(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            this.activity = activity;
            this.showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            showcaseView.target = target;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            showcaseView.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            showcaseView.dismissButton.setText(text);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            showcaseView.contentTextView.setText(text);
            return this;
        }

        public Builder setDismissTextColor(int color) {
            showcaseView.dismissButton.setTextColor(color);
            return this;
        }

        public Builder setMaskColour(int color) {
            showcaseView.maskPaint.setColor(color);
            return this;
        }

        public MaterialShowcaseView show() {
            showcaseView.show(activity);
            return showcaseView;
        }
    }
}
