/*
 * Opens a color dialog when a property's swatch is tapped. The dialog pairs a color picker, with
 * saturation and value bars, and a hex text field. Both edit the shared
 * PropertyViewFactory.selectedColor, which is seeded from the property, and each updates the other
 * only when the color really differs. Nothing is written to the property until OK, which
 * ColorDialogConfirmListener handles; Cancel just closes the dialog.
 */
package jalnemex.wearwatchfacebuilder.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

import app.watchface.layer.props.LayerProperty;
import jalnemex.wearwatchfacebuilder.R;

final class ColorSwatchClickListener implements View.OnClickListener {
    final Context context;
    final LayerProperty property;
    final ImageView imageView;

    ColorSwatchClickListener(Context context, LayerProperty property, ImageView imageView) {
        this.context = context;
        this.property = property;
        this.imageView = imageView;
    }

    @Override
    public void onClick(View v) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LinearLayout parent = new LinearLayout(context);
        // The throwaway LinearLayout only supplies layout parameters for inflation; the inflated
        // view is not attached to it.
        View dialoglayout = inflater.inflate(R.layout.dialog_select_color, parent, false);

        final EditText colorText = dialoglayout.findViewById(R.id.colortext);
        final ColorPicker picker = dialoglayout.findViewById(R.id.picker);

        SaturationBar saturationBar = dialoglayout.findViewById(R.id.saturationbar);
        picker.addSaturationBar(saturationBar);
        ValueBar valueBar = dialoglayout.findViewById(R.id.valuebar);
        picker.addValueBar(valueBar);

        // The property value must be an Integer color; its alpha is kept in selectedColor even
        // though the text shows only RGB.
        PropertyViewFactory.selectedColor = (Integer) property.getValue();
        // The mask drops alpha, so 0xFF336699 is shown as #336699.
        colorText.setText(String.format("#%06X", (0xFFFFFF & PropertyViewFactory.selectedColor)));
        colorText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Partial or malformed text makes parseColor throw; the error is logged and
                // selectedColor stays as it was.
                try {
                    int newColor = Color.parseColor(editable.toString());
                    // Both listeners compare against selectedColor before acting, so the setText
                    // below and the picker's own callback re-enter with an equal color and stop
                    // there; typing #ff0000 is rewritten once as #FF0000.
                    if (newColor != PropertyViewFactory.selectedColor) {
                        Log.i(PropertyViewFactory.LOG_TAG, "afterTextChanged: Textview: Change Color: " + String.format("#%06X", (0xFFFFFF & PropertyViewFactory.selectedColor)) + " -> " + String.format("#%06X", (0xFFFFFF & newColor)));
                        PropertyViewFactory.selectedColor = newColor;
                        picker.setColor(PropertyViewFactory.selectedColor);
                        colorText.setText(String.format("#%06X", (0xFFFFFF & PropertyViewFactory.selectedColor)));
                    }
                } catch (Exception e) {
                    Log.e(PropertyViewFactory.LOG_TAG, "afterTextChanged: Error setting color.", e);
                }
            }
        });

        // The color is seeded before the change listener is attached, so seeding does not go
        // through it.
        picker.setColor(PropertyViewFactory.selectedColor);
        // For opaque black the saturation bar is pushed to its maximum after seeding.
        if (PropertyViewFactory.selectedColor == Color.BLACK) {
            saturationBar.setSaturation(1);
        }
        picker.setOldCenterColor(PropertyViewFactory.selectedColor);
        picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener(){
            @Override
            public void onColorChanged(int newColor) {
                if (newColor != PropertyViewFactory.selectedColor) {
                    Log.i(PropertyViewFactory.LOG_TAG, "afterTextChanged: Colorpicker: Change Color: " + String.format("#%06X", (0xFFFFFF & PropertyViewFactory.selectedColor)) + " -> " + String.format("#%06X", (0xFFFFFF & newColor)));
                    PropertyViewFactory.selectedColor = newColor;
                    picker.setOldCenterColor(PropertyViewFactory.selectedColor);
                    colorText.setText(String.format("#%06X", (0xFFFFFF & PropertyViewFactory.selectedColor)));
                }
            }
        });

        builder.setView(dialoglayout);
        // A null listener lets Cancel just dismiss; the property keeps its value, while
        // selectedColor keeps the last edit.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new ColorDialogConfirmListener(this, picker));
        AlertDialog alert = builder.create();
        // Window features must be requested before the dialog is shown.
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.show();
    }
}
