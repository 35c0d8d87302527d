/*
 * Builds the editor widget for one layer property, chosen by the type in the property's
 * definition, and keeps the two in step. Each editor writes user input back with setValue and
 * reports it through notifyPropertyChanged to the context when that context is a ChangeTracker.
 * Editors that set a PropertyListener as the property's observer run it once to fill themselves
 * and leave it for later updates. Static state is shared by every editor: the color being edited
 * in the color dialog, and the handler, direction flags and step counter behind press-and-hold on
 * the stepper buttons.
 */
package jalnemex.wearwatchfacebuilder.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.watchface.WatchfaceUtils;
import app.watchface.layer.props.LayerProperty;
import app.watchface.layer.props.LayerPropDefs;
import app.watchface2.Alignment;
import app.watchface2.ContextBindable;
import app.watchface2.DisplayMode;
import app.watchface2.FontEntry;
import app.watchface2.PaintStyle;
import app.watchface2.ShapeType;
import app.watchface2.TextEffect;
import app.watchface2.TextTransform;
import app.watchface.layer.events.ChangeTracker;
import app.watchface.layer.events.PropertyListener;
import jalnemex.wearwatchfacebuilder.ExpressionActivity;
import jalnemex.wearwatchfacebuilder.R;
import jalnemex.wearwatchfacebuilder.view.TypefaceSpinnerAdapter;

public class PropertyViewFactory {

    static final String LOG_TAG = PropertyViewFactory.class.getCanonicalName();

    /**
     * Color being edited in the open color dialog; ColorSwatchClickListener seeds it from the
     * property, and its picker and text field both write it. Being static, it is shared by every
     * color swatch.
     */
    static int selectedColor;

    /**
     * A Handler made with no Looper argument binds to the thread that first loads this class, and
     * the repeat runnables are posted there.
     */
    private static Handler repeatHandler = new Handler();
    /**
     * Set by a long press and cleared on touch up or cancel; RepeatingAdjuster reads them to pick
     * a direction and stops reposting once they are false. Being static, they are shared by all
     * stepper views.
     */
    private static boolean repeatingIncrement = false;
    private static boolean repeatingDecrement = false;
    /**
     * Steps taken in the current press: taps reset it to 0, and incrementValue and decrementValue
     * use it to grow the step size.
     */
    private static int repeatCount = 0;


    /**
     * Moves value to a multiple of step, up or down, leaving exact multiples as they are: 23 with
     * step 5 becomes 25 up and 20 down. Java's remainder keeps the sign of value, so for negatives
     * over is not positive and they come back unchanged, for example -7 stays -7. A zero step
     * throws ArithmeticException; callers pass only 5 or 10.
     */
    private static int roundToStep(int value, int step, boolean up) {
        int val = value;
        int over = val % step;
        if (over > 0) {
            if (up) {
                val += step - over;
            } else {
                val -= over;
            }
        }
        return val;
    }

    /**
     * Toggle for Boolean properties; the value must be a non-null Boolean to unbox, and every flip
     * is stored and reported with saving requested.
     */
    private static View createSwitchView(final LayerProperty property, final Context context) {
        Switch view = new Switch(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        view.setLayoutParams(lp);
        view.setChecked((Boolean) property.getValue());
        view.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                property.setValue(b);
                notifyPropertyChanged(context, property, true);
            }
        });
        return view;
    }

    /**
     * Spinner over all constants of enumClass, and adapter.getPosition finds the property value
     * among them by equals. The view's tag holds the position last applied, from the observer or a
     * user pick, so onItemSelected can tell a real choice from the selection event a setSelection
     * call produces.
     */
    private static <T extends Enum<T>> View createEnumSpinner(final LayerProperty property, Class<T> enumClass, final Context context) {
        final Spinner view = new Spinner(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);
        view.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        T[] enumValues = enumClass.getEnumConstants();
        // Constants that implement ContextBindable get the context before the adapter, which
        // labels items by toString, displays them.
        if (enumValues != null && ContextBindable.class.isAssignableFrom(enumClass)) {
            for (T enumVal : enumValues) {
                ((ContextBindable) enumVal).bindContext(context);
            }
        }

        final ArrayAdapter<T> adapter = new ArrayAdapter<>(
                context, android.R.layout.simple_spinner_item, enumValues);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        view.setAdapter(adapter);

        PropertyListener pl = new PropertyListener() {
            @Override
            public void onPropertyChanged(LayerProperty p) {
                // getPosition returns -1 when the value is not among the constants.
                int pos = adapter.getPosition((T) p.getValue());
                view.setSelection(pos);
                view.setTag(pos);
            }
        };

        property.setObserver(pl);
        pl.onPropertyChanged(property);

        view.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, View selectedItemView, int position, long id) {
                try {
                    // The tag is set before this listener is attached, so the cast finds a
                    // position; any exception here is printed and the pick is dropped.
                    int prevPos = (int) parent.getTag();
                    if (prevPos == position) {
                        return;
                    }

                    T item = (T) parent.getItemAtPosition(position);
                    property.setValue(item);
                    parent.setTag(position);
                    notifyPropertyChanged(context, property, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return view;
    }

    /**
     * On click, starts ExpressionActivity for this property, identified by watchface id, layer id
     * and definition key, with request code 2 so the result returns to the hosting Activity's
     * onActivityResult; a context that is not an Activity makes the click do nothing.
     */
    private static void bindExpressionButton(LayerProperty property, Button button, Context context) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent expressionIntent = new Intent(context, ExpressionActivity.class);

                expressionIntent.putExtra("watchfaceid", property.getLayer().getWatchface().id);
                expressionIntent.putExtra("layerid", property.getLayer().getId());
                expressionIntent.putExtra("propertyname", property.getDef().getKey());

                if (context instanceof Activity)
                    ((Activity) context).startActivityForResult(expressionIntent, 2);
            }
        });
    }

    /**
     * Colored swatch 100 by 39 pixels, the unit FrameLayout.LayoutParams takes; its observer
     * repaints the background from the Integer color value, and a tap opens the color dialog.
     */
    private static View createColorView(final LayerProperty property, final Context context) {
        final ImageView imageView = new ImageView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, 39);
        lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(lp);
        imageView.setAdjustViewBounds(true);
        PropertyListener pl = new PropertyListener() {
            @Override
            public void onPropertyChanged(LayerProperty p) {
                imageView.setBackgroundColor((Integer) p.getValue());
            }
        };
        property.setObserver(pl);
        pl.onPropertyChanged(property);

        imageView.setOnClickListener(new ColorSwatchClickListener(context, property, imageView));

        return imageView;
    }

    /**
     * Central report point for every editor: it does nothing unless the context is a
     * ChangeTracker. save is false only for stepper button steps, true for all other edits.
     */
    static void notifyPropertyChanged(Context context, LayerProperty property, boolean save) {
        if (context instanceof ChangeTracker)
            ((ChangeTracker) context).onPropertyChanged(property, save);
    }

    /**
     * Read-only fallback that shows the value's toString; the value must not be null.
     */
    private static View createLabelView(LayerProperty property, Context context) {
        TextView view = new TextView(context);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layout);
        view.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        view.setText(property.getValue().toString());

        return view;
    }

    /**
     * Lowers an Integer value by a step that grows with repeatCount: 1 for counts 1 to 20, then
     * the value is rounded down to a multiple of 5 and lowered by 5 up to count 50, by 10 after
     * that, and clamped at the minimum. With 33 at count 25: 30 then 25; at count 60: 30 then 20.
     * At or below the minimum nothing changes and repeatCount stays, but the value is still
     * stored, shown and reported without saving.
     */
    private static void decrementValue(LayerProperty property, TextView value, Context context) {
        int val = (Integer) property.getValue();
        if (val > property.getDef().getMinValue()) {
            // the step grows the longer the button is held
            ++repeatCount;
            if (repeatCount <= 20) {
                --val;
            } else {
                val = roundToStep(val, 5, false);
                if (repeatCount <= 50) {
                    val -= 5;
                } else {
                    val -= 10;
                }
            }
            val = Math.max(val, property.getDef().getMinValue());
        }
        property.setValue(val);
        value.setText(String.valueOf(val));
        notifyPropertyChanged(context, property, false);
    }

    /**
     * Spinner over the device's fonts in FontEntryComparator order, headed by a sentinel entry
     * with no path that asks the context for a font from the device. Picking a real font stores
     * its path; picking the sentinel calls FontPickerCallback, or shows a toast when the context
     * lacks it, and leaves the property unchanged.
     */
    private static View createFontSpinner(final LayerProperty property, final Context context) {
        final Spinner view = new Spinner(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);
        view.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        final List<FontEntry> fonts = new ArrayList<>(WatchfaceUtils.getFonts(context));
        Collections.sort(fonts, new FontEntry.FontEntryComparator());

        final FontEntry fromDeviceEntry = new FontEntry(context.getString(R.string.select_font_from_device), null);
        fonts.add(0, fromDeviceEntry);

        final ArrayAdapter<FontEntry> adapter = new TypefaceSpinnerAdapter(context, fonts);
        view.setAdapter(adapter);

        PropertyListener pl = new PropertyListener() {
            @Override
            public void onPropertyChanged(LayerProperty p) {
                FontEntry f = null;
                // A font that comes from a resource is inserted right after the sentinel, in place
                // of an earlier entry for it, so the adapter can find and select it.
                if (p.getResource() != null) {
                    f = new FontEntry(p.getResource(), context);
                    fonts.remove(f);
                    fonts.add(1, f);
                    adapter.notifyDataSetChanged();
                } else {
                    // Otherwise the value is a font path looked up among the device fonts; a miss
                    // falls back to FontEntry.DEFAULT.
                    f = WatchfaceUtils.getFont(context, (String) p.getValue());
                }
                if (f == null) {
                    f = FontEntry.DEFAULT;
                }
                int pos = adapter.getPosition(f);
                view.setSelection(pos);
                view.setTag(pos);
            }
        };

        property.setObserver(pl);
        pl.onPropertyChanged(property);

        view.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, View selectedItemView, int position, long id) {
                try {
                    int prevPos = (int) parent.getTag();
                    if (prevPos == position) {
                        return;
                    }

                    FontEntry item = (FontEntry) parent.getItemAtPosition(position);
                    if (item == fromDeviceEntry) {
                        if (context instanceof FontPickerCallback) {
                            ((FontPickerCallback) context).onFontFromDeviceRequested();
                        } else {
                            Toast.makeText(context, R.string.error_no_callback_defined, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        property.setValue(item.getPath());
                    }
                    // The tag records the sentinel too, so picking it again right away is ignored
                    // until another entry is chosen.
                    parent.setTag(position);
                    notifyPropertyChanged(context, property, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return view;
    }

    /**
     * Mirror of decrementValue with one difference: after count 50 the value is rounded up to a
     * multiple of 10, not 5, before adding 10. With 23 at count 30: 25 then 30; at count 60: 30
     * then 40; 25 at count 30 stays 25 then becomes 30. The result is capped at the maximum.
     */
    private static void incrementValue(LayerProperty property, TextView value, Context context) {
        int val = (Integer) property.getValue();
        if (val < property.getDef().getMaxValue()) {
            // the step grows the longer the button is held
            ++repeatCount;
            if (repeatCount <= 20) {
                ++val;
            } else {
                int m = repeatCount <= 50 ? 5 : 10;
                val = roundToStep(val, m, true) + m;
            }
            val = Math.min(val, property.getDef().getMaxValue());
        }
        property.setValue(val);
        value.setText(String.valueOf(val));
        notifyPropertyChanged(context, property, false);
    }

    /**
     * The change tracker is set, or cleared to null, before the editor is built. Int and Double
     * share the integer stepper, each enum type gets its own spinner, and any other type gets a
     * read-only label.
     */
    public static View createView(LayerProperty property, Context context) {
        property.setChangeTracker(context instanceof ChangeTracker ? (ChangeTracker) context: null);
        switch (property.getDef().getType()) {
            case String:
                return createStringView(property, context);
            case Int:
            case Double:
                return createIntView(property, context);
            case Boolean:
                return createSwitchView(property, context);
            case Font:
                return createFontSpinner(property, context);
            case Image:
                return createImageButton(property, context);
            case PaintStyle:
                return createEnumSpinner(property, PaintStyle.class, context);
            case TextTransform:
                return createEnumSpinner(property, TextTransform.class, context);
            case TextEffect:
                return createEnumSpinner(property, TextEffect.class, context);
            case ShapeType:
                return createEnumSpinner(property, ShapeType.class, context);
            case Color:
                return createColorView(property, context);
            case Alignment:
                return createEnumSpinner(property, Alignment.class, context);
            case DisplayMode:
                return createEnumSpinner(property, DisplayMode.class, context);
            default:
                return createLabelView(property, context);
        }
    }

    /**
     * Button that asks the context, as ImagePickerCallback, to open an image picker; it never
     * changes the property itself, and shows a toast when no callback is present.
     */
    private static View createImageButton(LayerProperty property, Context context) {
        final Button button = new Button(context);
        button.setText(R.string.select_image);
        button.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof ImagePickerCallback) {
                    ((ImagePickerCallback) context).openImagePicker();
                } else {
                    Toast.makeText(context, R.string.error_no_callback_defined, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return button;
    }

    /**
     * Integer stepper with decrement and increment buttons, a value text and an expression button.
     * valid, a one-element array so the listeners can write it, is true only while the value is a
     * plain integer; every button listener returns early otherwise.
     */
    @SuppressLint("ClickableViewAccessibility")
    private static View createIntView(final LayerProperty property, final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout parent = new LinearLayout(context);
        View view = inflater.inflate(R.layout.prop_type_int, parent, false);

        final ImageView decrement = view.findViewById(R.id.decrement);
        final ImageView increment = view.findViewById(R.id.increment);
        final Button more = view.findViewById(R.id.more);
        final TextView valueView = view.findViewById(R.id.value);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        view.setLayoutParams(lp);

        final boolean[] valid = new boolean[1];

        PropertyListener pl = new PropertyListener() {
            @Override
            public void onPropertyChanged(LayerProperty p) {
                Object valueObj = p.getValue();
                String valString = valueObj != null ? valueObj.toString() : "";
                // the buttons only work while the value is a plain integer
                try {
                    // A Double of exactly 0 becomes 0, since its text 0.0 would not parse; other
                    // Doubles such as 3.0, or non-numeric text, fail to parse and mark the value
                    // invalid, and the text view still shows the raw value.
                    int i = valueObj instanceof Double && ((Double)valueObj) == 0 ? 0 : Integer.parseInt(valString);
                    // The parsed int is written back, turning for example the String 42 into the
                    // Integer 42 that the steppers cast to.
                    p.setValue(i);
                    valid[0] = true;
                } catch (Exception e) {
                    valid[0] = false;
                }
                valueView.setText(valString);
            }
        };

        property.setObserver(pl);
        pl.onPropertyChanged(property);

        valueView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!valid[0]) return false;
                // A long press on the number restores the definition's default, which must be an
                // Integer, and saves it.
                int val = (Integer) property.getDefaultValue();
                property.setValue(val);
                valueView.setText(String.valueOf(val));
                notifyPropertyChanged(context, property, true);
                return false;
            }
        });


        decrement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!valid[0]) return;
                // Resetting the count makes each single tap a step of 1.
                repeatCount = 0;
                decrementValue(property, valueView, context);
            }
        });
        decrement.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!valid[0]) return false;
                // The first repeat fires after 100 ms. Returning true consumes the press, so no
                // click follows on release.
                repeatingDecrement = true;
                repeatCount = 0;
                repeatHandler.postDelayed(new RepeatingAdjuster(property, valueView, context), 100);
                return true;
            }
        });
        // Lifting or cancelling the touch clears the flag, so the next RepeatingAdjuster run stops
        // reposting; returning false lets click and long-click detection still see the event.
        decrement.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!valid[0]) return false;
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (repeatingDecrement) repeatingDecrement = false;
                }
                return false;
            }
        });
        increment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!valid[0]) return;
                repeatCount = 0;
                incrementValue(property, valueView, context);
            }
        });
        increment.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!valid[0]) return false;
                repeatingIncrement = true;
                repeatCount = 0;
                repeatHandler.postDelayed(new RepeatingAdjuster(property, valueView, context), 100);
                return true;
            }
        });
        increment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!valid[0]) return false;
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (repeatingIncrement) repeatingIncrement = false;
                }
                return false;
            }
        });
        bindExpressionButton(property, more, context);

        return view;
    }

    /**
     * Free-text editor; the NAME property has no expression button. The text is filled before the
     * watcher is attached, so filling it writes nothing back, and each later keystroke stores and
     * saves the whole text.
     */
    private static View createStringView(final LayerProperty property, final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout parent = new LinearLayout(context);
        View view = inflater.inflate(R.layout.prop_type_string, parent, false);

        final EditText editText = view.findViewById(R.id.value);
        final Button more = view.findViewById(R.id.more);
        if (property.getDef() == LayerPropDefs.NAME) {
            more.setVisibility(View.GONE);
        } else {
            bindExpressionButton(property, more, context);
        }

        editText.setText((String) property.getValue());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    property.setValue(editable.toString());
                    notifyPropertyChanged(context, property, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        return view;
    }

    /**
     * One press-and-hold step: runs a step in the direction whose flag is set, increment first if
     * both are, then posts a fresh copy of itself 100 ms later. When neither flag is set it does
     * nothing and the chain ends.
     */
    private static class RepeatingAdjuster implements Runnable {
        private LayerProperty property;
        private TextView textView;
        private Context context;

        RepeatingAdjuster(LayerProperty property, TextView view, Context context) {
            this.property = property;
            this.textView = view;
            this.context = context;
        }

        @Override
        public void run() {
            if (repeatingIncrement) {
                incrementValue(property, textView, context);
                repeatHandler.postDelayed(new RepeatingAdjuster(property, textView, context), 100);
            } else if (repeatingDecrement) {
                decrementValue(property, textView, context);
                repeatHandler.postDelayed(new RepeatingAdjuster(property, textView, context), 100);
            }
        }
    }

}
