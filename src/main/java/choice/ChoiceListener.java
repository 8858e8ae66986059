package choice;

/** A screen that shows the list of choices of a field (label, the current one, the choices separated by new lines). */
public interface ChoiceListener {
    void showChoiceSelector(ChoiceCallback listener, String currentChoice, String label, String choices);
}
