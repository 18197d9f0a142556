// Stand-in for the colour picker library's view (not served by any registry): a band of hues
// from left to right; touching it picks the hue under the finger and tells the listeners.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a horizontal hue band over a swatch of the picked colour, and on finger lift picks the hue
 * under the finger and tells every listener; the library instead draws a colour wheel.
 */
public class ColorPickerView extends View {
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};
    private final List<OnColorChangedListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint();
    private int selectedColor = Color.WHITE;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnColorChangedListener(OnColorChangedListener listener) {
        listeners.add(listener);
    }

    /**
     * The updateText argument is ignored in this stub, unlike the library, where it decides
     * whether a linked colour text field is updated too.
     */
    public void setInitialColor(int color, boolean updateText) {
        selectedColor = color;
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    /** The hue at x, for 0 <= x <= width. */
    public int colorAt(float x) {
        float fraction = Math.max(0f, Math.min(1f, x / Math.max(1, getWidth())));
        return Color.HSVToColor(new float[]{fraction * 360f % 360f, 1f, 1f});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight() * 0.8f, paint);
        paint.setShader(null);
        paint.setColor(selectedColor);
        canvas.drawRect(0, getHeight() * 0.8f, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            selectedColor = colorAt(event.getX());
            invalidate();
            for (OnColorChangedListener listener : listeners) {
                listener.onColorChanged(selectedColor);
            }
        }
        return true;
    }
}
