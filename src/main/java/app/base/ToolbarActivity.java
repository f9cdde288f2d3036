package app.base;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.psapp_gaia.R;

import app.config.AppConfig;
import model.ConfigData;

/**
 * Base of the app's screens (theme without an action bar of its own). Creating a screen loads
 * the saved configuration, so AppConfig is ready even when the process starts on this screen.
 */
public class ToolbarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigData.setContext(getApplicationContext());
        AppConfig.init(getApplicationContext());
    }

    /**
     * Makes the layout's Toolbar (R.id.toolbar) the action bar, with the up arrow shown.
     */
    public void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Up finishes the screen unless a subclass handles android.R.id.home itself.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
