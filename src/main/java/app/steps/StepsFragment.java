/*
 * Screen for one order number of a transaction's steps. newInstance picks the order numbers and
 * packs them with the transaction's ids into arguments. onCreate rebuilds a Transaction from those
 * ids and builds a StepsPresenterImpl. onViewCreated finds the views, sets up the toolbar and
 * list, and then attaches the fragment, so the presenter calls back through StepsView. The show*
 * methods switch between the main progress bar, the secondary bar and the status label, set the
 * action label's visibility, and onDestroyView destroys the presenter.
 */
package app.steps;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.widget.MXGroupStepsProgressView;

import app.model.Transaction;
import app.model.Transaction.TransactionStep;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ColorRes2;

import app.core.AppContext;

import java.util.Collection;

import base.BaseFragment;

public class StepsFragment extends BaseFragment implements StepsView {
    private TextView orderNumberView;
    private TextView titleView;
    private TextView countView;
    private MXGroupStepsProgressView stepsProgress;
    private View progressContainer;
    private MXGroupStepsProgressView secondaryStepsProgress;
    private TextView statusView;
    private TextView actionView;
    private ItemAdapter adapter;
    private int delayMillis = 300;

    private StepsPresenter presenter;

    /**
     * type is stored as order_number, the group to show, and stage as current_order_number.
     * onCreate reads both back with -1 as the default.
     */
    public static Bundle createArguments(Transaction transaction, int type, int stage) {
        Bundle args = new Bundle();
        args.putString("object_id", transaction.getObjectId());
        // the item id: a Transaction2's id is its conversation's
        args.putString("item_id", transaction.getItemId());
        args.putInt("order_number", type);
        args.putInt("current_order_number", stage);
        return args;
    }

    /**
     * The steps of the transaction's current order number (the first one with a step still to act);
     * lastGroup shows the last order number instead.
     */
    public static StepsFragment newInstance(Transaction transaction, boolean lastGroup) {
        // stage becomes the smallest order number with a step whose status is neither 20 nor 40,
        // and last the largest order number. Example: orders 1 (status 20), 2 (status 30) and 3
        // (status 10) give stage 2 and last 3.
        int stage = -1;
        int last = -1;
        for (TransactionStep step : transaction.getSteps()) {
            int order = (int) step.getOrderNumber();
            last = Math.max(last, order);
            boolean settled = step.getStatus() == 20 || step.getStatus() == 40;
            if (!settled && (stage == -1 || order < stage)) {
                stage = order;
            }
        }
        // If every step is settled, stage falls back to last. With no steps, both stay -1.
        if (stage == -1) {
            stage = last;
        }
        StepsFragment fragment = new StepsFragment();
        // With lastGroup, the shown group is last while stage stays the current one, which is what
        // lets the presenter's type > stage test pass.
        fragment.setArguments(createArguments(transaction, lastGroup ? last : stage, stage));
        return fragment;
    }

    private void styleActionView() {
        final int color = AppContext.getColor(ColorRes2.actionColor);
        actionView.setText(StringRes.actionLabel);
        actionView.setTextColor(color);

        // The background must be a GradientDrawable or the cast throws. It gets the text colour at
        // alpha 25 of 255, a faint tint behind the full-colour text.
        GradientDrawable drawable = (GradientDrawable) actionView.getBackground();
        drawable.setColor(color);
        drawable.setAlpha(25);
    }

    /**
     * text and color are resource ids. The string is set by id, and the colour is resolved through
     * AppContext.getColor before it is used for both text and tint.
     */
    private void setStatusLabel(int text, int color) {
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(text);
        int tcolor = AppContext.getColor(color);
        statusView.setTextColor(tcolor);

        GradientDrawable drawable = (GradientDrawable) statusView.getBackground();
        drawable.setColor(tcolor);
        drawable.setAlpha(25);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.stepsFragment, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The presenter is created only when arguments exist. onViewCreated and onDestroyView use
        // it without a check, so the fragment needs arguments from createArguments.
        if (args != null) {
            Transaction order = Transaction.of(args.getString("object_id", ""), args.getString("item_id", ""));
            int type = args.getInt("order_number", -1);
            int stage = args.getInt("current_order_number", -1);
            presenter = new StepsPresenterImpl(order, type, stage);
        }

        // Created with the fragment rather than the view, so a recreated view reattaches the same
        // adapter.
        adapter = new ItemAdapter();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroying the presenter removes its service listener and drops its view, so no callback
        // reaches the views being torn down.
        presenter.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up in the toolbar, enabled in onViewCreated, behaves like Back.
        if (android.R.id.home == item.getItemId()) {
            Activity activity = getHostActivity();
            if (activity != null) {
                activity.onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the host to be an AppCompatActivity.
        final AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            activity.setSupportActionBar((Toolbar) view.findViewById(IdRes.toolbar));
            ActionBar actionbar = activity.getSupportActionBar();
            if (actionbar != null) {
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }

        orderNumberView = view.findViewById(IdRes.stepsOrderNumber);
        titleView = view.findViewById(IdRes.stepsTitle);
        countView = view.findViewById(IdRes.stepsCount);
        stepsProgress = view.findViewById(IdRes.stepsProgress);
        progressContainer = view.findViewById(IdRes.stepsProgressContainer);
        secondaryStepsProgress = view.findViewById(IdRes.stepsSecondaryProgress);
        statusView = view.findViewById(IdRes.stepsStatus);
        actionView = view.findViewById(IdRes.stepsAction);
        // Styled once per view. Its visibility is then set by each show* method.
        styleActionView();

        RecyclerView rv = view.findViewById(IdRes.stepsList);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(adapter);

        // Must come last: attach calls showHeader and one show* method at once, and those use
        // every view field set above.
        presenter.attach(this);
    }

    @Override
    public void showHeader(int row, String title, int waitCount, int total) {
        orderNumberView.setText(AppContext.getString(StringRes.orderNumberFormat, row));
        titleView.setText(title);
        // The presenter passes its group count as waitCount and the item count as total, and the
        // format gets total first.
        countView.setText(AppContext.getString(StringRes.stepsCountFormat, total, waitCount));
    }

    @Override
    public void showWaiting(boolean hasActive) {
        // Waiting hides both bars and leaves only the container with the status label.
        stepsProgress.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);
        secondaryStepsProgress.setVisibility(View.GONE);
        setStatusLabel(StringRes.waitingStatus, ColorRes2.waitingColor);
        actionView.setVisibility(hasActive ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showInProgress(int waitCount, int total) {
        progressContainer.setVisibility(View.GONE);
        actionView.setVisibility(View.GONE);
        stepsProgress.setVisibility(View.VISIBLE);
        // The presenter passes the completed count and the group count here, with state 200.
        stepsProgress.setProgress(waitCount, total);
        stepsProgress.setState(200);
    }

    @Override
    public void showPartialProgress(int waitCount, boolean hasActive) {
        stepsProgress.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);
        secondaryStepsProgress.setVisibility(View.VISIBLE);
        // Fills waitCount of waitCount with state 100, and leaves the status label as it was.
        secondaryStepsProgress.setProgress(waitCount, waitCount);
        secondaryStepsProgress.setState(100);
        actionView.setVisibility(hasActive ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showCompletedProgress(int waitCount, boolean hasActive) {
        stepsProgress.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);
        secondaryStepsProgress.setVisibility(View.VISIBLE);
        // Shows 0 of waitCount with state 300 and hides the status label.
        secondaryStepsProgress.setProgress(0, waitCount);
        secondaryStepsProgress.setState(300);
        statusView.setVisibility(View.GONE);
        actionView.setVisibility(hasActive ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showReady(boolean hasActive) {
        stepsProgress.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);
        secondaryStepsProgress.setVisibility(View.GONE);
        setStatusLabel(StringRes.readyStatus, ColorRes2.readyColor);
        actionView.setVisibility(hasActive ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setItems(Collection<TransactionStep> ts) {
        adapter.setItems(ts);
    }

    @Override
    public void close() {
        Activity activity = getHostActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
