/*
 * Shows one taxi ride taken from the fragment arguments under "data": its addresses, customer,
 * fare and payment state as text, pickup and drop markers with a route on an osmdroid map, and
 * action buttons chosen by the ride's status. onCreateView inflates the layout; onActivityCreated
 * then installs the toolbar, calls initViews and only afterwards attaches the button listeners.
 * Accept, complete and cancel each pass through confirmAction to sendStatus, which posts the
 * status in a RegistrationTask with this fragment as callback. onResponse then adjusts the buttons
 * or shows a dialog whose OK removes the fragment.
 */
package ridedetail;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.HtmlCompat;

import com.syrazo.trippi.quarotec.R;

import app.fare.RideInfo;
import app.mapping.RoadTask;
import app.prefs.Settings2;
import app.taxi.RegistrationTask;
import app.util.DeviceInfo;
import app.util.StringPairHelper;

import syrazo.taximetter.QuarotecMainActivity;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;

/**
 * Acts as the RegistrationTask response callback, so the status requests started by sendStatus
 * report back to onResponse.
 */
public class AcceptedRideFragment extends PermissionFragment implements RegistrationTask.ResponseCallback {

    /**
     * Read from the arguments in initViews and left null when the fragment has no arguments.
     */
    RideInfo rideData;
    AppCompatButton trackButton, completeButton, cancelButton, approveButton, acceptButton, smsButton;
    private View rootView;
    TableRow mobileRow;
    /**
     * Starts empty so the ACCEPTED check at the end of initViews, which runs even without
     * arguments, compares an empty string rather than null.
     */
    String rideStatus="";
    private ImageView callImage;
    TextView titleText, driverNameText, mobileText, pickupText, dropText, fareText, paymentText, infoText;
    String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    public MapView mapView; //To show osm map
    /**
     * Created lazily by addMarker and shared by the start and end markers, so one folder holds
     * both.
     */
    private FolderOverlay pointOverlay;  // Marker overlays
    /**
     * Every text field starts as an empty string; initViews overwrites most of them from rideData,
     * and onActivityCreated fills the driver, vehicle and device ids.
     */
    private String pickupLocation="", dropLocation="", driverName="", fare="", customerPhone="", notes="", taxiDriverId="", vehicleId="", deviceId="", paymentState="", driverStatus="", messageText="", messageId="", tripId="";



    /**
     * Removes this fragment through the host activity's support fragment manager; commit schedules
     * the removal rather than running it at once.
     */
    private void closeSelf() {
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * Maps the payment status "PAID" or "UNPAID" to its localized label and returns the fallback
     * for any other value; both callers pass the raw status as the fallback.
     */
    private String paymentStatusText(String fallback) {
        if (this.rideData.getPaymentStatus().equals("PAID")) {
            return this.getString(R.string.paid);
        }
        if (this.rideData.getPaymentStatus().equals("UNPAID")) {
            return this.getString(R.string.unpaid);
        }
        return fallback;
    }

    private void setupMap() {
        this.mapView = (MapView)this.rootView.findViewById(R.id.map);
        try {
            this.mapView.setUseDataConnection(true);
            this.mapView.setDestroyMode(true);
            CopyrightOverlay copyrightOverlay = new CopyrightOverlay(this.getContext());
            this.mapView.getOverlays().add(copyrightOverlay);
        }
        catch (Exception e2) {
            Log.e("NAV", e2.toString());
        }
        try {
            this.mapView.setTileSource(TileSourceFactory.MAPNIK);
            this.mapView.setTilesScaledToDpi(true);
            this.mapView.getTileProvider().createTileCache();
            this.mapView.setLayerType(2, null);
            // osmdroid sends this string as the User-Agent header when it downloads tiles.
            Configuration.getInstance().setUserAgentValue("com.example.taxiapp");
            // The built-in zoom buttons are hidden, so zooming is by pinch through multi-touch,
            // starting from level 14.
            this.mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
            this.mapView.setMultiTouchControls(true);
            this.mapView.setClickable(true);
            this.mapView.getController().setZoom(14.0d);
        }
        catch (Exception e3) {
            Log.e("NAV", e3.toString());
        }


    }





    /**
     * Branches on type, whose values match the status names that sendStatus passes to
     * RegistrationTask; only the PAID branch reads the server JSON, and it marks the ride paid
     * only when "status" equals "success" ignoring case.
     */
    @Override
    public void onResponse(JSONObject serverResponse, String type) {
        String response = serverResponse.toString();
        // Only getString in the PAID branch can throw JSONException; the catch logs it and leaves
        // the views as they were.
        try {
            if (type.equals("PAID")) {
                if (serverResponse.has("status") && serverResponse.getString("status").equalsIgnoreCase("success")) {
                    approveButton.setVisibility(View.GONE);
                    paymentText.setText(getString(R.string.paid));
                }
            } else if (type.equals("ACCEPTED")) {
                // After acceptance only the complete and SMS buttons stay visible.
                if (approveButton != null) approveButton.setVisibility(View.GONE);
                if (cancelButton != null) cancelButton.setVisibility(View.GONE);
                acceptButton.setVisibility(View.GONE);
                trackButton.setVisibility(View.GONE);
                completeButton.setVisibility(View.VISIBLE);
                smsButton.setVisibility(View.VISIBLE);
            } else if (type.equals("CANCELLED")) {
                // Cancellation, completion, TAKEN and any unrecognized type each show a dialog
                // whose OK also closes this fragment through showInfoDialog.
                showInfoDialog(getString(R.string.ride_request_cancelled), getString(R.string.ride_cancelled));
                completeButton.setVisibility(View.GONE);
                smsButton.setVisibility(View.GONE);
            } else if (type.equals("COMPLETED")) {
                showInfoDialog(getString(R.string.ride_request_completed), "");
                acceptButton.setVisibility(View.GONE);
                trackButton.setVisibility(View.GONE);
                completeButton.setVisibility(View.GONE);
                smsButton.setVisibility(View.GONE);
            } else if (type.equals("TAKEN")) {
                showInfoDialog(getString(R.string.error), getString(R.string.ride_taken));
            } else {
                showInfoDialog(getString(R.string.ride_request_cancelled), getString(R.string.ride_cancelled_or_expired));
            }
        }
        catch (JSONException jSONException) {
            Log.e("STATE", jSONException.toString());
        }
    }

    /**
     * Asks for confirmation before a status change; the dialog cannot be dismissed by back or
     * outside taps, and Yes calls sendStatus with the stored messageId plus the given status and
     * ids.
     */
    public void confirmAction(String titel, String message, final String status, final String driverId, final String carId, final String dId) {
        Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(this.getActivity(), R.drawable.warning));
        DrawableCompat.setTint(icon, -65536);
        new AlertDialog.Builder(this.getActivity()).setIcon(icon).setTitle(HtmlCompat.fromHtml("<font color='#000000'>" + titel + "<font>", HtmlCompat.FROM_HTML_MODE_COMPACT)).setMessage(HtmlCompat.fromHtml("<font color='#000000'>" + message + "</font>", HtmlCompat.FROM_HTML_MODE_COMPACT)).setCancelable(false).setNegativeButton(this.getString(R.string.cancel), null).setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                AcceptedRideFragment.this.sendStatus(AcceptedRideFragment.this.messageId, status, driverId, carId, dId);
                dialog.cancel();
            }
        }).setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener(){

            // This listener replaces the one from the first setNegativeButton call, since the
            // builder keeps only the last negative button, so Cancel just closes the dialog.
            public void onClick(DialogInterface dlg, int arg) {
                dlg.cancel();
            }
        }).show();
    }

    /**
     * Shows a non-cancelable message whose only button closes the dialog and then removes this
     * fragment, so every caller ends the detail screen once the user taps OK.
     */
    public void showInfoDialog(String titel, String messag) {
        Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(this.getActivity(), R.drawable.warning));
        DrawableCompat.setTint(icon, -65536);
        new AlertDialog.Builder(this.getActivity()).setIcon(icon).setCancelable(false).setTitle(HtmlCompat.fromHtml("<font color='#000000'>" + titel + "</font>", HtmlCompat.FROM_HTML_MODE_COMPACT)).setMessage(HtmlCompat.fromHtml("<font color='#000000'>" + messag + "</font>", HtmlCompat.FROM_HTML_MODE_COMPACT)).setPositiveButton("OK", new DialogInterface.OnClickListener(){

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                AcceptedRideFragment.this.closeSelf();
            }
        }).show();
    }

    /**
     * Binds the views, configures the map, then fills the screen from the "data" argument and sets
     * the buttons by status; onActivityCreated calls it before attaching click listeners, which
     * need the buttons found here.
     */
    public void initViews() {
        ((AppCompatActivity)this.getActivity()).getSupportActionBar().setTitle("");
        ((AppCompatActivity)this.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)this.getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        // Needed so that onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected are
        // called for this fragment.
        this.setHasOptionsMenu(true);
        this.acceptButton = (AppCompatButton) this.rootView.findViewById(R.id.btn_accept);

        this.completeButton = (AppCompatButton) this.rootView.findViewById(R.id.btn_complete);
        this.approveButton = (AppCompatButton) this.rootView.findViewById(R.id.btn_approve);
        this.cancelButton = (AppCompatButton) this.rootView.findViewById(R.id.btn_cancel);
        this.smsButton = (AppCompatButton) this.rootView.findViewById(R.id.btn_sendsms);
        this.trackButton = (AppCompatButton) this.rootView.findViewById(R.id.btn_trackride);
        this.titleText = (TextView) this.rootView.findViewById(androidx.media.R.id.title);
        this.driverNameText = (TextView) this.rootView.findViewById(R.id.txt_drivername);
        this.mobileText = (TextView) this.rootView.findViewById(R.id.txt_mobilenumber);
        this.paymentText = (TextView) this.rootView.findViewById(R.id.txt_paymentstatus);
        this.pickupText = (TextView) this.rootView.findViewById(R.id.txt_pickuplocation);
        this.dropText = (TextView) this.rootView.findViewById(R.id.txt_droplocation);
        this.fareText = (TextView) this.rootView.findViewById(R.id.txt_basefare);
        mobileRow = (TableRow) this.rootView.findViewById(R.id.mobilenumber_row);
        this.pickupText.setSelected(true);
        this.dropText.setSelected(true);


        Bundle newBundleInstanceData = this.getArguments();
        this.callImage = (ImageView) this.rootView.findViewById(R.id.img_call);
         infoText  = (TextView) this.rootView.findViewById(androidx.mediarouter.R.id.message);
        // The map is set up before the arguments are read, because addMarker and RoadTask below
        // draw on the configured mapView.
        setupMap();
        if (newBundleInstanceData != null) {
            rideData = (RideInfo) newBundleInstanceData.getSerializable("data");
            titleText.setText(getString(R.string.taxi));
            pickupLocation = rideData.getPickupAddress();
            dropLocation = rideData.getDropAddress();
            driverName = rideData.getCustomer();
            fare = rideData.getAmount();
            notes = rideData.getRideId();
            messageId = rideData.getCmsgId();
            this.tripId = rideData.getCustomer();
            customerPhone = rideData.getCustomerPhone();
            paymentState = rideData.getPaymentStatus();
            driverStatus = rideData.getPaymentMode();
            // messageText is the base of the SMS body, e.g. "<pickup label>:A Street - <drop
            // label>:B Street"; the fare and a ride number are appended later.
            messageText = messageText +getString(R.string.pick_up_location)+":" + pickupLocation + " - "+getString(R.string.drop_up_location)+":" + dropLocation;
            // A null message throws here and the catch clears infoText; an empty message leaves
            // the text from the layout.
            try {
                if (rideData.getMessage().length()>0)
                infoText.setText(rideData.getMessage());
            }
            catch (Exception e)

            {
                infoText.setText("");
            }

            // Both locations are parsed as "latitude,longitude", e.g. "47.5,19.04" gives
            // GeoPoint(47.5, 19.04); a missing or malformed value lands in the catch, which only
            // logs, so the text fields below are still filled while the map may lack markers or
            // the route.
            try {
                rideData.getPickupLocation();
                // locations are "latitude,longitude"
                String [] pickLoc=rideData.getPickupLocation().split(",");
                GeoPoint startupPoint = new GeoPoint(Double.valueOf(pickLoc[0]), Double.valueOf(pickLoc[1]));
                StringBuilder stringBuilder = new StringBuilder();
                String string = stringBuilder.append("LAT:").append(startupPoint.getLatitude()).append(" LNG:").append(startupPoint.getLongitude()).toString();

                // The start marker is added first because addMarker clears the folder for a
                // non-end marker; the end marker then appends to it.
                addMarker(new GeoPoint(startupPoint), "Start",false);
                mapView.getController().animateTo(new GeoPoint(startupPoint));
                String [] dropLoc=rideData.getDropLocation().split(",");
                GeoPoint endPoint = new GeoPoint(Double.valueOf(dropLoc[0]), Double.valueOf(dropLoc[1]));
                addMarker(new GeoPoint(endPoint), "End",true);
                // RoadTask is given the map and copies of both points.
                RoadTask roadTask = new RoadTask(mapView,getContext(), new GeoPoint(startupPoint),  new GeoPoint(endPoint));
                roadTask.execute();

            } catch (Exception err)
            {
                Log.e("AcceptedDetails",err.toString());
            }


            if (this.pickupLocation != null) {
                this.pickupText.setText(this.pickupLocation);
            }
            if (this.dropLocation != null) {
                this.dropText.setText(this.dropLocation);
            }
            if (this.driverName != null) {
                this.driverNameText.setText(this.driverName);
            }
            // The fare text is the amount plus the currency saved under "taxicurrency", or "EUR"
            // when unset: fare "12.50" shows "12.50 EUR" and appends " SUMMA: 12.50 EUR" to
            // messageText.
            if (this.fareText != null) {
                Settings2 settings = new Settings2(this.getContext(), "SyrazoQuarotec");
                String currency = settings.getStringOr("taxicurrency", "EUR");
                this.fareText.setText(this.fare + " " + currency);
                messageText = messageText + " SUMMA: " + this.fare + " " + currency  ;
            }
            if (this.customerPhone != null) {
                this.mobileText.setText(this.customerPhone);
            }
            // Normalized to empty strings so the later equals calls on them do not meet null.
            if (this.driverStatus == null) {
                this.driverStatus = "";
            }
            if (this.notes == null) {
                this.notes = "";
            }

            // PENDING shows only accept and cancel; CANCELLED and COMPLETED hide every action
            // button and show the payment label; ACCEPTED is handled after this block.
            this.rideStatus = this.rideData.getStatus();
            if (!this.rideStatus.equals("")) {
                if (this.rideStatus.equalsIgnoreCase("PENDING")) {
                    this.cancelButton.setVisibility(View.VISIBLE);
                    this.acceptButton.setVisibility(View.VISIBLE);
                    this.completeButton.setVisibility(View.GONE);
                    this.smsButton.setVisibility(View.GONE);
                    this.trackButton.setVisibility(View.GONE);
                }

            }
            if (this.rideStatus != null && !this.rideStatus.equals("") && this.rideStatus.equalsIgnoreCase("CANCELLED")) {
                this.trackButton.setVisibility(View.GONE);
                this.cancelButton.setVisibility(View.GONE);
                this.acceptButton.setVisibility(View.GONE);
                this.approveButton.setVisibility(View.GONE);
                this.completeButton.setVisibility(View.GONE);
                this.smsButton.setVisibility(View.GONE);
                // With the raw status as fallback, a value other than PAID or UNPAID is shown
                // unchanged.
                String fallback = this.rideData.getPaymentStatus();
                this.paymentText.setText(this.paymentStatusText(fallback));
            }
            if (this.rideStatus != null && !this.rideStatus.equals("") && this.rideStatus.equalsIgnoreCase("COMPLETED")) {
                this.trackButton.setVisibility(View.GONE);
                this.cancelButton.setVisibility(View.GONE);
                this.acceptButton.setVisibility(View.GONE);
                this.approveButton.setVisibility(View.GONE);
                this.completeButton.setVisibility(View.GONE);
                this.smsButton.setVisibility(View.GONE);
                String fallback = this.rideData.getPaymentStatus();
                this.paymentText.setText(this.paymentStatusText(fallback));
            }
        }
        // Runs outside the arguments block, but without arguments rideStatus stays empty, so this
        // applies only to a ride loaded above.
        if (!this.rideStatus.equals("") && this.rideStatus.equalsIgnoreCase("ACCEPTED")) {
            this.reset();
            // driverStatus holds the ride's payment mode; when it is OFFLINE and the ride is not
            // yet PAID, approve and SMS are shown and a tap on approve only closes this fragment.
            if (this.driverStatus.equals("OFFLINE") && !this.paymentState.equals("PAID")) {
                this.paymentText.setText(R.string.coh_driver);
                this.approveButton.setVisibility(View.VISIBLE);
                this.completeButton.setVisibility(View.GONE);
                this.smsButton.setVisibility(View.VISIBLE);
                this.approveButton.setOnClickListener(v -> closeSelf());
            } else {
                this.approveButton.setVisibility(View.GONE);
                this.paymentText.setText(R.string.paid);
                this.completeButton.setVisibility(View.VISIBLE);
                this.smsButton.setVisibility(View.VISIBLE);
            }
            this.trackButton.setVisibility(View.GONE);
            // Overrides the choice above: with both payment status and mode empty the ride reads
            // unpaid, completion is hidden and cancellation is offered.
            if (this.rideData.getPaymentStatus().equals("") && this.rideData.getPaymentMode().equals("")) {
                this.paymentText.setText(R.string.unpaid);
                this.completeButton.setVisibility(View.GONE);
                this.cancelButton.setVisibility(View.VISIBLE);
            }
            // Also an override: OFFLINE and PAID replaces the "paid" label set in the else branch.
            if (this.driverStatus.equals("OFFLINE") && this.paymentState.equals("PAID")) {
                this.paymentText.setText(R.string.payment_receive_from_customer);
            }
        }
        // Tapping the phone row opens the dialer with the customer number filled in; ACTION_DIAL
        // does not place the call itself.
        this.mobileRow.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                Uri number = Uri.parse("tel:" + AcceptedRideFragment.this.customerPhone);
                Intent profileIntent = new Intent(Intent.ACTION_DIAL, number);
                AcceptedRideFragment.this.startActivity(profileIntent);
            }
        });
    }

    /**
     * Builds the JSON body with the stored messageId as cmsgid, the status, the driver id only for
     * ACCEPTED and CANCELLED, and the vehicle and device ids, then posts it to
     * "rest/rides_status_gcm" with the status as the task's last argument.
     */
    public void sendStatus(String chatId, String status, String driverId, String carId, String dId) {
        StringBuilder stringBuilder = new StringBuilder();
        String string = stringBuilder.append("SEND STATUS!:").append(status).append(" ").append(chatId).toString();
        JSONObject json = new JSONObject();
        try {
            json.put("cmsgid", this.messageId);
            json.put("status", status);
            if (status == "ACCEPTED") {
                json.put("driver", driverId);
            }
            if (status == "CANCELLED") {
                json.put("driver", driverId);
            }
            json.put("carid", carId);
            json.put("deviceid", dId);
        }
        catch (Exception e) {
        }
        new RegistrationTask(this.getContext(), (RegistrationTask.ResponseCallback)this, json, "rest/rides_status_gcm", status).execute(new String[0]);
    }

    /**
     * rootView from onCreateView must exist by now; the toolbar becomes the action bar before
     * initViews sets that action bar's title and up button.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Toolbar toolbar = (Toolbar) this.rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity)this.getActivity()).setSupportActionBar(toolbar);
        this.initViews();
        this.trackButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                // Navigation needs a non-empty pickup address and drop location; it starts through
                // the host activity, which must be a QuarotecMainActivity, with the pickup
                // address.
                if (!AcceptedRideFragment.this.rideData.getPickupAddress().equals("") && !AcceptedRideFragment.this.rideData.getDropLocation().equals("")) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data", AcceptedRideFragment.this.rideData);
                    QuarotecMainActivity mainActivity = (QuarotecMainActivity)AcceptedRideFragment.this.getActivity();
                    mainActivity.openNavigation(AcceptedRideFragment.this.rideData.getPickupAddress());
                } else {
                    Toast.makeText(AcceptedRideFragment.this.getActivity(), AcceptedRideFragment.this.getString(R.string.invalid_location), Toast.LENGTH_LONG).show();
                }
            }
        });
        // Driver and vehicle ids come from the "SyrazoQuarotec" settings and the device id from
        // DeviceInfo; each confirm handler below passes them along with its own status.
        Settings2 settings = new Settings2(this.getContext(), "SyrazoQuarotec");
        this.taxiDriverId = settings.getStringValue("taxidriver", false);
        this.vehicleId = settings.getStringValue("vechileid", false);
        DeviceInfo dInfo = new DeviceInfo(this.getContext());
        this.deviceId = DeviceInfo.getDeviceId();
        this.completeButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                AcceptedRideFragment.this.confirmAction(AcceptedRideFragment.this.getString(R.string.ride_completion), AcceptedRideFragment.this.getString(R.string.ride_completion_msg), "COMPLETED", AcceptedRideFragment.this.taxiDriverId, AcceptedRideFragment.this.vehicleId, AcceptedRideFragment.this.deviceId);
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                AcceptedRideFragment.this.confirmAction(AcceptedRideFragment.this.getString(R.string.ride_cancellation), AcceptedRideFragment.this.getString(R.string.ride_cancellation_msg), "CANCELLED", AcceptedRideFragment.this.taxiDriverId, AcceptedRideFragment.this.vehicleId, AcceptedRideFragment.this.deviceId);
            }
        });
        this.acceptButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                AcceptedRideFragment.this.confirmAction(AcceptedRideFragment.this.getString(R.string.ride_acceptance), AcceptedRideFragment.this.getString(R.string.ride_acceptance_msg), "ACCEPTED", AcceptedRideFragment.this.taxiDriverId, AcceptedRideFragment.this.vehicleId, AcceptedRideFragment.this.deviceId);
            }
        });
        this.smsButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                Random r = new Random();
                // nextInt(9000) gives 0 to 8999, so the ride number is 100 to 9099; it is appended
                // to the stored messageText, so each tap adds another number to the text.
                int number = r.nextInt(9000) + 100;
                AcceptedRideFragment.this.messageText = AcceptedRideFragment.this.messageText + " " + AcceptedRideFragment.this.getString(R.string.ridenumber) + number;
                // An "sms:" URI with an sms_body extra opens a messaging app with recipient and
                // text filled in, without sending.
                Uri number2 = Uri.parse("sms:" + AcceptedRideFragment.this.customerPhone);
                Intent profileIntent = new Intent(Intent.ACTION_VIEW, number2);
                profileIntent.putExtra("sms_body", AcceptedRideFragment.this.getString(R.string.taxiaccepted) + " " + AcceptedRideFragment.this.messageText);
                AcceptedRideFragment.this.startActivity(profileIntent);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing removes items already in the menu, so this screen shows none.
        menu.clear();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.accepted_detail_fragmnet, container, false);
        this.rootView.setLayerType(1, null);
        return this.rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        StringPairHelper.handleFirst("REQUEST", "OptionItem click" + item.getItemId());
        int itemId = item.getItemId();
        // The home id is the up arrow enabled in initViews; it closes this fragment.
        if (itemId == android.R.id.home) {
            this.closeSelf();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // findItem returns null for an id not in the menu, so these calls can throw, and the catch
        // then skips the remaining hides.
        try {
            menu.findItem(R.id.action_locateme).setVisible(false);
            menu.findItem(R.id.action_gpsobd).setVisible(false);
            menu.findItem(R.id.action_dasboard).setVisible(false);
            menu.findItem(R.id.action_2d_map).setVisible(false);
        }
        catch (Exception e) {
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * A non-end marker clears the shared folder first, so the start call resets the markers and
     * the end call appends; start then end leaves two markers.
     */
    public void addMarker(GeoPoint track, String title, boolean end) {
        Drawable newIcon;
        StringPairHelper.handleFirst("TaxiMetter", "APPEND POINT ICON");
        if (this.pointOverlay != null && !end) {
            this.pointOverlay.getItems().clear();
        }
        if (end) {
             newIcon = ContextCompat.getDrawable(this.getContext(), R.drawable.goald);
        } else {
            newIcon= ContextCompat.getDrawable(this.getContext(), R.drawable.human24);
        }

        Marker origin = new Marker(this.mapView);
        // Anchor (0.5, 1.0) places the bottom centre of the icon on the point.
        origin.setAnchor(0.5f, 1.0f);
        origin.setTitle(title);
        origin.setPosition(track);
        origin.setIcon(newIcon);

        if (this.pointOverlay == null) {
            this.pointOverlay = new FolderOverlay();
        }
        if (this.pointOverlay != null) {
            this.pointOverlay.add(origin);
        }

        if (this.pointOverlay != null && !this.mapView.getOverlays().contains(this.pointOverlay)) {
            this.mapView.getOverlays().add(1,pointOverlay);
        }

        this.mapView.invalidate();
    }

    void reset() {
    }
}
