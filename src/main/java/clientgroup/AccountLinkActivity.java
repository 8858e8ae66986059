package clientgroup;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.mepsdk.account.AccountManager;

import java.util.ArrayList;
import java.util.List;

import app.model.Account;

/** The accounts linked on this device; tapping one makes it the current account. */
public class AccountLinkActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Account> accounts = AccountManager.getInstance().getAccounts();
        List<String> names = new ArrayList<>();
        for (Account a : accounts) {
            names.add(a.getEmail() != null ? a.getEmail() + " (" + a.getDomain() + ")" : a.getDomain());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            AccountManager.getInstance().switchAccount(accounts.get(position), null);
            finish();
        });
        setContentView(list);
    }
}
