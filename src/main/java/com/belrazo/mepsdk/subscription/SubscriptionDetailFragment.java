package com.belrazo.mepsdk.subscription;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.webnote.MXWebView;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;
import app.config.StringRes;

import app.flows.GeneralFeed;

import java.util.List;

import app.feeds.SubscriptionDetailPresenter;
import app.feeds.SubscriptionDetailView;

import app.util.DateTimeUtils;

import app.core.AppContext;

import base.BaseFragment;

public class SubscriptionDetailFragment extends BaseFragment implements SubscriptionDetailView {

    private SubscriptionDetailPresenter presenter;
    private ImageView iconView;
    private TextView dateView;
    private TextView titleView;
    private TextView labelView;
    private MXWebView detailWebView;
    private TextView subtitleView;
    private TextView descriptionView;

    private GeneralFeed getFeed() {
        if (getArguments()==null)
            return null;
        return getArguments().getParcelable("data");
    }

    static Fragment newInstance(GeneralFeed feed) {
        Bundle args = new Bundle();
        args.putParcelable("data", feed);
        Fragment fragment = new SubscriptionDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(LayoutRes.N1, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new SubscriptionDetailPresenter();
        GeneralFeed feed = getFeed();
        presenter.start(feed);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.release();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        presenter.unbind();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        iconView = view.findViewById(IdRes.Bf);
        dateView = view.findViewById(IdRes.uD);
        titleView = view.findViewById(IdRes.gF);
        labelView = view.findViewById(IdRes.vA);
        detailWebView = view.findViewById(IdRes.FH);
        subtitleView = view.findViewById(IdRes.Yz);
        descriptionView = view.findViewById(IdRes.OE);

        presenter.attachView(this);
    }

    @Override
    public void showIcon(String iconViewUrl) {
        Glide.with(AppContext.getContext()).load(iconViewUrl)
                .placeholder(ResourceIds.H0)
                .error(ResourceIds.H0)
                .into(iconView);
    }

    @Override
    public void showDate(long dateViewValue) {
        dateView.setVisibility((dateViewValue != 0) ? View.VISIBLE : View.GONE);
        dateView.setText(DateTimeUtils.formatTimeOnly(dateViewValue));
    }

    @Override
    public void showTitle(String titleViewTitle) {
        titleView.setVisibility(TextUtils.isEmpty(titleViewTitle) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(titleViewTitle)) {
            titleView.setText(titleViewTitle);
        }
    }

    @Override
    public void showSubtitle(String subtitle) {
        subtitleView.setVisibility(!TextUtils.isEmpty(subtitle) ? View.VISIBLE : View.GONE);
        subtitleView.setText(subtitle);
    }

    @Override
    public void showDescription(String director) {
        descriptionView.setVisibility(!TextUtils.isEmpty(director) ? View.VISIBLE : View.GONE);
        descriptionView.setText(director);
    }

    @Override
    public void showLabel(String filter) {
        labelView.setVisibility(TextUtils.isEmpty(filter) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(filter)) {
            labelView.setText(getString(StringRes.xy, filter));
        }
    }

    @Override
    public void showDetailItems(List<GeneralFeed.DetailItem> items, String detailText) {
        StringBuffer sb = new StringBuffer(100);
        if (items != null && items.size() > 0) {
            sb.append("<p>");
            for (GeneralFeed.DetailItem item : items) {
                sb.append("<span>");
                sb.append(item.getLabel()).append(": ").append("<b>").append(item.getValue()).append("</b>");
                sb.append("</span></br>");
            }
            sb.append("</p>");
        }

        if (!TextUtils.isEmpty(detailText)) {
            sb.append(detailText);
        }

        detailWebView.setVisibility(TextUtils.isEmpty(sb) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(sb)) {
            detailWebView.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
        }
    }
}
