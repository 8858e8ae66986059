package core;

import app.docusign.DocuSignManager;

/** The app's service clients, in one place: the DocuSign link. */
public final class Core {
    private static final Core INSTANCE = new Core();

    private Core() {
    }

    public static Core getInstance() {
        return INSTANCE;
    }

    public DocuSignManager getDocuSignClient() {
        return DocuSignManager.INSTANCE;
    }
}
