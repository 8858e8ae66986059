package app.steps;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import app.model.BinderMember;
import app.model.Transaction;

/**
 * Shows the status and policy line of an approval step: plain coloured text, or the text as a
 * chip on a rounded background. A null or empty text hides the view.
 */
public final class ApprovalHelper {
    private ApprovalHelper() {
    }

    /**
     * True while the transaction is open and one of its steps assigned to the signed-in user is
     * waiting (status 10) for that user, its turn come: no step ordered before it is still to act.
     */
    public static boolean isMyTurn(Transaction transaction) {
        if (transaction == null || transaction.isFinished()) {
            return false;
        }
        float current = transaction.getCurrentStep() == null ? 0 : transaction.getCurrentStep().getOrderNumber();
        for (Transaction.TransactionStep step : transaction.getSteps()) {
            BinderMember assignee = step.getAssignee();
            if (step.getStatus() == 10 && assignee != null && assignee.isMyself() && step.getOrderNumber() <= current) {
                return true;
            }
        }
        return false;
    }

    /**
     * True once anyone has pressed one of the step buttons (approve, decline, acknowledge ...):
     * a step has moved past waiting. From then on the action can no longer be edited.
     */
    public static boolean isActionButtonClicked(Transaction transaction) {
        if (transaction == null) {
            return false;
        }
        for (Transaction.TransactionStep step : transaction.getSteps()) {
            if (step.getStatus() >= 20) {
                return true;
            }
        }
        return false;
    }

    public static void setStatusText(TextView view, String text, int color) {
        showText(view, text, color, 0);
    }

    public static void setStatusTextWithBackground(TextView view, String text, int color, int bgColor) {
        showText(view, text, color, bgColor);
    }

    public static void setPolicyText(TextView view, String text, int color) {
        showText(view, text, color, 0);
    }

    public static void setPolicyTextWithBackground(TextView view, String text, int color, int bgColor) {
        showText(view, text, color, bgColor);
    }

    public static void showStatus(TextView view, String text, int color) {
        showText(view, text, color, 0);
    }

    public static void showStatusStyled(TextView view, String text, int color, int bgColor) {
        showText(view, text, color, bgColor);
    }

    private static void showText(TextView view, String text, int color, int bgColor) {
        if (view == null) {
            return;
        }
        if (text == null || text.isEmpty()) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.setText(text);
        if (color != 0) {
            view.setTextColor(color);
        }
        if (bgColor != 0) {
            float density = view.getResources().getDisplayMetrics().density;
            GradientDrawable chip = new GradientDrawable();
            chip.setColor(bgColor);
            chip.setCornerRadius(4 * density);
            view.setBackground(chip);
            int h = Math.round(6 * density);
            int v = Math.round(2 * density);
            view.setPadding(h, v, h, v);
        } else {
            view.setBackground(null);
        }
    }
}
