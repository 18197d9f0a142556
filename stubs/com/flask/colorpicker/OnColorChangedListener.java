// Stand-in for the colour picker library's listener (not served by any registry): told of each
// colour the user picks on a ColorPickerView.
package com.flask.colorpicker;

public interface OnColorChangedListener {
    void onColorChanged(int selectedColor);
}
