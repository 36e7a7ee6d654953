/*
 * Draws a vertical bar gauge: a balance segment rising from the bottom, a paid segment stacked on
 * top of it, and an open-topped outline with rounded lower corners. refresh turns the two amounts
 * into pixel heights from the view's current height and invalidates. onDraw then paints balance,
 * paid and border in that order, so the border covers the segment edges. One Paint and one Path
 * serve every drawing step; each step sets its own colour, width and style and resets the path
 * afterwards.
 */
package com.lorrara.android.mct;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;

public class BalancePillView extends View{
    private Paint mPaint;

    private Path mPath;

    private int mBorderColor;

    private int mPaidColor;

    private int mBalanceColor;

    private int mPaidMaskColor;

    private int mBorderWidth;

    private int mBorderRadius;

    private int mPaidHeight;

    private int mBalanceHeight;

    public BalancePillView(Context context) {
        super(context);
        init();
    }

    public BalancePillView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BalancePillView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BalancePillView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        mBorderColor = ResourcesCompat.getColor(getResources(), R.color.white, null);
        mPaidColor = ResourcesCompat.getColor(getResources(), R.color.sea_buckthorn, null);
        mPaidMaskColor = ResourcesCompat.getColor(getResources(), R.color.black_4d, null);
        // Width and radius are raw pixels, not scaled by screen density, so the radius comes to 9.
        mBorderWidth = 6;
        mBorderRadius = (int)(1.5 * mBorderWidth);
        mPath = new Path();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBalancePart(canvas);
        drawPaidPart(canvas);
        drawBorder(canvas);
    }

    /**
     * The stroke is centred on the path, so the sides and bottom sit half a stroke inside the
     * view's edges to keep the whole line visible, and the top is left open. Each addArc starts a
     * new contour, which is why a moveTo follows it to continue from the arc's end.
     */
    private void drawBorder(Canvas canvas) {
        mPaint.setColor(mBorderColor);
        mPaint.setStrokeWidth(mBorderWidth);
        mPaint.setStyle(Paint.Style.STROKE);

        int lLeft = mBorderWidth/2;
        int lTop = 0;
        int lRight = getWidth() - mBorderWidth/2;
        int lBottom = getHeight() - mBorderWidth/2;

        mPath.moveTo(lLeft, lTop);
        mPath.lineTo(lLeft, lBottom-mBorderRadius);
        // Start angle 90 with a sweep of 90 traces the lower-left quarter circle of radius
        // mBorderRadius, joining the left side to the bottom edge.
        mPath.addArc(lLeft, lBottom-2*mBorderRadius, lLeft+2*mBorderRadius, lBottom, 90, 90);
        mPath.moveTo(lLeft+mBorderRadius, lBottom);
        mPath.lineTo(lRight-mBorderRadius, lBottom);
        mPath.addArc(lRight-2*mBorderRadius, lBottom-2*mBorderRadius, lRight, lBottom, 0, 90);
        mPath.moveTo(lRight, lBottom-mBorderRadius);
        mPath.lineTo(lRight, lTop);
        canvas.drawPath(mPath, mPaint);
        mPath.reset();
    }

    private void drawBalancePart(Canvas canvas){
        if (mBalanceHeight <= 0) return;
        mPaint.setColor(mBalanceColor);
        mPaint.setStrokeWidth(mBorderWidth);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Segments sit a full border width inside every edge, so the border stroke drawn
        // afterwards overlaps their sides and bottom.
        int lLeft = mBorderWidth;
        int lTop = getHeight() - mBorderWidth - mBalanceHeight;
        int lRight = getWidth() - mBorderWidth;
        int lBottom = getHeight() - mBorderWidth;

        mPath.addRect(lLeft, lTop, lRight, lBottom, Path.Direction.CW);
        canvas.drawPath(mPath, mPaint);
        mPath.reset();
    }

    private void drawPaidPart(Canvas canvas){
        if (mPaidHeight <= 0) return;
        mPaint.setColor(mPaidColor);
        mPaint.setStrokeWidth(mBorderWidth);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        int lLeft = mBorderWidth;
        // The paid segment sits directly on the balance segment, so its bottom is the balance
        // segment's top.
        int lTop = getHeight() - mBorderWidth - mBalanceHeight - mPaidHeight;
        int lRight = getWidth() - mBorderWidth;
        int lBottom = getHeight() - mBorderWidth - mBalanceHeight;

        mPath.addRect(lLeft, lTop, lRight, lBottom, Path.Direction.CW);
        canvas.drawPath(mPath, mPaint);
        mPath.reset();

        // A 1 px line in the mask colour separates the two segments, drawn only when a balance
        // segment exists below the paid one.
        if (mBalanceHeight > 0){
            mPath.moveTo(lLeft, lBottom+mBorderWidth/2);
            mPath.lineTo(lRight, lBottom+mBorderWidth/2);
            mPaint.setStrokeWidth(1);
            mPaint.setColor(mPaidMaskColor);
            canvas.drawPath(mPath, mPaint);
            mPath.reset();
        }
    }

    public void refresh(boolean corp, int paid, int balance){
        if (corp){
            // blue color when enterprise
            mBalanceColor = ResourcesCompat.getColor(getResources(), R.color.picton_blue, null);
        } else{
            // green color when user
            mBalanceColor = ResourcesCompat.getColor(getResources(), R.color.android_green, null);
        }

        // With a combined total of at least 10000, the pill fills in proportion. For example, paid
        // 2500, balance 7500 and height 400 give 100 and 300, with the balance taking any rounding
        // remainder. Below that total, the fixed scale described further down applies. The height
        // is read at call time, so a call made before layout gives 0 for both segments.
        int total = paid + balance;
        boolean enough =  total >= 10000;
        int height = getHeight();
        if (enough){
            mPaidHeight = (int)(((float)paid/total)*height);
            mBalanceHeight = height - mPaidHeight;
        } else{
            // Each 100 units map to height/100 px (height 250 gives unit 2.5). For example, paid
            // 3000, balance 2000, height 400 gives 120 and 80, leaving the pill partly empty.
            float unit = height/100f;
            mPaidHeight = (int)((float)paid/100*unit);
            mBalanceHeight = (int)((float)balance/100*unit);
        }
        invalidate();
    }
}
