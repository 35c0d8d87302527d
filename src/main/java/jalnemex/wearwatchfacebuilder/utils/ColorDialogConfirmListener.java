/*
 * Handles the color dialog's OK button: writes the picker's color to the owner's property, paints
 * the owner's swatch and reports the change with saving requested.
 */
package jalnemex.wearwatchfacebuilder.utils;

import android.content.DialogInterface;

import com.larswerkman.holocolorpicker.ColorPicker;

class ColorDialogConfirmListener implements DialogInterface.OnClickListener {
    final ColorSwatchClickListener owner;
    final ColorPicker colorPicker;

    ColorDialogConfirmListener(ColorSwatchClickListener owner, ColorPicker colorPicker) {
        this.owner = owner;
        this.colorPicker = colorPicker;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        owner.property.setValue(colorPicker.getColor());
        // Makes the picker show this color as its committed, previous value.
        colorPicker.setOldCenterColor(colorPicker.getColor());
        owner.imageView.setBackgroundColor(colorPicker.getColor());
        PropertyViewFactory.notifyPropertyChanged(owner.context, owner.property, true);
    }
}
