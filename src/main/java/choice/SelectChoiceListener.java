package choice;

/** Told of the choice picked from a list of choices (a form field's drop-down). */
public interface SelectChoiceListener {
    void onChoiceSelected(String value);
}
