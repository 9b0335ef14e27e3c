/*
 * Lets the user attach their current position to a message. onCreate shows any location already in
 * the caller's list, wires the attach button, then calls requestLocation. requestLocation feeds
 * the newest cached fix, and later any fresh single-update fixes, into showLocation through one
 * listener. showLocation overwrites the shared latitude, longitude and address fields, draws a
 * static map and looks up the address on an IO thread. attach packs whatever those fields hold at
 * that moment, and onDestroy unregisters the listener.
 */
package com.application.vfeed.post.location;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.application.vfeed.R;
import com.application.vfeed.post.AttachmentModel;
import com.application.vfeed.utils.DisplayMetrics;
import com.application.vfeed.utils.GoogleMapUrl;
import com.application.vfeed.utils.PxToDp;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Picks the device's current location for a message. The "model" extra is the caller's attachment
 * list; a location already in it is shown first. "Прикрепить" returns result code 1112 with a
 * "model" list holding one "location_id" model (latitude, longitude, address as nameText).
 */
public class LocationAddActivity extends AppCompatActivity {

    public static final int RESULT_LOCATION = 1112;

    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Coordinates are kept as the exact strings given to showLocation; latitude stays null until
     * the first fix, which is what attach checks.
     */
    private String latitude;
    private String longitude;
    /**
     * Null until the geocoder returns a non-empty line for the current coordinates; every new fix
     * resets it.
     */
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_add);
        setTitle("Местоположение");

        // The extras bundle can be absent, and the cast is unchecked, so a missing "model" extra
        // simply yields null.
        ArrayList<AttachmentModel> models = getIntent().getExtras() == null ? null
                : (ArrayList<AttachmentModel>) getIntent().getExtras().getSerializable("model");
        if (models != null) {
            // The fields hold one location, so if several location models are present only the
            // last one shown remains.
            for (AttachmentModel model : models) {
                if ("location_id".equals(model.getType())) {
                    showLocation(model.getLatitude(), model.getLongitude());
                }
            }
        }

        findViewById(R.id.location_attach).setOnClickListener(v -> attach());
        // Runs after the saved location is shown, so any cached fix delivered here immediately
        // replaces it.
        requestLocation();
    }

    /**
     * Takes the newest last known fix of the enabled providers, and asks for one new fix.
     */
    private void requestLocation() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                showLocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            Location best = null;
            // Only enabled providers are listed; with none, no fix ever arrives, the progress bar
            // stays and attach only shows its toast.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Keeps the fix with the latest timestamp, e.g. a GPS fix at time 1000 loses to a
                // network fix at time 2000.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
                // Each provider gets its own one-shot request, so up to one callback per provider
                // may follow, each replacing the shown location; callbacks run on the main looper,
                // so the fields are only touched on the UI thread.
                locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
            }
            if (best != null) {
                // The cached fix goes through the same listener so it follows exactly the same
                // display path as a fresh one.
                locationListener.onLocationChanged(best);
            }
        } catch (SecurityException e) {
            Toast.makeText(this, "Нет доступа к местоположению", Toast.LENGTH_SHORT).show();
        }
    }

    private void showLocation(String lat, String lon) {
        latitude = lat;
        longitude = lon;
        // Cleared so attach can never pair new coordinates with the address of an earlier fix.
        address = null;
        findViewById(R.id.pb).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.location_text)).setText(lat + ", " + lon);
        // The map image is as wide as the screen and 200dp high, converted to pixels.
        Picasso.with(this).load(GoogleMapUrl.getUrl(lat, lon,
                DisplayMetrics.getWidth(), new PxToDp().dpToPx(this, 200)))
                .into((ImageView) findViewById(R.id.location_map));

        Observable.fromCallable(() -> {
            List<Address> addresses = new Geocoder(this, Locale.getDefault())
                    .getFromLocation(Double.parseDouble(lat), Double.parseDouble(lon), 1);
            // RxJava 2 does not allow a null item, so "no match" travels as an empty string and is
            // filtered out below.
            return addresses.isEmpty() ? "" : addresses.get(0).getAddressLine(0);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(line -> {
                    // The lambda captured lat and lon; if a newer fix changed the fields while
                    // this lookup ran, the stale address is dropped instead of labelling the wrong
                    // point.
                    if (lat.equals(latitude) && lon.equals(longitude) && !line.isEmpty()) {
                        address = line;
                        ((TextView) findViewById(R.id.location_text)).setText(line);
                    }
                }, Throwable::printStackTrace);
    }

    private void attach() {
        if (latitude == null) {
            Toast.makeText(this, "Местоположение ещё не определено", Toast.LENGTH_SHORT).show();
            return;
        }
        AttachmentModel model = new AttachmentModel();
        model.setType("location_id");
        model.setLatitude(latitude);
        model.setLongitude(longitude);
        // May be null when the geocoder has not answered yet or found nothing.
        model.setNameText(address);
        ArrayList<AttachmentModel> result = new ArrayList<>();
        result.add(model);
        Bundle bundle = new Bundle();
        bundle.putSerializable("model", result);
        setResult(RESULT_LOCATION, new Intent().putExtras(bundle));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            // Cancels single-update requests that have not fired, so the listener cannot call
            // showLocation on a destroyed activity.
            locationManager.removeUpdates(locationListener);
        }
    }
}
