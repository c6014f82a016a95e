/*
 * Draws a graph legend as a rounded box at the right of the graph content area, with a colored
 * square and a title for each series, one row per series. draw sizes the box from the widest title
 * and the row count, positions it according to the TOP, MIDDLE or bottom alignment, then paints
 * the background and each row in turn.
 */
package com.gardarix.myclasses;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.series.Series;

import java.util.List;

public class MyLegendRenderer extends LegendRenderer {

    private final GraphView mGraphView;
    private final Paint mPaint;


    public MyLegendRenderer(GraphView graphView) {
        super(graphView);
        mGraphView = graphView;

        mPaint = new Paint();
        mPaint.setTextAlign(Paint.Align.LEFT);

        setVisible(true);
        setAlign(LegendAlign.TOP);

    }

    @Override
    public void draw(Canvas canvas) {
        if (!isVisible()) {
            return;
        }

        // styles
        mPaint.setTextSize(getTextSize());
        // Marker squares are 80% of the text size: text size 30 gives 24-pixel squares.
        int size = (int) (getTextSize() * 0.8d);
        float width, height;
        float legendMargin = 8;

        // title
        List<Series> allSeries = getAllSeries();
        int iMx = 0;
        Rect textBounds = new Rect();
        for (Series cs : allSeries) {
            if (cs.getTitle() != null) {
                mPaint.getTextBounds(cs.getTitle(), 0, cs.getTitle().length(), textBounds);
                iMx = Math.max(iMx, textBounds.width());
            }
        }


        // Width is the widest title (1 when no title has text) plus padding on both sides, the
        // square and one spacing.
        width = (iMx == 0 ? 1 : iMx) + 2 * getPadding() + size + getSpacing();
        // Example: text size 30, spacing 10 and 3 series give 3*40 - 10 = 110; padding is added to
        // the box height when drawing.
        height =  ( (getTextSize() + getSpacing()) * allSeries.size()) - getSpacing() ;

        // Right-aligned: the box's right edge sits one margin inside the content area's right
        // edge.
        float offsetX = mGraphView.getGraphContentLeft() + mGraphView.getGraphContentWidth() - width - getMargin();
        float offsetY;

        switch (getAlign()) {
            case TOP:
                offsetY = mGraphView.getGraphContentTop() + getMargin();
                break;
            case MIDDLE:
                offsetY = mGraphView.getHeight() / 2 - height / 2;
                break;
            // BOTTOM and any other alignment place the box one margin above the content area's
            // bottom edge.
            default:
                offsetY = mGraphView.getGraphContentTop() + mGraphView.getGraphContentHeight() - getMargin() - height - 2 * getPadding();
        }

        // background
        mPaint.setColor(getBackgroundColor());
        canvas.drawRoundRect(new RectF(offsetX, offsetY, offsetX + width, offsetY + height + 2 * getPadding()), legendMargin, legendMargin, mPaint);

        // items

        int iterationNum = 0;
        int border = allSeries.size() > 0 ? getSpacing() : 0;
        for (Series cs : allSeries) {
            mPaint.setColor(cs.getColor());
            // Each series takes a row and a marker even without a title, so row spacing matches
            // the height computed above.
            canvas.drawRect(new RectF(offsetX + getPadding(), offsetY + getPadding() + (getTextSize() + border) * iterationNum, offsetX + getPadding() + size, offsetY + getPadding() + (getTextSize() + border) * iterationNum + size), mPaint);

            if (cs.getTitle() != null) {
                mPaint.setColor(getTextColor());
                // The baseline is one square height below the row top, so the text lines up with
                // the bottom of its marker.
                canvas.drawText(cs.getTitle(), offsetX + getPadding() + (int) (size * 1.1d) + border, offsetY + size + getPadding() + iterationNum * (getTextSize() + border), mPaint);
            }
            ++iterationNum;
        }
    }

}
