package app.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.meet.ResultCallback;

/**
 * Picks a place to share: the user names it and gives its address; it is placed where the device
 * last was. The pick goes back to the caller as the result's "place" extra.
 */
public class PlacePickerFragment extends Fragment {

    /** Picks a place without a screen. */
    public interface Picker {
        void pickPlace(Context context, ResultCallback<Place> callback);
    }

    /** The device's last known position, as a place without a name. */
    public static final Picker LAST_KNOWN = (context, callback) -> {
        Location location = lastKnown(context);
        if (location == null) {
            callback.onError3(404, "no location known");
        } else {
            callback.onSuccess(new Place(location.getLatitude(), location.getLongitude(), null, null));
        }
    };

    private EditText nameView;
    private EditText addressView;

    @SuppressWarnings("MissingPermission")
    static Location lastKnown(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        nameView = new EditText(inflater.getContext());
        nameView.setHint("Name");
        addressView = new EditText(inflater.getContext());
        addressView.setHint("Address");
        Button pick = new Button(inflater.getContext());
        pick.setText(android.R.string.ok);
        pick.setOnClickListener(v -> pick());
        root.addView(nameView);
        root.addView(addressView);
        root.addView(pick);
        return root;
    }

    void pick() {
        String name = nameView.getText().toString().trim();
        String address = addressView.getText().toString().trim();
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(address)) {
            return;
        }
        Location location = lastKnown(requireContext());
        Place place = new Place(location != null ? location.getLatitude() : 0, location != null ? location.getLongitude() : 0,
                name, address);
        Intent data = new Intent();
        data.putExtra("place", place);
        requireActivity().setResult(Activity.RESULT_OK, data);
        requireActivity().finish();
    }
}
