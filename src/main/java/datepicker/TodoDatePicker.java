package datepicker;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

/**
 * The date picker used for dates typed into pages and to-dos.
 */
public class TodoDatePicker extends DatePickerDialog {
    public TodoDatePicker() {
        super();
    }
}
