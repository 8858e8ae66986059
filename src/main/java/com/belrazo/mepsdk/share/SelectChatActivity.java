package com.belrazo.mepsdk.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.ArrayList;
import java.util.List;

import app.core.AppContext;
import app.model.UserBinder;
import parcel.ParcelUtils;

/**
 * Picks one of the user's conversations (the active ones unless archived ones are asked for too);
 * the result carries it, wrapped as a UserBinderVO, under "data".
 */
public class SelectChatActivity extends AppCompatActivity {
    private final List<UserBinder> binders = new ArrayList<>();

    public static Intent createIntent(Context context, boolean activeOnly) {
        Intent intent = new Intent(context, SelectChatActivity.class);
        intent.putExtra("active_only", activeOnly);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean activeOnly = getIntent().getBooleanExtra("active_only", true);
        List<String> names = new ArrayList<>();
        for (UserBinder binder : AppContext.getInstance().getChannelManager().getBinders()) {
            if (activeOnly && binder.isArchived()) {
                continue;
            }
            binders.add(binder);
            names.add(binder.getName());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            data.putExtra("data", ParcelUtils.wrap(UserBinderVO.fromUserBinder(binders.get(position))));
            setResult(Activity.RESULT_OK, data);
            finish();
        });
        setContentView(list);
    }
}
