package tests.actions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.config.R;
import app.feed.action.ActionFactory;
import app.feed.action.TransactionFormatter;
import app.model.Task;
import com.belrazo.binder.ui.action.MeetingScheduleFragment;
import com.belrazo.binder.ui.todo.NewTodoViewModel;

/** Rules the new-action screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class NewActionRulesTest {

    private static Task todo(String name) {
        Task task = new Task();
        task.put("name", name);
        return task;
    }

    /** The edited to-do's title wins over a template's, which wins over the text it was opened with. */
    @Test
    public void todoEditorStartsFromTheEditedTodoThenTheTemplateThenTheMessage() {
        NewTodoViewModel fromMessage = new NewTodoViewModel();
        fromMessage.setCommitBinderId("Call the plumber");
        fromMessage.start("b1");
        assertEquals("Call the plumber", fromMessage.getTitle().getValue());

        NewTodoViewModel fromTemplate = new NewTodoViewModel();
        fromTemplate.setCommitBinderId("Call the plumber");
        fromTemplate.setSourceItem(todo("Weekly check"));
        fromTemplate.start("b1");
        assertEquals("Weekly check", fromTemplate.getTitle().getValue());

        NewTodoViewModel editing = new NewTodoViewModel();
        editing.setSourceItem(todo("Weekly check"));
        editing.setActiveItem(todo("Fix the sink"));
        editing.start("b1");
        assertEquals("Fix the sink", editing.getTitle().getValue());
    }

    /** The editors are titled by the kind of action; an integration by its app. */
    @Test
    public void editorTitlesNameTheKindOfAction() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.action_editor_new_title, context.getString(R.string.Meeting_Request)),
                ActionFactory.from(TransactionFormatter.from(40), context, null).getNewTitle());
        assertEquals(context.getString(R.string.action_editor_edit_title, "Jumio"),
                ActionFactory.from(TransactionFormatter.from(78), context, "Jumio").getEditTitle());
    }

    /** A meeting request offers two weeks of days from today, each starting at midnight, across a month's end. */
    @Test
    public void offeredDaysRunTwoWeeksFromToday() {
        Calendar today = Calendar.getInstance();
        today.set(2026, Calendar.JANUARY, 25, 15, 40, 12);
        List<Date> days = MeetingScheduleFragment.nextDays(today, 14);
        assertEquals(14, days.size());
        Calendar first = Calendar.getInstance();
        first.setTime(days.get(0));
        assertEquals(25, first.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, first.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, first.get(Calendar.MINUTE));
        Calendar last = Calendar.getInstance();
        last.setTime(days.get(13));
        assertEquals(Calendar.FEBRUARY, last.get(Calendar.MONTH));
        assertEquals(7, last.get(Calendar.DAY_OF_MONTH));
    }
}
