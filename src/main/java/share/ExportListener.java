package share;

/**
 * Told by the export tasks of PageExporter when an export starts (finished=false) and when it is
 * over (finished=true).
 */
public interface ExportListener {
    void refresh(boolean finished);
}
