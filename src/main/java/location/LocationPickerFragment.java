package location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.config.StringRes;

/**
 * Picks a location to share into a binder: the device's last known one, which the user may edit,
 * handed back as the "latitude"/"longitude" extras of an OK result.
 */
public class LocationPickerFragment extends Fragment {
    private EditText latitude;
    private EditText longitude;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        latitude = field(context, StringRes.latitude);
        longitude = field(context, StringRes.longitude);
        Button share = new Button(context);
        share.setText(StringRes.share_location);
        share.setOnClickListener(v -> share());
        root.addView(latitude);
        root.addView(longitude);
        root.addView(share);
        Location last = lastKnown(context);
        if (last != null) {
            latitude.setText(String.valueOf(last.getLatitude()));
            longitude.setText(String.valueOf(last.getLongitude()));
        }
        return root;
    }

    private static EditText field(Context context, int hint) {
        EditText e = new EditText(context);
        e.setHint(hint);
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        return e;
    }

    @SuppressLint("MissingPermission")
    private static Location lastKnown(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null) return l;
            }
        } catch (SecurityException e) {
            // no location permission: the user types the place in
        }
        return null;
    }

    private void share() {
        Double lat = parse(latitude, 90);
        Double lng = parse(longitude, 180);
        if (lat == null || lng == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("latitude", lat).putExtra("longitude", lng));
            activity.finish();
        }
    }

    private static Double parse(EditText field, double limit) {
        try {
            double v = Double.parseDouble(field.getText().toString().trim());
            if (Math.abs(v) <= limit) return v;
        } catch (NumberFormatException ignored) {
            // not a number
        }
        field.setError(field.getHint());
        return null;
    }
}
