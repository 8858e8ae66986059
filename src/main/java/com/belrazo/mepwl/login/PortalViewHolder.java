/*
 * Holds the views of one portal row for a RecyclerView and binds a Group2 account into them. The
 * title shows the display name and the subtitle the org domain. An initials avatar shows until the
 * org logo, loaded by Glide into a custom target, is ready. The checkbox, accessory view and join
 * button are only looked up and exposed through getters, and bind leaves them unchanged.
 */
package com.belrazo.mepwl.login;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talmelor.summitven.R;

import util.AvatarUtils;
import app.model.Group2;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.core.AppContext;

public class PortalViewHolder extends RecyclerView.ViewHolder {

    private TextView titleView;
    private TextView subtitleView;
    private ImageView logoView;
    private TextView initialsView;
    private final CheckBox checkBox;
    private final View accessoryView;
    private final Button joinButton;
    /**
     * Glide target of the latest logo request. It is kept so the next bind can cancel that request
     * before it reuses the row.
     */
    private CustomTarget<Drawable> logoTarget;
    PortalViewHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.tv_title);
        subtitleView = (TextView) itemView.findViewById(R.id.tv_subtitle);
        initialsView = (TextView) itemView.findViewById(R.id.tv_initials);
        logoView = (ImageView) itemView.findViewById(R.id.iv_logo);
        checkBox = itemView.findViewById(R.id.checkbox);
        accessoryView = itemView.findViewById(R.id.iv_accessory);
        joinButton = itemView.findViewById(R.id.btn_join);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getSubtitleView() {
        return subtitleView;
    }

    public ImageView getLogoView() {
        return logoView;
    }

    public TextView getInitialsView() {
        return initialsView;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public View getAccessoryView() {
        return accessoryView;
    }

    public Button getJoinButton() {
        return joinButton;
    }

    void bind(Group2 account) {

        titleView.setText(account.getDisplayName());
        String portalUrl = account.getOrgDomain();
        subtitleView.setText(portalUrl);

        // Holders are recycled, so the initials are restored on every bind and the previous row's
        // logo request is cancelled. Otherwise a previous row's logo would stay visible or arrive late.
        Glide.with(itemView.getContext()).clear(logoTarget);
        // The logo is hidden with INVISIBLE, which keeps its layout space, while the initials
        // show.
        logoView.setVisibility(View.INVISIBLE);
        initialsView.setVisibility(View.VISIBLE);
        initialsView.setBackground(AvatarUtils.getBackground(AppContext.getContext(), account));
        initialsView.setText(AvatarUtils.getInitials(account));

        String logoUrl = account.getOrgUrl();
        // With an empty logo URL no request starts, and the initials stay visible.
        if (!TextUtils.isEmpty(logoUrl)) {
            // DiskCacheStrategy.ALL keeps both the original and the transformed image on disk for
            // later binds.
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL);


            Glide.with(itemView.getContext())
                    .load(logoUrl)
                    .apply(options)
                    .into(logoTarget = new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {

                            // Once the logo loads, the initials are removed from layout and the
                            // logo takes their place.
                            initialsView.setVisibility(View.GONE);
                            logoView.setImageDrawable(resource);
                            logoView.setVisibility(View.VISIBLE);

                        }

                        // No action is taken when the load is cleared. The next bind hides the
                        // logo view itself.
                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }
                    });
        }
    }

}
