package com.belrazo.binder.ui.scan;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import app.core.AppContext;
import app.util.CameraUtils;

/** Captures a document page with the camera and returns its file path as the "file_name" extra. */
public class DocScanActivity extends AppCompatActivity {
    private File page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getString("page") != null) {
            page = new File(savedInstanceState.getString("page"));
            return;
        }
        page = new File(AppContext.getTempDir(), "scan_" + System.currentTimeMillis() + ".jpg");
        startActivityForResult(CameraUtils.createImageCaptureIntent(page), 1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("page", page.getAbsolutePath());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, resultCode == RESULT_OK && page.exists() ? new Intent().putExtra("file_name", page.getAbsolutePath()) : null);
        finish();
    }
}
