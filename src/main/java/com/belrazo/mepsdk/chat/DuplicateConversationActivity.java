package com.belrazo.mepsdk.chat;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import base.BaseActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.meet.ResultCallback;
import app.meet.UserBinderInteractorImpl;
import app.model.UserBinder;
import parcel.ParcelUtils;

/**
 * Copies the conversation passed under "user_binder" (its folders, files and pages) into a new
 * conversation under the name typed in, which starts as the source's name.
 */
public class DuplicateConversationActivity extends BaseActivity {
    private UserBinder source;
    private EditText nameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_duplicate_conversation);
        setTitle(StringRes.duplicate_conversation_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Parcelable parcelled = getIntent().getParcelableExtra("user_binder");
        Object vo = ParcelUtils.unwrap(parcelled);
        if (vo instanceof UserBinderVO) {
            source = ((UserBinderVO) vo).toUserBinder();
        }
        if (source == null) {
            finish();
            return;
        }
        nameView = findViewById(IdRes.duplicate_name);
        nameView.setText(source.getName());
        findViewById(IdRes.duplicate_button).setOnClickListener(v -> duplicate());
    }

    /** The title bar's back arrow leaves the screen. */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    void duplicate() {
        String name = nameView.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            nameView.setError(getString(StringRes.duplicate_conversation_title));
            return;
        }
        new UserBinderInteractorImpl().renameBinder(source, name, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder copy) {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError3(int errorCode, String message) {
                Toast.makeText(DuplicateConversationActivity.this, StringRes.duplicate_conversation_failed,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
