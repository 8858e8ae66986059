package com.belrazo.binder.ui.pageview.sign;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.binder.ui.vo.BinderFileVO;

import java.util.Collections;
import java.util.List;

import app.binder.signee.SignerSelectFragment;
import app.config.IdRes;
import app.config.LayoutRes;
import app.meet.DocumentListLoader;
import app.meet.ResultCallback;
import app.model.Document2;
import app.core.ClientFactory;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;
import parcel.ParcelUtils;

/**
 * Makes a sign file out of a file (a copy of it, in the conversation or the destination one given)
 * and goes on to the e-sign screens with it; closes when the copy fails. Opened for a
 * content-library document (createIntent), it hosts the new signing request instead: the signers
 * are picked (SignerSelectFragment) and the document is copied into the destination binder there.
 * Opened from the field placement (its Next, with the sign file), it starts the request instead.
 */
public class CreateSignActivity extends AppCompatActivity {
    static final String EXTRA_TYPE = "create_sign_type";
    static final String EXTRA_BINDER_ID = "binderId";
    static final String EXTRA_DST_BINDER_ID = "dst_binder_id";
    static final String EXTRA_FILE_ID = "file_id";
    private static final String E_SIGN_ACTIVITY = "com.belrazo.binder.ui.pageview.sign.ESignActivity";

    public static Intent newIntent(int type, Context context, String boardId, String fileId, Bundle args) {
        Intent intent = createIntent(context, boardId, null, fileId, args);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    public static Intent createIntent(Context context, String binderId, String dstBinderId, String fileId, Bundle args) {
        Intent intent = new Intent(context, CreateSignActivity.class);
        if (args != null) intent.putExtras(args);
        intent.putExtra(EXTRA_BINDER_ID, binderId);
        intent.putExtra(EXTRA_DST_BINDER_ID, dstBinderId);
        intent.putExtra(EXTRA_FILE_ID, fileId);
        if (context instanceof Application) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().hasExtra(EXTRA_TYPE)) {
            setContentView(LayoutRes.activity_create_sign);
            if (savedInstanceState == null) {
                Bundle args = new Bundle();
                args.putString("extra_args_content_library_orginal_binder_id", getIntent().getStringExtra(EXTRA_BINDER_ID));
                args.putString("extra_args_content_library_dst_binder_id", getIntent().getStringExtra(EXTRA_DST_BINDER_ID));
                args.putString("extra_args_content_library_esign_file_id", getIntent().getStringExtra(EXTRA_FILE_ID));
                getSupportFragmentManager().beginTransaction()
                        .replace(IdRes.fragment_container, SignerSelectFragment.Companion.newInstance(args))
                        .commit();
            }
            return;
        }
        setContentView(new ProgressBar(this));
        if (savedInstanceState == null && getIntent().hasExtra("BinderFileVO")) {
            startRequest();
        } else if (savedInstanceState == null) {
            copyAsSignFile();
        }
    }

    /** From the field placement (its arguments carry the sign file): the request starts, then its finish step opens. */
    private void startRequest() {
        String binderId = getIntent().getStringExtra(EXTRA_BINDER_ID), fileId = getIntent().getStringExtra(EXTRA_FILE_ID);
        Document2 doc = new Document2();
        doc.setBinderId(binderId);
        doc.setId(fileId);
        new DocumentListLoader().finalizeDocument(doc, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                runOnUiThread(() -> {
                    openESign(binderId, fileId, 3);
                    finish();
                });
            }

            @Override
            public void onError3(int errorCode, String message) {
                runOnUiThread(CreateSignActivity.this::finish);
            }
        });
    }

    private void copyAsSignFile() {
        String from = getIntent().getStringExtra(EXTRA_BINDER_ID);
        String dst = getIntent().getStringExtra(EXTRA_DST_BINDER_ID);
        String to = dst == null || dst.isEmpty() ? from : dst;
        ApiRequest req = new ApiRequest("BOARD_COPY_FILE");
        req.setBinderId(from);
        req.addParam("to_board_id", to);
        req.addParam("files", Collections.singletonList(getIntent().getStringExtra(EXTRA_FILE_ID)));
        req.addParam("as_sign_file", true);
        ClientFactory.getApiClient().send(req, (response, requestId) -> runOnUiThread(() -> {
            List<ResponseData> files = response != null && response.isSuccess() ? response.getData().getList("files") : null;
            if (files != null && !files.isEmpty()) {
                // a new request (type 0) starts on the e-sign screen's signer picker (its type 4)
                int type = getIntent().getIntExtra(EXTRA_TYPE, 0);
                openESign(to, files.get(0).getString("id"), type == 0 ? 4 : type);
            }
            finish();
        }));
    }

    private void openESign(String binderId, String signFileId, int argType) {
        Intent intent = new Intent();
        intent.setClassName(this, E_SIGN_ACTIVITY);
        intent.putExtra("binderId", binderId);
        BinderFileVO vo = new BinderFileVO();
        vo.setObjectId(binderId);
        vo.setItemId(signFileId);
        vo.setSignFile(true);
        intent.putExtra("BinderFileVO", ParcelUtils.wrap(vo));
        intent.putExtra("arg_type", argType);
        startActivity(intent);
    }
}
