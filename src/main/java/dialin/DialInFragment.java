package dialin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;

import app.meet.ResultCallback;
import app.model.SigneeInfo;
import com.belrazo.binder.ui.meet.LiveMeetManager;

/**
 * How to join the meet's audio by phone: the meet's dial-in numbers (or, when it has none of
 * its own, the org's) and the meet id to enter.
 */
public class DialInFragment extends Fragment {
    private TextView textView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        textView = new TextView(inflater.getContext());
        final LiveMeetManager manager = LiveMeetManager.getInstance();
        manager.getMeetTelConf2(manager.getSessionKey(), new ResultCallback<List<SigneeInfo>>() {
            @Override
            public void onSuccess(List<SigneeInfo> numbers) {
                show(numbers == null || numbers.isEmpty() ? manager.getTelephoneNumbers() : numbers, manager.getSessionKey());
            }

            @Override
            public void onError3(int errorCode, String message) {
                show(manager.getTelephoneNumbers(), manager.getSessionKey());
            }
        });
        return textView;
    }

    private void show(List<SigneeInfo> numbers, String meetId) {
        StringBuilder text = new StringBuilder();
        if (numbers != null) {
            for (SigneeInfo info : numbers) {
                text.append(info.getLabel()).append(": ").append(info.getNumber()).append('\n');
            }
        }
        text.append("Meeting ID: ").append(meetId == null ? "" : meetId);
        textView.setText(text);
    }
}
