package app.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import model.DocumentSource;

public class SignatureFile extends BinderFile implements DocumentSource {

    public SignatureFile() {
    }

    public SignatureFile(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public String getConvertedPdf() {
        return getString("converted_pdf");
    }

    public String getConvertedPdfWithCoc() {
        return getString("converted_pdf_with_coc");
    }

    public String getDisplayFileName() {
        return getString("display_file_name");
    }

    /** The first signer, in signing order, who has not signed yet. */
    public SigningRequest getFirstPendingSignee() {
        for (SigningRequest signee : getOrderedSigneesToSign()) {
            if (!signee.isSubmitted()) return signee;
        }
        return null;
    }

    public FlowStep getFlowStep() {
        String stepId = getString("flow_step");
        return stepId == null || stepId.isEmpty() ? null : new FlowStep(getObjectId(), stepId);
    }

    public int getStatus() {
        return getInt("status");
    }

    public boolean isDeclined() {
        return getBoolean("is_declined");
    }

    public boolean isNotFinished() {
        return getBoolean("is_not_finished");
    }

    public String getDescription() {
        return getString("description");
    }

    public long getDueDate() {
        return getLong("due_date");
    }

    /** The signers sorted by their order number (those without one keep their place at the end). */
    public List<SigningRequest> getOrderedSigneesToSign() {
        List<SigningRequest> out = getSignees();
        out.sort(Comparator.comparingDouble(s -> {
            try {
                return Double.parseDouble(s.getOrderNumber());
            } catch (RuntimeException e) {
                return Double.MAX_VALUE;
            }
        }));
        return out;
    }

    /** The signers, in signing order. */
    public List<SigningRequest> getSignees() {
        List<SigningRequest> out = new ArrayList<>();
        for (String id : getStringList("signees")) {
            SigningRequest signee = new SigningRequest();
            signee.setBinderId(binderId);
            signee.setItemId(id);
            out.add(signee);
        }
        return out;
    }

    public boolean isFinished() {
        return !isNotFinished() && getStatus() != 0;
    }

    /** The signers by their signing order. */
    public List<SigningRequest> getOrderedSignees() {
        List<SigningRequest> list = getSignees();
        list.sort(Comparator.comparingDouble(s -> {
            try {
                return Double.parseDouble(s.getOrderNumber());
            } catch (RuntimeException e) {
                return Double.MAX_VALUE;
            }
        }));
        return list;
    }
}
