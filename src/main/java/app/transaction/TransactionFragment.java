/*
 * Shows a list of transactions as swipeable pages, one StepsFragment each, with the toolbar titled
 * after the selected page. onCreate builds the presenter, seeds it with the transaction from the
 * arguments and registers a local receiver for voice-record broadcasts. onViewCreated wires the
 * toolbar and pager, and onResume attaches this view and asks for a load. The presenter answers
 * through showTransactions, which refills the adapter and moves the pager back to the transaction
 * last shown, or through closeView.
 */
package app.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.mepsdk.widget.NoScrollViewPager;
import com.belrazo.util.Log;

import app.broadcast.LocalBroadcasts;
import app.config.IdRes;
import app.config.LayoutRes;
import app.model.Transaction;
import app.model.Transaction2;

import java.util.List;

import parcel.ParcelUtils;

import core.CoBrowseTabListener;

import mvp.MvpFragment;

public class TransactionFragment extends MvpFragment<TransactionPresenter> implements TransactionView, ViewPager.OnPageChangeListener {
    public static final String TAG = TransactionFragment.class.getSimpleName();

    private NoScrollViewPager viewPager;

    private TransactionPagerAdapter adapter;

    private Toolbar toolbar;

    /**
     * Transaction from the launch arguments; it picks the starting page only until a page has been
     * chosen.
     */
    private Transaction initialTransaction;

    /**
     * Transaction on the selected page; once set, it takes precedence over initialTransaction when
     * the list is reloaded.
     */
    private Transaction2 currentTransaction;

    private VoiceRecordReceiver voiceReceiver;

    /**
     * Keeps the presenter's current transaction in step so onTransactionsRemoved can compare
     * against the page being shown.
     */
    private void updateCurrentTransaction(Transaction2 transaction2) {
        this.currentTransaction = transaction2;
        if (presenter != null) {
            presenter.setCurrentTransaction(currentTransaction);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Handle transaction change
        if (adapter != null) {
            // getTransactionAt gives null for an out-of-range position, and updateTitle then only
            // logs a warning.
            updateCurrentTransaction(adapter.getTransactionAt(position));
            updateTitle(currentTransaction);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_transaction, container, false);
    }

    /**
     * A null viewPager, before the view exists, is ignored.
     */
    public void setScrollLocked(boolean lock) {
        if (viewPager != null) {
            viewPager.setNoScroll(lock);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new TransactionPresenterImpl();
        // Without this argument the presenter is never initialized, has no transaction manager,
        // and loadTransactions shows nothing.
        if (getArguments() != null && getArguments().containsKey("BinderTransactionVO")) {
            BinderTransactionVO vo = (BinderTransactionVO) ParcelUtils.unwrap(super.getArguments().getParcelable("BinderTransactionVO"));
            this.initialTransaction = vo.toBinderTransaction();
            presenter.initialize(initialTransaction);
        }

        voiceReceiver = new VoiceRecordReceiver();
        IntentFilter iff = new IntentFilter(CoBrowseTabListener.ACTION_VOICE_RECORD);
        // Registered for the fragment's whole life, from onCreate to onDestroy, not just while the
        // view exists.
        LocalBroadcasts.getInstance(getContext()).registerReceiver(voiceReceiver, iff);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (voiceReceiver != null) {
            LocalBroadcasts.getInstance(getContext()).unregisterReceiver(voiceReceiver);
            voiceReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.attachView(this);
            // Reloading on every resume picks up changes made while hidden, since the presenter
            // ignores added and updated events.
            presenter.loadTransactions();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(IdRes.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        viewPager = (NoScrollViewPager) view.findViewById(IdRes.view_pager);
        adapter = new TransactionPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // Keeps three pages on each side of the current one alive, so nearby pages aren't rebuilt
        // on each swipe.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(this);
    }

    protected void updateTitle(Transaction2 userBinderTransaction) {
        if (userBinderTransaction == null) {
            Log.w(TAG, "updateTitle: userBinderTransaction not initialized!");
            return;
        }
        if (toolbar != null) {
            toolbar.setTitle(userBinderTransaction.getTitle());
        }
    }

    @Override
    public void showTransactions(List<Transaction2> transaction2s) {
        if (adapter != null && transaction2s != null) {
            final int transactionCount = transaction2s.size();
            // setTransactions sorts this same list in place, newest first, so index i below
            // matches pager position i.
            adapter.setTransactions(transaction2s);
            adapter.notifyDataSetChanged();
            for (int i = 0; i < transactionCount; i++) {
                Transaction2 iterTransaction = transaction2s.get(i);
                // After a page has been chosen, it is found again by binder id and item id (a
                // Transaction2's id is its conversation's), not by reference.
                if (currentTransaction != null) {
                    // Every match here moves the pager; this branch doesn't stop at the first one.
                    if (currentTransaction.getBinderId().equals(iterTransaction.getBinderId())
                            && currentTransaction.getItemId().equals(iterTransaction.getItemId())) {
                        updateCurrentTransaction(iterTransaction);
                        updateTitle(currentTransaction);
                        // Example: with the shown transaction on page 0, one newer transaction
                        // arriving puts it at index 1, and the pager follows it there.
                        viewPager.setCurrentItem(i);
                    }
                } else if (initialTransaction != null) {
                    if (initialTransaction.getBinderId().equals(iterTransaction.getBinderId())
                            && initialTransaction.getItemId().equals(iterTransaction.getItemId())) {
                        updateCurrentTransaction(iterTransaction);
                        updateTitle(currentTransaction);
                        viewPager.setCurrentItem(i);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void closeView() {
        getActivity().finish();
    }

    class VoiceRecordReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(CoBrowseTabListener.ACTION_VOICE_RECORD)) {
                // A true extra locks paging; a missing extra counts as false and unlocks it.
                setScrollLocked(intent.getBooleanExtra("key_voice_message_record", false));
            }

        }
    }

}
