/*
 * Tests the expression editor, opened the way a user reaches it: from the "more" button on the
 * Text row of the layer editor. Its result is then fed back into that editor with receiveResult.
 * openFromEditor sets up the shared fields editor and expressionIntent, so it must run before
 * shownInEditor or returnToEditor. The tests check the live preview and its computed result, the
 * tag list and inserting a tag at the cursor, saving, leaving with back, and that saving empty
 * text stores the property's default.
 */
package jalnemex.wearwatchfacebuilder;

import static jalnemex.wearwatchfacebuilder.EditLayerActivityTest.openEditor;
import static jalnemex.wearwatchfacebuilder.EditLayerActivityTest.rows;
import static jalnemex.wearwatchfacebuilder.EditWatchfaceActivityTest.layOut;
import static jalnemex.wearwatchfacebuilder.EditWatchfaceActivityTest.savedWatchface;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.watchface.layer.props.LayerPropDefs;
import app.watchface2.Watchface;
import jalnemex.shared.watchface.layer.TextLayer;

@RunWith(RobolectricTestRunner.class)
public class ExpressionActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The one layer object the helpers and assertions share. The editor writes returned values
     * into it.
     */
    private final TextLayer text = new TextLayer();
    private EditLayerActivity editor;
    private Intent expressionIntent;

    /** Opens the expression editor from the Text row of the layer editor. */
    private ExpressionActivity openFromEditor(String value) {
        // Set before saving, so the editor and the expression screen start from this value.
        text.setProperty(LayerPropDefs.TEXT, value);
        Watchface watchface = savedWatchface(context, text);
        editor = openEditor(new Intent(context, EditLayerActivity.class)
                .putExtra("watchfaceid", watchface.id).putExtra("layerid", text.getId()));
        rows(editor).get("Text").findViewById(R.id.more).performClick();
        expressionIntent = shadowOf(editor).getNextStartedActivity();
        return Robolectric.buildActivity(ExpressionActivity.class, expressionIntent).setup().get();
    }

    private String shownInEditor() {
        return ((TextView) rows(editor).get("Text").findViewById(R.id.value)).getText().toString();
    }

    private void returnToEditor(ExpressionActivity expression) {
        // Passes on whatever result code and intent the expression screen set, as if it had just
        // finished.
        shadowOf(editor).receiveResult(expressionIntent, shadowOf(expression).getResultCode(), shadowOf(expression).getResultIntent());
    }

    @Test
    public void expressionEditorShowsExpansionAndTagsInsertsATagAndSaves() {
        ExpressionActivity expression = openFromEditor("{dh}+1");
        // The preview replaces the tag with the current hour, for example "{dh}+1" becomes "14+1".
        // Removing "+1" gives 14, and the computed result must be 15.
        String expanded = ((EditText) expression.findViewById(R.id.preview)).getText().toString();
        int hour = Integer.parseInt(expanded.replace("+1", ""));
        assertEquals(hour + 1, Double.parseDouble(((EditText) expression.findViewById(R.id.preview_result)).getText().toString()), 0);

        // The first tag is "dd", and its value row shows today's day of month as the device clock
        // gives it.
        View first = layOut(expression.findViewById(R.id.tags)).getChildAt(0);
        assertEquals("dd", ((TextView) first.findViewById(R.id.tag_definition)).getText().toString());
        assertEquals("Day of month, 1–31", ((TextView) first.findViewById(R.id.tag_caption)).getText().toString());
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)),
                ((TextView) first.findViewById(R.id.tag_value)).getText().toString());

        EditText input = expression.findViewById(R.id.expression);
        // Position 4 is just after "{dh}", so tapping the tag inserts "{dd}" there and gives
        // "{dh}{dd}+1".
        input.setSelection(4);
        first.performClick();
        assertEquals("{dh}{dd}+1", input.getText().toString());

        shadowOf(expression).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(expression).getResultCode());
        returnToEditor(expression);
        assertEquals("{dh}{dd}+1", text.getPropertyRaw(LayerPropDefs.TEXT));
        assertEquals("{dh}{dd}+1", shownInEditor());
    }

    @Test
    public void emptyTextRestoresTheDefaultAndLeavingKeepsTheOldValue() {
        ExpressionActivity expression = openFromEditor("{dh}");
        ((EditText) expression.findViewById(R.id.expression)).setText("{dm}");
        // Back leaves without saving, so the typed "{dm}" is dropped and the layer keeps "{dh}".
        expression.onBackPressed();
        returnToEditor(expression);
        assertEquals("{dh}", text.getPropertyRaw(LayerPropDefs.TEXT));
        assertEquals("{dh}", shownInEditor());

        // A new screen built from the same intent. Saving it empty stores the TEXT property's
        // default value, not an empty string.
        expression = Robolectric.buildActivity(ExpressionActivity.class, expressionIntent).setup().get();
        ((EditText) expression.findViewById(R.id.expression)).setText("");
        shadowOf(expression).clickMenuItem(R.id.action_save);
        returnToEditor(expression);
        assertEquals(text.getPropertyByDef(LayerPropDefs.TEXT).getDefaultValue(), text.getPropertyRaw(LayerPropDefs.TEXT));
    }
}
