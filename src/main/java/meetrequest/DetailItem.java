package meetrequest;

/** A "label: value" line of a meeting request's details (e.g. "Duration: 30 min"). */
public class DetailItem {
    private final String label;
    private final String value;

    public DetailItem(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label + ": " + value;
    }
}
