package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import app.core.ClientFactory;
import app.model.BinderMember;
import app.model.Page;
import app.model.Room;
import app.protocol.ApiRequest;
import app.util.UserNameUtil;

/**
 * Who may edit a page: the conversation's members with a check each (those already editors are
 * checked); saving stores the checked ones as the page's editors and closes.
 */
public class EditableByActivity extends AppCompatActivity {
    static final String EXTRA_BINDER_ID = "binder_id";
    static final String EXTRA_PAGE_ID = "page_id";

    public static Intent newPageIntent(Context context, Page page) {
        Intent intent = new Intent(context, EditableByActivity.class);
        intent.putExtra(EXTRA_BINDER_ID, page.getBinderId());
        intent.putExtra(EXTRA_PAGE_ID, page.getId());
        return intent;
    }

    private final List<BinderMember> members = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String binderId = getIntent().getStringExtra(EXTRA_BINDER_ID);
        String pageId = getIntent().getStringExtra(EXTRA_PAGE_ID);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        List<String> names = new ArrayList<>();
        members.addAll(new Room(binderId).getAllUsers());
        for (BinderMember member : members) names.add(UserNameUtil.getDisplayName(member));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        Page page = new Page();
        page.setBinderId(binderId);
        page.setItemId(pageId);
        List<String> editors = page.getStringList("editors");
        for (int i = 0; i < members.size(); i++) {
            if (editors.contains(members.get(i).getUserId())) list.setItemChecked(i, true);
        }
        Button save = new Button(this);
        save.setText(android.R.string.ok);
        save.setOnClickListener(v -> {
            List<String> checked = new ArrayList<>();
            for (int i = 0; i < members.size(); i++) {
                if (list.isItemChecked(i)) checked.add(members.get(i).getUserId());
            }
            ApiRequest req = new ApiRequest("BOARD_UPDATE_PAGE");
            req.setBinderId(binderId);
            req.setItemId(pageId);
            req.addParam("editors", checked);
            ClientFactory.getApiClient().send(req, (response, requestId) -> runOnUiThread(this::finish));
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(save);
        setContentView(root);
    }
}
