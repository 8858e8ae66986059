package app.workspace;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.config.IdRes;
import app.config.LayoutRes;
import app.core.BinderCollectionListener;
import app.data.Resource;
import app.model.Room;
import app.model.UserBinder;
import base.BaseActivity;
import com.belrazo.binder.ui.freemium.memberlist.WorkspaceMembersActivity;
import com.belrazo.binder.ui.freemium.settings.WSSettingActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.timeline.SdkArchivedChatRepository;
import java.util.Collection;
import parcel.ParcelUtils;

/**
 * A project screen: the open project (a workspace: its conversation) fills the page, the list of projects sits in
 * the side drawer and the project's members in a bottom drawer. Subclasses put their own empty
 * page in emptyViewStub (setupViews), fill the drawer when full access is ready
 * (onFullAccessReady) and follow the data through onDataReady / onDataPending and the project
 * through onProjectPrepared / onProjectBound.
 */
public abstract class AbsProjectActivity extends BaseActivity {

    protected DrawerLayout drawerLayout;
    protected ViewStub emptyViewStub;
    protected View bottomDrawer;
    protected ProjectViewModel viewModel;
    private TextView projectTitleView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.d_activity_project);
        drawerLayout = findViewById(IdRes.drawer_layout);
        emptyViewStub = findViewById(IdRes.empty_view_stub);
        bottomDrawer = findViewById(IdRes.bottom_drawer);
        projectTitleView = findViewById(IdRes.project_title);
        setupViews();

        View root = findViewById(IdRes.project_root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            onInsetsApplied(v, windowInsets, bars);
            return windowInsets;
        });

        viewModel = new ViewModelProvider(this).get(ProjectViewModel.class);
        viewModel.getPrimaryProjectState().observe(this, state -> {
            if (state.getStatus() != Resource.Status.REQUESTING) {
                bindProject(state.getData());
            }
        });
        openRequestedProject();
        onDataReady();
        // The project list is ProjectViewModel's: its repository tells when it changes.
        SdkArchivedChatRepository.INSTANCE.addListener(projectsListener);
        onFullAccessReady();
    }

    private final BinderCollectionListener<UserBinder> projectsListener = new BinderCollectionListener<UserBinder>() {
        @Override
        public void onLoaded(Collection<UserBinder> items) {
            onDataPending();
        }

        @Override
        public void onAdded(Collection<UserBinder> items) {
            onDataPending();
        }

        @Override
        public void onRemoved(Collection<UserBinder> items) {
            onDataPending();
        }

        @Override
        public void onChanged(Collection<UserBinder> items) {
            onDataPending();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // back from the workspace's settings, the page reads the name they may have edited
        UserBinder project = viewModel.getCurrentProject();
        if (project != null) projectTitleView.setText(project.getName());
    }

    @Override
    protected void onDestroy() {
        SdkArchivedChatRepository.INSTANCE.removeListener(projectsListener);
        super.onDestroy();
    }

    private void bindProject(UserBinder project) {
        if (project == null) {
            projectTitleView.setText(null);
            return;
        }
        onProjectPrepared(project);
        // the open project's conversation (chat, files, flows) fills the page
        Fragment chat = viewModel.isProjectChanged()
                || getSupportFragmentManager().findFragmentById(IdRes.project_container) == null ? viewModel.createChatFragment() : null;
        if (chat != null) {
            getSupportFragmentManager().beginTransaction().replace(IdRes.project_container, chat).commit();
        }
        projectTitleView.setText(project.getName());
        // The project's title opens the workspace's settings.
        projectTitleView.setOnClickListener(v -> {
            Intent settings = new Intent(this, WSSettingActivity.class);
            settings.putExtra(UserBinderVO.NAME, ParcelUtils.wrap(UserBinderVO.fromUserBinder(project)));
            settings.putExtra(BinderObjectVO.NAME,
                    ParcelUtils.wrap(BinderObjectVO.from(new Room(project.getBoardId()))));
            startActivity(settings);
        });
        onProjectBound(project);
        expandIfMembersPresent();
    }

    /**
     * The project the screen was opened for (the chat intent a project's row builds carries it,
     * see AndroidUtils.createChatIntent), or the first project when none was named.
     */
    private void openRequestedProject() {
        Bundle args = getIntent().getBundleExtra(ActivityNavigator.EXTRA_ARGS);
        Parcelable vo = args == null ? null : args.getParcelable(UserBinderVO.NAME);
        UserBinderVO requested = vo == null ? null : ParcelUtils.unwrap(vo);
        if (requested != null) {
            viewModel.selectProject(requested.toUserBinder());
        } else if (viewModel.getCurrentProject() == null) {
            viewModel.pickNewProject();
        }
    }

    /**
     * Opens the bottom members drawer when the open project has members besides the user; a tap
     * on it opens the project's members page.
     */
    protected void expandIfMembersPresent() {
        UserBinder project = viewModel.getCurrentProject();
        bottomDrawer.setVisibility(project != null && project.getTotalMembers() > 1 ? View.VISIBLE : View.GONE);
        bottomDrawer.setOnClickListener(project == null ? null : v -> startActivity(
                WorkspaceMembersActivity.Companion.createIntent(this, project.getBoardId())));
    }

    /** Inflates the subclass's parts of the page; emptyViewStub is ready here. */
    protected void setupViews() {
    }

    protected void onDataReady() {
    }

    protected void onDataPending() {
    }

    protected void onProjectPrepared(UserBinder project) {
    }

    protected void onProjectBound(UserBinder project) {
    }

    protected void onFullAccessReady() {
    }

    protected void onInsetsApplied(View v, WindowInsetsCompat windowInsets, Insets insets) {
    }
}
