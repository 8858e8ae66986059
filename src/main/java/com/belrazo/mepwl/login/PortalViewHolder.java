package com.belrazo.mepwl.login;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talmelor.summitven.R;

import util.AvatarUtils;
import app.model.Group2;

import m5.i_2;

import n5.c_2;

import o5.d_2;

import w4.j_2;

import app.core.AppContext;

/**
 * Shows a portal's display name and org domain, with an initials avatar until a logo image loads.
 */
public class PortalViewHolder extends RecyclerView.ViewHolder {

    private TextView titleView;
    private TextView subtitleView;
    private ImageView logoView;
    private TextView initialsView;
    PortalViewHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.tv_title);
        subtitleView = (TextView) itemView.findViewById(R.id.tv_subtitle);
        initialsView = (TextView) itemView.findViewById(R.id.tv_initials);
        logoView = (ImageView) itemView.findViewById(R.id.iv_logo);
    }

    void bind(Group2 account) {

        titleView.setText(account.getDisplayName());
        String portalUrl = account.getOrgDomain();
        subtitleView.setText(portalUrl);

        // Holders are recycled, so the initials are restored on every bind. Otherwise a previous
        // row's logo would stay visible.
        logoView.setVisibility(View.INVISIBLE);
        initialsView.setVisibility(View.VISIBLE);
        initialsView.setBackground(AvatarUtils.getBackground(AppContext.getContext(), account));
        initialsView.setText(AvatarUtils.getInitials(account));

        String logoUrl = account.getOrgUrl();
        // With no logo URL the initials stay visible.
        if (!TextUtils.isEmpty(logoUrl)) {
            i_2 options = new i_2().k(j_2.a);


            Glide.with(itemView.getContext())
                    .x(logoUrl)
                    .a(options)
                    .M0(new c_2<Drawable>() {
                        @Override
                        public void j(Drawable resource, d_2<? super Drawable> transition) {

                            // The logo replaces the initials only once the image has loaded.
                            initialsView.setVisibility(View.GONE);
                            logoView.setImageDrawable(resource);
                            logoView.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void e(Drawable placeholder) {

                        }
                    });
        }
    }

}
