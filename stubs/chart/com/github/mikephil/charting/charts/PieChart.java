/*
 * Stand-in for the MPAndroidChart library, which no registry here serves: a pie chart view that
 * draws one slice per entry, its angle in proportion to the entry's value, with the hole and each
 * slice's value and label written on it.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

public class PieChart extends View {

    /**
     * This stub never draws the description, enabled or not, while MPAndroidChart writes the
     * description's text in a corner of the chart when it is enabled.
     */
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PieData data;
    private boolean usePercentValues;
    private boolean drawHole = true;
    private int holeColor = 0xFFFFFFFF;
    private int entryLabelColor = 0xFFFFFFFF;
    private boolean dragDeceleration = true;
    private float transparentCircleRadius = 55f;
    private float[] extraOffsets = new float[4];

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public Description getDescription() {
        return description;
    }

    /**
     * Room around the pie, in dp.
     */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets = new float[]{left, top, right, bottom};
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    /**
     * The stand-in does not rotate by touch, so this only keeps the setting.
     */
    public void setDragDecelerationEnabled(boolean enabled) {
        dragDeceleration = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    /**
     * Radius, in percent of the pie's, of the translucent ring drawn around the hole; 0 draws none.
     */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    /**
     * Draws only the slices, the hole and the value labels: there is no legend, which
     * MPAndroidChart draws by default, and no touch highlighting or rotation.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            return;
        }
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float total = 0;
        for (PieEntry entry : entries) {
            total += entry.getValue();
        }
        if (total <= 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float left = extraOffsets[0] * density, top = extraOffsets[1] * density;
        float width = getWidth() - left - extraOffsets[2] * density;
        float height = getHeight() - top - extraOffsets[3] * density;
        float radius = Math.min(width, height) / 2f - set.getSelectionShift() * density;
        if (radius <= 0) {
            return;
        }
        float cx = left + width / 2f, cy = top + height / 2f;
        // The hole takes half the radius, as the library's default.
        float holeRadius = drawHole ? radius / 2f : 0f;
        RectF outer = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        RectF inner = new RectF(cx - holeRadius, cy - holeRadius, cx + holeRadius, cy + holeRadius);
        float gap = (float) Math.toDegrees(set.getSliceSpace() * density / radius);

        float angle = 270f;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = entries.get(i).getValue() / total * 360f;
            if (sweep <= 0) {
                continue;
            }
            float drawn = sweep < 360f ? Math.max(sweep - gap, 0.1f) : 360f;
            Path path = new Path();
            if (holeRadius > 0) {
                path.arcTo(outer, angle, drawn);
                path.arcTo(inner, angle + drawn, -drawn);
            } else {
                path.moveTo(cx, cy);
                path.arcTo(outer, angle, drawn);
            }
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getColor(i));
            canvas.drawPath(path, paint);
            angle += sweep;
        }

        if (drawHole) {
            if (transparentCircleRadius > 0) {
                paint.setColor(0x64FFFFFF);
                canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100f, paint);
            }
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, holeRadius, paint);
        }

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(set.getValueTextSize() * density);
        float textRadius = (radius + holeRadius) / 2f;
        angle = 270f;
        for (PieEntry entry : entries) {
            float sweep = entry.getValue() / total * 360f;
            if (sweep <= 0) {
                continue;
            }
            double middle = Math.toRadians(angle + sweep / 2f);
            float x = cx + (float) (textRadius * Math.cos(middle));
            float y = cy + (float) (textRadius * Math.sin(middle));
            String value = usePercentValues
                    ? String.format("%.1f %%", entry.getValue() / total * 100f)
                    : String.valueOf(Math.round(entry.getValue()));
            paint.setColor(set.getValueTextColor());
            canvas.drawText(value, x, y, paint);
            paint.setColor(entryLabelColor);
            canvas.drawText(entry.getLabel(), x, y + paint.getTextSize(), paint);
            angle += sweep;
        }
    }
}
