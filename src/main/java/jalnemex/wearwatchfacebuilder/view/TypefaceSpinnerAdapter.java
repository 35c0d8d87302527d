/*
 * Feeds FontEntry items to a spinner, styling both the closed view and the dropdown rows through
 * one helper that writes the entry's name in its own typeface. Entries whose font can't be loaded
 * are drawn in the default typeface.
 */
package jalnemex.wearwatchfacebuilder.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.watchface2.FontEntry;

/**
 * Spinner adapter over the caller's font list (entries added to that list later show too); each
 * entry shows its name in its own typeface.
 */
public class TypefaceSpinnerAdapter extends ArrayAdapter<FontEntry> {

    public TypefaceSpinnerAdapter(Context context, List<FontEntry> fonts) {
        super(context, android.R.layout.simple_spinner_item, fonts);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The simple_spinner_item layout yields a TextView, so the cast holds; style then
        // overwrites the text with getName.
        return style((TextView) super.getView(position, convertView, parent), getItem(position));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return style((TextView) super.getDropDownView(position, convertView, parent), getItem(position));
    }

    private static TextView style(TextView view, FontEntry font) {
        view.setText(font.getName());
        // getTypeface may load the font file on first use, so the first draw of each entry can
        // read from storage.
        Typeface typeface = font.getTypeface();
        view.setTypeface(typeface != null ? typeface : Typeface.DEFAULT);
        return view;
    }
}
