package choice;

/** What a form field hands the screen when it asks for a choice: the picked value comes back to it. */
public interface ChoiceCallback extends SelectChoiceListener {
}
