package tests.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import annotation.AnnotationManager;
import app.api.ApiClient;
import app.form.FormVariables;
import app.meet.FormVariable;
import app.meet.ServiceTestAccounts;
import app.model.Element2;
import app.protocol.ApiRequest;

/**
 * A form field whose default text names other fields (${name}) shows their filled values,
 * formatted by type, and keeps or drops the placeholders by the annotation mode.
 */
@RunWith(RobolectricTestRunner.class)
public class FormVariablesTest {

    private String fieldId;
    private TimeZone zone;

    @Before
    public void placeField() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "gil@example.com", "pw", "Gil", "G").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Forms");
        String board = client.send(create, null).getData().getString("board_id");
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(board);
        upload.addParam("name", "order.pdf");
        fieldId = client.send(upload, null).getData().getStringList("pages").get(0);
        ApiRequest fill = new ApiRequest("BOARD_UPDATE_PAGE");
        fill.setBinderId(board);
        fill.setItemId(fieldId);
        fill.addParam("ddrs", "[{\"id\":\"greeting\",\"value\":\"Dear ${name}, ${unknown}!\"},"
                + "{\"id\":\"due\",\"value\":\"Due ${date} call ${phone} pay ${amount}\"}]");
        assertTrue(client.send(fill, null).isSuccess());

        Element2 field = new Element2();
        field.setBinderId(board);
        field.setId(fieldId);
        AnnotationManager manager = AnnotationManager.getInstance();
        manager.initialize();
        manager.setElements(Collections.singletonList(field));
        manager.setVariables(Arrays.asList(
                new FormVariable("name", "form.SingleLineText", "Ann", null, true),
                new FormVariable("date", "form.Date", "{\"timestamp\":1700000000000}", "{\"dateFormat\":\"MM/DD/yyyy\"}", true),
                new FormVariable("phone", "form.PhoneNumber", "{\"number\":\"+15551234\",\"phoneNumber\":\"22\"}", null, true),
                new FormVariable("amount", "form.Currency", "{\"amount\":\"12.50\"}", null, false)));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        AnnotationManager.getInstance().setVariables(null);
        AnnotationManager.getInstance().setElements(null);
    }

    @Test
    public void typedTextWinsAndKnownPlaceholdersAreFilled() {
        assertEquals("typed", FormVariables.resolveText("greeting", "typed", fieldId));
        // a name with no variable keeps its placeholder
        assertEquals("Dear Ann, ${unknown}!", FormVariables.resolveText("greeting", "null", fieldId));
        assertTrue(FormVariables.containsVariable("due", fieldId));
        assertFalse(FormVariables.containsVariable("missing", fieldId));
        assertEquals("", FormVariables.resolveText("greeting", null, "no-such-field"));
    }

    @Test
    public void valuesAreFormattedByType() {
        // the date in its own format (DD read as day of month), the phone without its leading +
        // and with its extension; an amount not yet formatted is dropped
        assertEquals("Due 11/14/2023 call 15551234# 22 pay ", FormVariables.resolveText("due", "", fieldId));
    }

    @Test
    public void disabledAnnotationsDropEveryKnownPlaceholder() {
        AnnotationManager.getInstance().setEnabled(false);
        try {
            assertEquals("Dear , ${unknown}!", FormVariables.resolveText("greeting", null, fieldId));
        } finally {
            AnnotationManager.getInstance().setEnabled(true);
        }
    }

    @Test
    public void fillModeListsTheVariablesStillToFill() {
        AnnotationManager.getInstance().setMode(0);
        Map<String, List<FormVariable>> shown = FormVariables.getVariables("greeting", "Greeting", fieldId, null);
        List<FormVariable> left = shown.get("Dear ${name}, ${unknown}!");
        assertEquals(1, left.size());
        assertEquals("name", left.get(0).getName());

        AnnotationManager.getInstance().setMode(2);
        assertEquals(Collections.singleton("Dear Ann, ${unknown}!"),
                FormVariables.getVariables("greeting", "Greeting", fieldId, null).keySet());
        assertEquals(Collections.singleton("Greeting"),
                FormVariables.getVariables("", "Greeting", fieldId, null).keySet());
    }
}
