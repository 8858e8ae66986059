package com.belrazo.mepsdk.sr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;

import app.model.UserBinder;

import app.config.IdRes;
import app.config.LayoutRes;

import app.meet.SessionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.util.Preferences;

public class SRLayout extends FrameLayout implements View.OnClickListener {
    private TextView titleView;
    private ExUnreadBadgeTextView unreadBadge;
    private ConstraintLayout tipsLayout;
    private ConstraintLayout emptyLayout;
    private ImageView closeTipButton;
    private MaterialButton dismissButton;
    private List<UserBinder> srBinders = new ArrayList<>();

    public SRLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = LayoutInflater.from(context).inflate(LayoutRes.t0, this);
        titleView = view.findViewById(IdRes.wE);
        unreadBadge = view.findViewById(IdRes.vF);

        View getStartButon = view.findViewById(IdRes.hv);
        getStartButon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(SRListActivity.createIntent(context));
            }
        });

        tipsLayout = view.findViewById(IdRes.Bv);
        closeTipButton = view.findViewById(IdRes.Sf);
        closeTipButton.setOnClickListener(this);


        emptyLayout = view.findViewById(IdRes.X0);
        dismissButton = view.findViewById(IdRes.vy);
        dismissButton.setOnClickListener(this);
    }

    private void updateUnreadCount() {
        int totalUnreadCount = 0;
        for (UserBinder binder : srBinders) {
            totalUnreadCount += binder.getUnreadCount();
        }
        unreadBadge.setUnreadCount(totalUnreadCount);
    }

    public void onSRBindersChanged(Collection<UserBinder> changed) {
        updateUnreadCount();
    }

    public void removeSRBinders(Collection<UserBinder> binders) {
        srBinders.removeAll(binders);
        updateUnreadCount();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.Sf) {
            if (tipsLayout != null) {
                tipsLayout.setVisibility(View.GONE);
                String key = SessionManager.getInstance().getSession().getUserId() + "NO_RELATION_TIP_FLAG";
                Preferences.putValue(this.getContext(), key, Boolean.valueOf(false));
            }
        } else if (v.getId() == IdRes.vy) {
            if (emptyLayout != null) {
                emptyLayout.setVisibility(View.GONE);
            }
        }
    }

    public void setSRBinders(List<UserBinder> binders) {
        srBinders.clear();
        srBinders.addAll(binders);
        updateUnreadCount();
    }

    public void setShowGetStartTips(final boolean showTips) {
        if (tipsLayout != null) {
            String key = SessionManager.getInstance().getSession().getUserId() + "NO_RELATION_TIP_FLAG";
            final boolean firstNoRelationShip = ((Boolean) Preferences.getValue(this.getContext(), key, Boolean.valueOf(true))).booleanValue();
            boolean isShowTip = false;
            if (!firstNoRelationShip) {
                isShowTip = false;
            } else if (showTips) {
                isShowTip = true;
            }
            tipsLayout.setVisibility(isShowTip ? View.VISIBLE : View.GONE);
        }
    }
}
