package com.belrazo.binder.ui.page;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import app.model.BinderFile;
import app.model.Item;
import app.model.Page;

/**
 * One page of the page pager (BinderPagerAdapter makes one per page): the page's image (its
 * rendered background, else its resource, else its thumbnail), with the page number under it.
 */
public class PageFragment extends Fragment {
    static final String ARG_BINDER_ID = "page_binder_id";
    static final String ARG_ITEM_ID = "page_item_id";
    static final String ARG_IS_FILE = "page_is_file";
    static final String ARG_NUMBER = "page_number";

    public static PageFragment newInstance(Item item, int position) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BINDER_ID, item.getBinderId());
        args.putString(ARG_ITEM_ID, item.getId());
        args.putBoolean(ARG_IS_FILE, item instanceof BinderFile);
        args.putInt(ARG_NUMBER, position + 1);
        fragment.setArguments(args);
        return fragment;
    }

    /** The page shown (the file itself for a file without pages). */
    public Item getPage() {
        Bundle args = requireArguments();
        Item item = args.getBoolean(ARG_IS_FILE) ? new BinderFile() : new Page();
        item.setBinderId(args.getString(ARG_BINDER_ID));
        item.setItemId(args.getString(ARG_ITEM_ID));
        return item;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        ImageView image = new ImageView(inflater.getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView number = new TextView(inflater.getContext());
        number.setText(String.valueOf(requireArguments().getInt(ARG_NUMBER)));
        root.addView(number, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        Item item = getPage();
        Page page = item instanceof Page ? (Page) item : ((BinderFile) item).getFirstPage();
        String path = imagePath(page);
        if (path != null) {
            Glide.with(this).load(path).into(image);
        }
        return root;
    }

    @Nullable
    static String imagePath(@Nullable Page page) {
        if (page == null) {
            return null;
        }
        for (String path : new String[]{page.getBackgroundPath(), page.getResourcePath(), page.getThumbnailPath()}) {
            if (!TextUtils.isEmpty(path)) {
                return path;
            }
        }
        return null;
    }
}
