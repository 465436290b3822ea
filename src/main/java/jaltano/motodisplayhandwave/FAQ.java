/*
 * Activity that shows the faq layout with an up arrow in its action bar; tapping that arrow
 * finishes it, which returns to the screen below it.
 */
package jaltano.motodisplayhandwave;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Shows the app's frequently asked questions with their answers.
 */
public class FAQ extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Home still falls through to the superclass, and the superclass result is returned for
        // every item.
        return super.onOptionsItemSelected(item);
    }
}
