/*
 * Edits one property of one layer as a text expression that may contain tags in braces. The
 * watchface, layer and property are resolved from three intent extras, and a RESULT_CANCELED
 * result carrying the same ids is set at once, so leaving without saving reports a cancel. While
 * the user types, placeholders are expanded against a calendar created once in onCreate, the
 * expanded text is shown, and a numeric result is displayed when evaluation succeeds. A list of
 * all registered tags, sorted by IdComparator, shows each tag's caption and current value, and
 * tapping one inserts it at the cursor. Save writes the text, or the property's default when the
 * text is empty, then reports RESULT_OK and finishes.
 */
package jalnemex.wearwatchfacebuilder;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.watchface.ComplicationSlot;
import app.watchface.ExpressionEvaluator;
import app.watchface.TagRegistry;
import app.watchface.WatchfaceUtils;
import app.watchface2.Watchface;
import app.watchface.layer.props.LayerPropDef;
import app.watchface.time.WatchCalendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jalnemex.shared.watchface.layer.WatchfaceLayer;
import jalnemex.wearwatchfacebuilder.utils.WatchfaceManager;
import jalnemex.wearwatchfacebuilder.view.DividerItemDecoration;

public class ExpressionActivity extends AppCompatActivity implements View.OnClickListener
{
    private Watchface watchface;
    private WatchfaceLayer layer;
    private LayerPropDef propertyDef;

    private RecyclerView tagList;
    private List<ComplicationSlot> tags;

    /**
     * A single calendar created in onCreate, so the preview and every tag value are evaluated for
     * the same moment throughout editing.
     */
    private WatchCalendar evaluationContext;

    private EditText expressionInput;

    /**
     * The extras name the watchface, the layer and the property key, so the caller can tell which
     * property the result is for. When the activity has a parent, the result is set on the parent
     * instead.
     */
    private void sendResult(int resultCode) {

        Intent intent = new Intent();
        intent.putExtra("watchfaceid", this.watchface.id);
        intent.putExtra("layerid", this.layer.getId());
        intent.putExtra("propertyname", this.propertyDef.getKey());

        if (this.getParent() == null) {
            setResult(resultCode, intent);
        }
        else {
            this.getParent().setResult(resultCode, intent);
        }
    }

    @Override
    public void onClick(View v)
    {
        // The row position indexes the same tags list that was handed to the adapter.
        int position = this.tagList.getChildAdapterPosition(v);
        ComplicationSlot tag = this.tags.get(position);

        String tagText = "{" + tag.name + "}";

        // A selection index of -1, meaning no cursor, is clamped to 0. Taking min and max also
        // handles a selection made backwards. For example, a selection from 7 to 3 replaces
        // characters 3 to 7 with the tag text, and a bare cursor at 5 inserts it at 5.
        int start = Math.max(this.expressionInput.getSelectionStart(), 0);
        int end = Math.max(this.expressionInput.getSelectionEnd(), 0);

        this.expressionInput.getText().replace(Math.min(start, end), Math.max(start, end), tagText,0, tagText.length() );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expression);

        getSupportActionBar().setTitle(R.string.header_expression);

        Intent intent = getIntent();
        String watchface_id = intent.getStringExtra("watchfaceid");
        this.watchface = WatchfaceManager.getWatchface(watchface_id);
        String layer_id = intent.getStringExtra("layerid");
        this.layer = this.watchface.getLayer(layer_id);
        String property_name = intent.getStringExtra("propertyname");
        this.propertyDef = this.layer.getPropertyDefByName(property_name);

        // A null raw value leaves the editor empty.
        Object value = this.layer.getPropertyRaw(this.propertyDef);
        String content = "";
        if (value != null) {
            content = value.toString();
        }

        // Set up front so that back navigation returns a cancel along with the identifying extras.
        sendResult(RESULT_CANCELED);

        this.evaluationContext = WatchfaceUtils.newCalendar();

        String expanded = TagRegistry.expandPlaceholders(this, evaluationContext, content);

        final EditText preview = findViewById(R.id.preview);
        preview.setText(expanded);

        final EditText previewResult = findViewById(R.id.preview_result);

        // Only IllegalArgumentException is caught for the initial value; in that case the result
        // field is left blank.
        try {
            Double result = ExpressionEvaluator.evaluate(expanded);

            previewResult.setText(result.toString());
        }
        catch (IllegalArgumentException ex) {
            previewResult.setText("");
        }

        this.expressionInput = findViewById(R.id.expression);
        this.expressionInput.setText(content);
        this.expressionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                try {
                    final String expanded = TagRegistry.expandPlaceholders(ExpressionActivity.this, evaluationContext, s.toString());
                    preview.setText(expanded);

                    Double result = null;
                    // Evaluation is attempted only when isInvalidTag returns true for the raw
                    // text. Any exception leaves result null, which clears the result field.
                    if (TagRegistry.isInvalidTag(s.toString())) {
                        try {
                            result = ExpressionEvaluator.evaluate(expanded);
                        } catch (Exception e) {
                            // not a valid expression yet, no result is shown
                        }
                    }
                    // A whole-number expression is shown through ExpressionEvaluator.format.
                    // Otherwise Double.toString is used, which shows a value such as 3 as "3.0".
                    if (result != null && ExpressionEvaluator.isWholeNumber(expanded))
                    {
                        previewResult.setText(ExpressionEvaluator.format(result));
                    }
                    else {
                        previewResult.setText(result == null ? "" : result.toString());
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        this.tagList = findViewById(R.id.tags);
        this.tagList.addItemDecoration(
                new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        // use a linear layout manager
        this.tagList.setLayoutManager(new LinearLayoutManager(this));

        // The registry values are copied into a new list and sorted, giving a fixed order shared
        // by the adapter and onClick.
        tags = new ArrayList<ComplicationSlot>(TagRegistry.tagRegistry.values());
        Collections.sort(tags, new ComplicationSlot.IdComparator());

        TagListAdapter tagAdapter = new TagListAdapter(tags);
        this.tagList.setAdapter(tagAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_expression, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_save)
        {
            String text = this.expressionInput.getText().toString();
            // Empty text resets the property to the default value of its definition instead of
            // storing an empty string.
            if (text.length() > 0) {
                this.layer.setProperty(this.propertyDef, text);
            }
            else {
                this.layer.setProperty(this.propertyDef, this.layer.getPropertyByDef(this.propertyDef).getDefaultValue());
            }

            // The result is set before finish so that it is delivered with the finishing activity.
            sendResult(RESULT_OK);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class TagListAdapter extends RecyclerView.Adapter<TagListAdapter.TagViewHolder>
    {
        public class TagViewHolder extends RecyclerView.ViewHolder {

            public View itemView;

            public TagViewHolder(View v) {
                super(v);
                this.itemView = v;
            }
        }

        private List<ComplicationSlot> tags;

        public TagListAdapter(List<ComplicationSlot> tags)
        {
            this.tags = tags;

            // Stable ids come from the tag name's hash code, or 0 for a null entry.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }

        @Override
        public long getItemId(int position) {
            if (this.tags.get(position) == null) {
                return 0;
            }
            return this.tags.get(position).name.hashCode();
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_tag, parent, false);
            TagViewHolder vh = new TagViewHolder(v);

            // Every row shares the activity as its click listener; onClick finds the tag from the
            // row's position.
            v.setOnClickListener(ExpressionActivity.this);

            return vh;
        }

        @Override
        public void onBindViewHolder(TagViewHolder holder, int position)
        {
            ComplicationSlot tag = this.tags.get(position);

            TextView nameView = holder.itemView.findViewById(R.id.tag_definition);

            nameView.setText(tag.name);

            TextView titleView = holder.itemView.findViewById(R.id.tag_caption);
            // The caption is read from the tag's titleResId string resource.
            titleView.setText(getText(tag.titleResId));

            String valueText = null;
            try {
                // Each tag is evaluated on its own by wrapping its name in braces. A null value is
                // shown as the text "null", and an exception shows a fixed error marker instead.
                Object value = TagRegistry.evaluateTag(ExpressionActivity.this, evaluationContext, "{" + tag.name + "}");
                if (value != null) {
                    valueText = value.toString();
                }
                else {
                    valueText = "null";
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                valueText = "FEHLER!";
            }

            TextView valueView = holder.itemView.findViewById(R.id.tag_value);
            valueView.setText(valueText);
        }
    }
}
