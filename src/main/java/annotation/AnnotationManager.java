package annotation;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.binder.view.AnnotationToolListener;
import app.binder.view.ToggleListener;
import app.meet.FormVariable;
import app.model.AnnotationLayer;
import app.model.BinderMember;
import app.model.Element2;
import app.model.SigningRequest;
import app.util.UserNameUtil;
import listener.AnnotationListener;
import selection.PageSelectionListener;

/**
 * The annotation session of the page on screen, shared by the page view, its toolbar and the
 * signing screens: the annotation mode (0 none, 1 draw, 2 sign, 3 fill a form, 4 place fields),
 * the signing stage, the person's signature and initials images, the page's scale, the texts and
 * check-box art of the signature pad, and whether the session has unsaved changes.
 */
public class AnnotationManager {
    public static final int[] PRESET_COLORS = new int[]{
            0xff202020, 0xffffffff, 0xffe53935, 0xff1e88e5, 0xff43a047, 0xfffb8c00, 0xffffeb3b};

    private static final AnnotationManager INSTANCE = new AnnotationManager();

    public static AnnotationManager getInstance() {
        return INSTANCE;
    }

    public int mode;
    public int state;
    public int color = PRESET_COLORS[3];
    private int signStage;
    private boolean dirty;
    private boolean enabled = true;
    private boolean anonymous;
    private boolean readOnly;
    private boolean touchEnabled = true;
    private boolean signCompleted;
    private boolean workflow;
    private boolean optionEnabled;
    private String optionValue;
    private String signaturePath;
    private String initialsPath;
    private String imagePath;
    private String annotation;
    private String basePath;
    private float scale = 1f;
    private int toolbarVisibility = View.GONE;
    private boolean panelHidden;
    private int activeColor;
    private String titleText;
    private String subtitleText;
    private String cancelText;
    private String confirmText;
    private String clearText;
    private float textSize = 12f;
    private float density = 1f;
    private Resources resources;
    private boolean initialized;
    private AnnotationLayer target;

    /** What is being signed or annotated for (a sign folder, the conversation's settings ...), or null. */
    public AnnotationLayer getTarget() {
        return target;
    }

    public void setTarget(AnnotationLayer target) {
        this.target = target;
    }

    AnnotationManager() {
    }

    /**
     * Starts a new session: modes and unsaved changes from an earlier page are dropped. The sign
     * stage, completion and workflow flags stay: the page screen sets them before it calls this.
     */
    public void initialize() {
        mode = 0;
        state = 0;
        dirty = false;
        readOnly = false;
        touchEnabled = true;
        enabled = true;
        imagePath = null;
        annotation = null;
        scale = 1f;
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getSignStage() {
        return signStage;
    }

    public void setSignStage(int signStage) {
        this.signStage = signStage;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Signing without an account (a guest signer); signatures then live only in this session. */
    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public void setSignCompleted(boolean signCompleted) {
        this.signCompleted = signCompleted;
    }

    public void setWorkflow(boolean workflow) {
        this.workflow = workflow;
    }

    public boolean isWorkflow() {
        return workflow;
    }

    public void setOptionEnabled(boolean optionEnabled) {
        this.optionEnabled = optionEnabled;
    }

    public boolean isOptionEnabled() {
        return optionEnabled;
    }

    public void setOptionValue(String optionValue) {
        this.optionValue = optionValue;
    }

    public String getSignaturePath() {
        return signaturePath;
    }

    public void setSignaturePath(String signaturePath) {
        this.signaturePath = signaturePath;
    }

    /** The signature image to stamp: the saved signature when its file still exists. */
    public String getSignatureFilePath() {
        if (TextUtils.isEmpty(signaturePath) || !new File(signaturePath).isFile()) {
            return null;
        }
        return signaturePath;
    }

    public String getInitialsPath() {
        return initialsPath;
    }

    public void setInitialsPath(String initialsPath) {
        this.initialsPath = initialsPath;
    }

    /** The image of the page being annotated. */
    public String getImagePath() {
        return imagePath;
    }

    /** The page's annotation (SVG) that goes with the image. */
    public void setAnnotation(String annotation) {
        this.annotation = annotation;
        dirty = true;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getBasePath() {
        return basePath;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** The page screen's sign item follows the sign stage (1 placing fields, 2 a field picked, 4 reviewing). */
    public int getToolState() {
        return signStage;
    }

    public int getToolbarVisibility() {
        return toolbarVisibility;
    }

    public boolean isPanelHidden() {
        return panelHidden;
    }

    public void setActiveColor(int activeColor) {
        this.activeColor = activeColor;
    }

    public int getActiveColor() {
        return activeColor;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public String getTitleText() {
        return titleText;
    }

    public void setSubtitleText(String subtitleText) {
        this.subtitleText = subtitleText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public void setClearText(String clearText) {
        this.clearText = clearText;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public Resources getResources() {
        return resources;
    }

    public void setCheckboxEmptyPath(String path) {
    }

    public void setCheckboxCheckedPath(String path) {
    }

    public void setRadioEmptyPath(String path) {
    }

    public void setRadioCheckedPath(String path) {
    }

    private List<FormVariable> variables = new ArrayList<>();
    private final List<Element2> elements = new ArrayList<>();
    private final List<SigningRequest> signees = new ArrayList<>();
    private SigningRequest signee;

    /** The variables of the form on screen, that its fields name as ${name}. */
    public List<FormVariable> getVariables() {
        return variables;
    }

    public void setVariables(List<FormVariable> variables) {
        this.variables = variables != null ? variables : new ArrayList<>();
    }

    /** The elements (fields) of the page on screen. */
    public void setElements(List<? extends Element2> list) {
        elements.clear();
        if (list != null) {
            elements.addAll(list);
        }
    }

    public List<Element2> getElements() {
        return elements;
    }

    /** The element on screen with that id; null when there is none. */
    public Element2 findElement(String elementId) {
        if (elementId == null) {
            return null;
        }
        for (Element2 element : elements) {
            if (elementId.equals(element.getId())) {
                return element;
            }
        }
        return null;
    }

    /** The signer that fields placed now are assigned to. */
    public SigningRequest getSignee() {
        return signee;
    }

    /** Makes the signee the one new fields go to, and keeps it among the session's signees. */
    public void addSignee(SigningRequest request) {
        if (request == null) {
            return;
        }
        for (int i = 0; i < signees.size(); i++) {
            if (TextUtils.equals(signees.get(i).getId(), request.getId())) {
                signees.remove(i);
                break;
            }
        }
        signees.add(request);
        signee = request;
    }

    /** The session's signee with that id (the one a field is placed for); null when there is none. */
    public SigningRequest findItem(String signeeId) {
        for (SigningRequest request : signees) {
            if (signeeId != null && signeeId.equals(request.getId())) {
                return request;
            }
        }
        return null;
    }

    public List<SigningRequest> getSignees() {
        return signees;
    }

    /** Whether the signee's placed fields still wait to be saved: it is the current one and the session has changes. */
    public boolean isPendingSave(SigningRequest request) {
        return request != null && signee != null && dirty
                && TextUtils.equals(signee.getId(), request.getId());
    }

    /** The signer whose fields are being placed or signed now. */
    public void setActiveSignee(SigningRequest request) {
        signee = request;
    }

    /** Keeps the signer (once) among the document's signers and makes it the active one. */
    public void saveSigningRequest(SigningRequest request) {
        if (request == null) return;
        if (findItem(request.getId()) == null) {
            signees.add(request);
        }
        signee = request;
    }

    private BinderMember currentUser;

    /** The user signing on this device (an anonymous board's signer). */
    public void setCurrentUser(BinderMember user) {
        currentUser = user;
    }

    public BinderMember getCurrentUser() {
        return currentUser;
    }

    /** The name of the active signer, else of the user signing here. */
    public String getSignerName() {
        if (signee != null && signee.getActor() != null) {
            return UserNameUtil.getDisplayName(signee.getActor());
        }
        return currentUser == null ? null : currentUser.getName();
    }

    public void setSelectionListener(PageSelectionListener listener) {
    }

    public void setToolChangeListener(AnnotationToolListener listener) {
    }

    public void setDrawListener(ToggleListener listener) {
    }

    public void setPageListener(AnnotationListener listener) {
    }
}
