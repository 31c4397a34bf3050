/*
 * Shows the device's current position as decimal and degree-minute-second coordinates, plus its
 * elevation in metres fetched over HTTP. Connecting the location client in onStart or onResume
 * leads to onConnected, which checks permission and GPS. It then either uses the last known fix or
 * asks for one. updateData renders the coordinates and starts the Elevation task, which calls
 * GetHttp off the main thread and shows either metres or "n.d.". When permission is refused or GPS
 * is off, configureTxt turns both text views into tap targets. A tap asks again or opens location
 * settings, and onActivityResult restores the progress bars for the next connect.
 */
package com.galmelia.ninjacompass;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.json.JSONException;
import org.json.JSONObject;

public class More extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {


    /**
     * Built once in onCreate; connect() is called in onStart and onResume, and disconnect() in
     * onPause and onStop, so the client is connected only while the activity is in the foreground.
     */
    protected GoogleApiClient mGoogleApiClient;
    Location currentLoc;
    ProgressBar pBarCor;
    TextView coordinates;
    ProgressBar pBarEl;
    TextView elevation;
    // Set when the user turns the location request down, so that reconnects stop asking.
    boolean denied;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        getSupportActionBar().setTitle(R.string.more);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        coordinates = findViewById(R.id.coordinates);
        elevation = findViewById(R.id.elevation);
        pBarCor = findViewById(R.id.pBarCor);
        pBarEl = findViewById(R.id.pBarEl);

        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        // Request code 10 is the only one handled in onRequestPermissionsResult; every call in
        // this class uses it.
        checkPermissions(10);

    }


    /**
     * True when either fine or coarse location is granted. It only asks on API 23 and up, where
     * runtime grants exist, and not after a refusal until a tap; requestCode comes back in
     * onRequestPermissionsResult.
     */
    private boolean checkPermissions(int requestCode) {
        boolean pGranted = true;
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            pGranted = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !denied) {
                // Coarse is first in this array, so grantResults[0] in onRequestPermissionsResult
                // reports the coarse grant.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},
                        requestCode);
            }

        }
        return pGranted;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish(); //mata el activity;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                finish();
                return false;

        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Without permission, nothing is fetched here. Granting from the dialog needs no handler
        // of its own: the dialog pauses the activity, onResume reconnects, and this method runs
        // again with the grant in place.
        if (checkPermissions(10)) {
            // Only the GPS provider counts. If GPS is off, the views become taps that open
            // location settings.
            if (isProviderEnabled()) {

                // This can be null when no fix is cached. In that case updates are requested, and
                // onLocationChanged stops them after the first fix.
                currentLoc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (currentLoc != null) {
                    updateData();

                } else {
                    Log.e("Null location", "null");
                    startLocationUpdates();
                }
            } else {
                configureTxt();
            }

        }

    }

    /**
     * Writes the position into the coordinates view and starts an elevation lookup for it. A
     * latitude or longitude of exactly 0 gets N or E, since only negative values give S or W.
     */
    private void updateData() {
        String latS;
        String lonS;

        if (currentLoc.getLatitude() < 0) latS = "S";
        else latS = "N";
        if (currentLoc.getLongitude() < 0) lonS = "W";
        else lonS = "E";

        // FORMAT_SECONDS yields degrees:minutes:seconds. The letter gives the hemisphere, so the
        // sign is dropped: -33.5 is shown as 33° 30' 0'' S.
        String[] latSs = Location.convert(Math.abs(currentLoc.getLatitude()), Location.FORMAT_SECONDS).split(":");
        String[] lonSs = Location.convert(Math.abs(currentLoc.getLongitude()), Location.FORMAT_SECONDS).split(":");
        // Puts the view back from its tap-target state: it hides the spinner, disables clicks set
        // up by configureTxt, and sets a background color whose alpha byte is zero, which makes it
        // transparent.
        pBarCor.setVisibility(View.GONE);
        coordinates.setVisibility(View.VISIBLE);
        coordinates.setClickable(false);
        coordinates.setBackgroundColor(0x0000FF00);
        coordinates.setTextSize(25);
        // The text has four lines: signed decimal latitude and longitude, a blank line, then the
        // unsigned degree-minute-second forms with hemisphere letters.
        coordinates.setText(currentLoc.getLatitude() + " Lat" + '\n'
                + currentLoc.getLongitude() + " Lon" + '\n' + '\n'
                + latSs[0] + "° " + latSs[1] + "' " + latSs[2] + "'' " + latS + '\n'
                + lonSs[0] + "° " + lonSs[1] + "' " + lonSs[2] + "'' " + lonS);

        // Each call starts a fresh task, with the location as its only parameter; Elevation reads
        // it as objects[0].
        new Elevation().execute(currentLoc);

    }

    /**
     * Starts location updates, delivered to this activity.
     */
    protected void startLocationUpdates() {

        LocationRequest mLocationRequest = new LocationRequest();
        // The interval is 1000 ms with a fastest rate of 500 ms. Because onLocationChanged removes
        // the updates after the first fix, this acts as a single high-accuracy request.
        mLocationRequest.setInterval(1000).setFastestInterval(500).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // This is checked again because requestLocationUpdates throws SecurityException when no
        // location permission is granted.
        if (checkPermissions(10)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

        }

    }

    @Override
    public void onLocationChanged(Location location) {
        currentLoc = location;
        updateData();
        // Updates are removed after the first fix, so the display and the elevation lookup happen
        // once per connection, not every second.
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
    }


    /**
     * Both views get the same tap behaviour. They stay clickable until updateData or onPreExecute
     * turns clicks off.
     */
    private void configureTxt() {

        coordinates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing denied lets checkPermissions show the dialog again. While permission is
                // still missing, a tap only asks; once it is granted, a tap opens location
                // settings with request code 666.
                denied = false;
                if (checkPermissions(10)) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 666);
                }
            }
        });

        elevation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                denied = false;
                if (checkPermissions(10)) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 666);
                }
            }
        });
    }

    public boolean isProviderEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Network-only location mode counts as disabled, because only the GPS provider is tested.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnecting leads back to onConnected, which fetches the location again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }



    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the first result is read, and it is the coarse permission; an empty array, from
            // a cancelled dialog, counts as refused.
            case 10: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Nothing to do once granted.
                } else {
                    // Setting denied stops checkPermissions from asking again on each reconnect.
                    // configureTxt then lets a tap clear the flag and ask once more.
                    denied = true;
                    configureTxt();
                }
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 666:
                // This runs before onResume, which reconnects and leads to onConnected. If GPS is
                // still off, the coordinates view stays visible as a tap target. Otherwise
                // spinners are shown until updateData and the elevation task replace them.
                if (!isProviderEnabled()) {
                    coordinates.setVisibility(View.VISIBLE);
                    pBarCor.setVisibility(View.GONE);
                } else {
                    pBarCor.setVisibility(View.VISIBLE);
                    coordinates.setVisibility(View.INVISIBLE);
                    pBarEl.setVisibility(View.VISIBLE);
                    elevation.setVisibility(View.INVISIBLE);
                }
                break;

        }
    }


    @Override
    protected void onStart() {
        // Connecting here and again in onResume triggers onConnected; with the disconnect in
        // onPause, each return to the foreground fetches the location anew.
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGoogleApiClient.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGoogleApiClient.connect();
    }

    /**
     * A raw AsyncTask: onPreExecute and onPostExecute run on the UI thread around doInBackground,
     * which does the blocking HTTP call.
     */
    public class Elevation extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The view is hidden and made unclickable while the spinner shows, so a tap cannot
            // open settings during the lookup.
            elevation.setClickable(false);
            elevation.setBackgroundColor(0x0000FF00);
            elevation.setTextSize(25);
            elevation.setVisibility(View.GONE);
            pBarEl.setVisibility(View.VISIBLE);

        }

        /**
         * Builds the query from the location, with the base URL taken from the elevation.url
         * system property or the default. For example, latitude -33.5 and longitude 151.2 give
         * "?locations=-33.5,151.2" plus the key parameter. It returns whole metres as text, or
         * "false" on any handled failure.
         */
        public String elevation(Location loc) {
            String elevation;
            String url = System.getProperty("elevation.url", "https://maps.googleapis.com/maps/api/elevation/json") + "?locations=" + loc.getLatitude() +
                    "," + loc.getLongitude() + "&key=YOUR_API_KEY";
            StringBuffer response = new StringBuffer();
            // Any non-zero code from GetHttp means no usable body, so the result is "false".
            int ret = GetHttp.GetHttpToServer(url, response);
            if (ret == 0) {
                JSONObject jsonResponse;
                try {
                    jsonResponse = new JSONObject(response.toString());
                    // Only the first result is used; an empty or missing "results" array throws
                    // JSONException and yields "false".
                    JSONObject jsonResult = jsonResponse.getJSONArray("results").getJSONObject(0);
                    double metres = Double.parseDouble(jsonResult.getString("elevation"));
                    // The cast truncates toward zero: 12.9 becomes "12" and -3.7 becomes "-3".
                    elevation = "" + (int) metres;
                } catch (JSONException e) {
                    e.printStackTrace();
                    elevation = "false";
                }
            } else {
                elevation = "false";
            }

            return elevation;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return elevation((Location) objects[0]);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            elevation.setVisibility(View.VISIBLE);
            pBarEl.setVisibility(View.GONE);
            String ret = (String) o;
            // The "false" marker from elevation() is shown as "n.d."; any other value is metres
            // followed by the slm string resource.
            if (ret.equals("false")) {
                elevation.setText("n.d.");
            } else {
                elevation.setText(ret + " m " + getResources().getString(R.string.slm));
            }
        }

    }
}
