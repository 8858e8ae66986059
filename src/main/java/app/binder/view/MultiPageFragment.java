/*
 * Shows the pages of one binder file and lets the user pick one. onCreate reads a parcelled
 * BinderFileVO from the "vo" argument. It builds a Document2 for a sign file and a plain
 * BinderFile otherwise, copies in the item and object ids, and attaches the file to a
 * PagePresenterImpl. onViewCreated wires the toolbar and the pages container, then binds the
 * presenter, which pushes the file's pages into setListItems. Picking a page posts it on the
 * default EventBus and finishes the host activity.
 */
package app.binder.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.MultiPagesContainer;

import app.config.IdRes;
import app.config.LayoutRes;
import com.belrazo.meetsdk.ModeHandler;
import app.model.BinderFile;
import app.model.Document2;
import app.model.Page;

import java.util.List;

import event.BusEvent;
import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;
import base.BaseFragment;

public class MultiPageFragment extends BaseFragment implements PageView, ModeHandler.Listener, View.OnClickListener {

    private PagePresenter presenter;
    private MultiPagesContainer pagesContainer;
    private BinderFile file;

    /**
     * Returns null when the fragment has no arguments. onCreate calls isSignFile on the result
     * directly, so the arguments must carry "vo".
     */
    private BinderFileVO getBinderFile() {
        if (getArguments() == null) {
            return null;
        }
        Parcelable vo = getArguments().getParcelable("vo");
        return (BinderFileVO) Parcels.unwrap(vo);
    }

    private void onBackClicked(View v) {
        Activity activity = getHostActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    @Override
    public void onPageClicked(Page page) {
        // Sends the picked page with event code 169 to bus subscribers before the host activity
        // closes.
        BusEvent event = new BusEvent(page, 169);
        EventBus event2 = EventBus.getDefault();
        event2.post(event);
        ActivityNavigator.finish(getHostActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new PagePresenterImpl();

        BinderFileVO vo = getBinderFile();
        if (vo.isSignFile()) {
            file = new Document2();
        } else {
            file = new BinderFile();
        }
        file.setItemId(vo.getItemId());
        file.setObjectId(vo.getObjectId());
        presenter.attach(file);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(IdRes.toolbar);
        toolbar.setNavigationOnClickListener(v -> {
            onBackClicked(v);
        });
        toolbar.setTitle(file.getName());

        pagesContainer = view.findViewById(IdRes.pages_container);
        pagesContainer.setOnPreviewClickListener(this);

        // Must follow the pagesContainer assignment, because binding calls setListItems at once
        // and that writes into pagesContainer.
        presenter.bindView(this);

        view.findViewById(IdRes.btn_done).setOnClickListener(this);
    }

    @Override
    public void onPageStateChanged(Page page, boolean checked) {

    }

    /**
     * Clicks on the done button land here; they finish the host without posting any page event.
     */
    @Override
    public void onClick(View view) {
        ActivityNavigator.finish(getHostActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Also stores the inflated view in the inherited rootView field.
        return rootView = inflater.inflate(LayoutRes.fragment_multi_page, container, false);
    }

    @Override
    public void setListItems(List<Page> items) {
        pagesContainer.setListItems(items);
    }
}
