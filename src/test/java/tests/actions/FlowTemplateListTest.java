package tests.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.flow.FlowTemplateViewModel;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.TemplateRepository;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;

/**
 * Browse the flow library - only the workspaces saved as a workflow template are offered,
 * after the blank workspace and the template gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowTemplateListTest {

    private static ResponseData board(ApiClient client, String name) {
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", name);
        return client.send(create, null).getData();
    }

    @Test
    public void onlyTemplatesAreListed() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        board(client, "Plain chat");
        String template = board(client, "Onboarding").getString("id");
        ApiRequest mark = new ApiRequest("UPDATE_USER_BOARD");
        mark.setItemId(template);
        mark.addParam("workflow_template_name", "Client onboarding");
        assertTrue(client.send(mark, null).isSuccess());

        List<UserBinder> found = new ArrayList<>();
        new TemplateRepository(client).retrieveTemplates(new ResultCallback<List<UserBinder>>() {
            @Override
            public void onSuccess(List<UserBinder> templates) {
                found.addAll(templates);
            }
        });

        assertEquals(1, found.size());
        assertEquals(template, found.get(0).getId());
        assertEquals("Client onboarding", found.get(0).getWorkflowTemplateName());

        // the library screen's model: the blank workspace and the template gallery come first
        FlowTemplateViewModel model = new FlowTemplateViewModel();
        model.retrieveTemplates(null);
        List<UserBinder> shown = model.getTemplatesLiveData().getValue();
        assertEquals(3, shown.size());
        assertSame(FlowTemplateViewModel.defaults.getBlankWorkspace(), shown.get(0));
        assertSame(FlowTemplateViewModel.defaults.getWorkspaceTemplates(), shown.get(1));
        assertEquals(template, shown.get(2).getId());
    }
}
