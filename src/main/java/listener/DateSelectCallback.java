package listener;

/**
 * Receives the date picked for a date field, formatted as the field expects.
 */
public interface DateSelectCallback {
    void onDateSelected(String date);
}
