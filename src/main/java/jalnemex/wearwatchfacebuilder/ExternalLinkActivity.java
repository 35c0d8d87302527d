/*
 * Shows the path part of the data URI from the launching intent in the link text view, and does
 * nothing else with the link.
 */
package jalnemex.wearwatchfacebuilder;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ExternalLinkActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_link);

        Intent intent = getIntent();

        Uri data = intent.getData();

        TextView dataTextView = findViewById(R.id.link);
        dataTextView.setText(data.getPath());
    }

}
