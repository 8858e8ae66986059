package model;

import java.util.ArrayList;
import java.util.List;

import app.model.BinderFile;

/** Files a desktop agent offers to share into a meet, with the page they start on. */
public class AgentFiles {
    private final List<BinderFile> files = new ArrayList<>();

    public AgentFiles(List<BinderFile> files) {
        if (files != null) this.files.addAll(files);
    }

    public List<BinderFile> getFiles() {
        return files;
    }

    public boolean isEmpty() {
        return files.isEmpty();
    }
}
