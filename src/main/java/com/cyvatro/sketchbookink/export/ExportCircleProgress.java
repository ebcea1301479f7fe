/*
 * Animated circular progress wheel, drawn as a bitmap-filled pie slice over a frame bitmap. The
 * angle state, the listener and the current view are static and shared through two static
 * Handlers. The animate handler steps mCurrAngle toward mDesiredAngle by mAngleInterval every
 * mWaitTime ms and redraws. On reaching 360 it posts to the completed handler, which calls the
 * listener once per run. startProgress must come first, since it loads the bitmaps and sets the
 * view the handlers redraw.
 */
package com.cyvatro.sketchbookink.export;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyvatro.sketchbookink_gen.R;

public class ExportCircleProgress extends ImageView {

    private int mWidth;
    private int mHeight;
    private int mRadius;
    private RectF mRect;

    /**
     * Static, so every instance shares one animation, and the handler redraws the last view passed
     * to startProgress.
     */
    private static float mCurrAngle;
    private static float mDesiredAngle;
    private static float mAngleInterval = 1.0f;
    private static int mWaitTime = 40;

    private BitmapShader mFillBMPShader;
    private Bitmap mProgressBitmap;
    private Bitmap mProgressBkgdBitmap;

    private Paint mFillPaint;

    private static onCircleProgressCompletedListener mOnCompeletedListener = null;

    private Matrix matrix = new Matrix();
    private static ExportCircleProgress mCircleProgress;

    public interface onCircleProgressCompletedListener {
        public void onCircleProgressCompleted();
    }

    private static final Handler mProgressCompletedHandler = new Handler() {

        // Ensures one listener call per run; message 1 from startProgress clears it.
        public boolean mSentOutSignal = false;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (!mSentOutSignal) {
                    // A listener must be set before the wheel reaches 360.
                    mOnCompeletedListener.onCircleProgressCompleted();
                    mSentOutSignal = true;
                }
            } else if (msg.what == 1) {
                mSentOutSignal = false;
            }
        }
    };

    private static final Handler mProgressAnimateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // With step 1 and a target of 90, the wheel takes 90 ticks, about 3.6 s at 40 ms each.
            if (mCurrAngle < mDesiredAngle) {
                mCurrAngle += mAngleInterval;
                mCircleProgress.invalidate();
                mProgressAnimateHandler.sendEmptyMessageDelayed(0, mWaitTime);
            }

            // No further tick is scheduled once the target is met, so this posts on the final
            // tick.
            if (mCurrAngle >= 360) {
                mProgressCompletedHandler.sendEmptyMessage(0);
            }
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size comes from the frame bitmap, so the view measures 0 by 0 until startProgress
        // runs.
        super.setMeasuredDimension(mWidth, mHeight);
    }

    public ExportCircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExportCircleProgress(Context context) {
        super(context);
    }
    
    private void initialize(boolean activeState) {
        mCircleProgress = this;
        Resources res = getResources();

        mProgressBkgdBitmap = BitmapFactory.decodeResource(res,
                R.drawable.progress_wheel_frame);

        mWidth = mProgressBkgdBitmap.getWidth();
        mHeight = mProgressBkgdBitmap.getHeight();
        // The radius is half the height, and the rect is centred in the frame.
        mRadius = mHeight / 2;

        res = getResources();
        mProgressBitmap = BitmapFactory.decodeResource(res, activeState ? R.drawable.progress_wheel : R.drawable.progress_wheel_green);

        mFillBMPShader = new BitmapShader(mProgressBitmap,
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFillPaint.setColor(Color.WHITE);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setShader(mFillBMPShader);

        mRect = new RectF();
        mRect.set(mWidth / 2 - mRadius, mHeight / 2 - mRadius, mWidth / 2
                + mRadius, mHeight / 2 + mRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Applies the inverse canvas transform to the fill shader, so the pattern is placed
        // relative to the canvas origin rather than the view.
        canvas.getMatrix().invert(matrix);
        mFillBMPShader.setLocalMatrix(matrix);

        canvas.drawBitmap(mProgressBkgdBitmap, 0, 0, null);

        // Starts at 12 o'clock and sweeps clockwise; useCenter true draws a pie slice.
        canvas.drawArc(mRect, -90, mCurrAngle, true, mFillPaint);
    }

    public void setOnCircleProgressCompletedListener(
            onCircleProgressCompletedListener listener) {
        mOnCompeletedListener = listener;
    }

    public void startProgress(boolean activeState) {
        initialize(activeState);
        mCurrAngle = mDesiredAngle = 0;
        mAngleInterval = 1.0f;

        // Drops pending ticks and completions from a previous run, then resets the once-only flag
        // before the first tick.
        mProgressAnimateHandler.removeMessages(0);
        mProgressCompletedHandler.removeMessages(0);

        mProgressCompletedHandler.sendEmptyMessage(1);

        mProgressAnimateHandler.sendEmptyMessageDelayed(0, mWaitTime);
    }

    public void stopProgress(boolean immediately) {
        if (immediately) {
            mProgressAnimateHandler.removeMessages(0);
        } else {
            // From 200 degrees the step becomes 16, so the remaining 160 degrees take 10 ticks,
            // about 400 ms. An immediate stop freezes the angle and never notifies.
            mAngleInterval = (360 - mCurrAngle) / 10;
            setProgressValue(100);
        }
    }

    public void setProgressValue(double precentage) {
        // Maps 0..100 to degrees, so 25 becomes 90.
        mDesiredAngle = (float) (360.0f / 100 * precentage);
        // A tick already pending carries the running chain on to the new angle.
        if (!mProgressAnimateHandler.hasMessages(0)) {
            mProgressAnimateHandler.sendEmptyMessageDelayed(0, mWaitTime);
        }
    }
}
