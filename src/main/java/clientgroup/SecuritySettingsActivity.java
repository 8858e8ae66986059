package clientgroup;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;

import app.config.StringRes;

/** Security settings: the password entry, which opens the change-password screen. */
public class SecuritySettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(StringRes.i_profile_security);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new String[]{getString(StringRes.changePassword)}));
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(ChangePasswordActivity.createIntent(this, 2000)));
        setContentView(list);
    }
}
