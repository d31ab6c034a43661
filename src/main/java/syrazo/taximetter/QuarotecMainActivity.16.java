package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.syrazo.trippi.quarotec.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import taxi.account.LoginTask;
import taxi.account.StatusTask;
import debug.DebugPrefs;
import app.export.FirebaseDriverStore;
import export.GpsLocationListener;
import app.fare.TaxiReceipt;
import app.fragments.AboutFragment;
import app.fragments.AddStopDescFragment;
import app.fragments.DatePickers;
import app.fragments.ExtraTaxesFragment;
import app.fragments.FuelSettingsFragment;
import app.fragments.HudFragment;
import app.fragments.LoginFragment;
import app.fragments.NavigationFragment;
import app.fragments.OdometerFragment;
import app.fragments.PointListFragment;
import app.fragments.SettingsFragment;
import app.fragments.SplitPriceDialog;
import app.fragments.TrafficQueryFragment;
import syrazo.taximetter.odb.ObdClient;
import syrazo.taximetter.services.TrackerService;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import local.LocalDatabase;
import org.osmdroid.events.MapListener;
import org.osmdroid.views.overlay.FolderOverlay;
import app.prefs.EventType;
import app.prefs.KmlLoadedListener;
import app.prefs.KmlReadyListener;
import app.prefs.Settings2;
import app.prefs.TripDatabase;
import app.quarotec.sync.RestPostTask;
import tariff.TariffDialogs;
import quanetro.tariff.TariffDisplay;
import tariff.TariffStates;
import app.taxi.EarningsFetchTask;
import app.util.AppUtils;
import app.util.PermissionHelper;
import app.util.StringPairHelper;
import app.worktime.WorkTimeDialogs;

public class QuarotecMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        DatePickers.DriveEventListener,
        MapListener,
        SettingsFragment.SettingsListener,
        AboutFragment.CloseListener,
        TrafficQueryFragment.TrafficQueryListener,
        AddStopDescFragment.StopListener,
        FuelSettingsFragment.FuelSettingsListener,
        HudFragment.HudListener,
        LoginFragment.LoginListener,
        NavigationFragment.NavigationListener,
        PointListFragment.PointListListener,
        KmlReadyListener,
        KmlLoadedListener,
        OdometerFragment.OdometerListener,
        RestPostTask.PostListener,
        AccountManagerCallback<Bundle>,
        LoginTask.LoginListener,
        EarningsFetchTask.EarningsListener,
        StatusTask.StatusListener,
        ExtraTaxesFragment.SellFragmentListener,
        ShiftDialog.ShiftListener,
        WorkTimeDialogs.RefreshListener,
        SplitPriceDialog.SplitDialogListener,
        TrackerService.TrackerCallback {

	public static Settings2 settings;
	private static boolean bluetoothConnected;
	private boolean detailViewOpen;
	private FolderOverlay overlayItems;
	private LocationManager locationManager;
    public TaxiReceipt currentTrip;
	private GpsLocationListener gpsListener;
	private LocalDatabase database;
	private ObdClient obdClient;
	public View mapRootView;
	private FirebaseDriverStore apiClientA;
	public long threadLoops;
	private FirebaseDriverStore apiClientB;
	private BluetoothHeadsetCallback callback;
	private Menu optionsMenu;
	public TariffDisplay fareCalculator2;
	private boolean hideSplash = false;
	int zoomLevel = 15;
    String planType = "FREE";
	public String driverNote = "";
	public Boolean customFeesOnUse;
	public boolean fixedPrice = false;
	private final Thread workerThread;
	public long elapsedTime;
	public boolean isDrawn;
	private final double homeLongitude;
    public boolean isTollRoad;
	public boolean running;
	private boolean obdConnecting;
	public boolean dialogShown;
	public boolean e1Enabled,e2Enabled,e3Enabled,e4Enabled,airportMode,taxiMode;
    /**
     * Price mode is 10 or 20 once toggleNbMode has run, and 20 selects the alternate rate table.
     */
    public int priceMode;
	public ArrayList<String> extraFeeList;
	public double[] coordinates;
	public double[] coordinates2;
	public  double activeRate;
	private int tariffIndex;
	public boolean isSoundOn;
	public boolean isBackgroundOk;

	public void persistReceipt(long tripId) {

		try {
			Gson gson = new Gson();
			String jsonString = gson.toJson(currentTrip);
			// The trip is serialized, read back and serialized again, so the stored JSON holds
			// only what Gson can rebuild as a TaxiReceipt.
			TaxiReceipt rec  =  gson.fromJson(jsonString, TaxiReceipt.class);
			String jsonstring2 = gson.toJson(rec);
			TripDatabase database2 = TripDatabase.getInstance(this);
			database2.updateReceipt(tripId, jsonstring2, String.valueOf(currentTrip.totalPriceIncludeAll));
			DebugPrefs myl = new DebugPrefs(this.getApplicationContext());
			myl.save(currentTrip);
		} catch (Exception e) {
			Log.e("RECEIPE",e.toString());
		}


	}

    public void refreshExtraFees() {
		double minPrice = 0.0;
		try {
			minPrice = settings.getDouble("minfare",0.00);
			// In airport mode the airport minimum replaces the normal minimum fare. If reading
			// fails, minPrice keeps whatever was read before the failure, starting at 0.0.
			if (airportMode) {
				minPrice = settings.getDouble("airportmin",0.00);
			}
		}catch (Exception e) {}

		settings.getDouble("soldidiscount",0.00);
		// The four extra-fee slots are refreshed in order 1 to 4, each with its enabled flag
		// passed negated.
		fareCalculator2.updateExtraFeeInfo(loadEntryText(1), !this.e1Enabled, this.extraFeeList, settings, minPrice);
		fareCalculator2.updateExtraFeeInfo(loadEntryText(2), !this.e2Enabled, this.extraFeeList, settings, minPrice);
		fareCalculator2.updateExtraFeeInfo(loadEntryText(3), !this.e3Enabled, this.extraFeeList, settings, minPrice);
		fareCalculator2.updateExtraFeeInfo(loadEntryText(4), !this.e4Enabled, this.extraFeeList, settings, minPrice);

    }

	public void showTariffDialog() {
        TariffDialogs.show(settings, this);
    }

	@Override
	public void updateGpsTracking() {
		try {
			// Location updates run only with GPS on and OBD off. Otherwise any registered listener
			// is removed.
			if (settings.isGpsEnabled() && !settings.isObdEnabled()) {
				locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
				gpsListener = new GpsLocationListener();
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				String bestProvider = locationManager.getBestProvider(criteria, false);
				// Either fine or coarse permission is enough to continue. With neither, nothing is
				// registered and the request is made only if it hasn't been asked before.
				if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
					// Ask for location permission only once
					if (!settings.isPermissionAsked()) {
						PermissionHelper.requestLocationPermission(false, this);
					}
					return;
				}
				locationManager.getLastKnownLocation(bestProvider);
				// Updates arrive at most every 5000 ms and only after 5.5 m of movement, always
				// from the GPS provider whatever the best provider is.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 5.5F, gpsListener);
			} else {
				GpsLocationListener listener = gpsListener;
				if (listener != null) {
					LocationManager manager = locationManager;
					if (manager != null) {
						manager.removeUpdates(listener);
					}
				}
				locationManager = null;
			}
		} catch (Exception e) {
			Log.e("TaxiMetter", "ActiveGPS error " + e.toString());
		}
	}

	public void togglePause() {
		// Pause and resume do nothing unless a ride is running. isTollRoad is the paused flag
		// here.
		if (!running) {
			return;
		}
		Button pauseButton = (Button) findViewById(R.id.bigpause);
		if (!isTollRoad) {
			isTollRoad = true;
			TextView taxiState = (TextView) findViewById(R.id.taxistate);
			if (settings.getBoolean("taximode")) {
				taxiState.setText(R.string.taxi_on_hold);
			}
			updateBottomNav(TariffStates.FareMode.WAITING);
			pauseTimers();
			Intent pause = new Intent();
			// The broadcast goes to the OBD or GPS service, matching whichever source the ride
			// uses. The "state" extra carries the command.
			if (settings.isObdEnabled()) pause.setAction("com.syrazo.taximetter.obdservice.quarotec");
			else
			pause.setAction("com.syrazo.taximetter.gpsservice.quarotec");
			pause.putExtra("state", "pause");
			LocalBroadcastManager.getInstance(this).sendBroadcast(pause);
		} else {
			isTollRoad = false;
			updateBottomNav(TariffStates.FareMode.RUNNING);
			TextView taxiState = (TextView) findViewById(R.id.taxistate);
			if (settings.getBoolean("taximode")) {
				taxiState.setText(R.string.taxi_on_reserver);
			}
			resumeTimers();
			Intent resume = new Intent();
			if (settings.isObdEnabled()) resume.setAction("com.syrazo.taximetter.obdservice.quarotec");
			else
			resume.setAction("com.syrazo.taximetter.gpsservice.quarotec");
			resume.putExtra("state", "resume");
			LocalBroadcastManager.getInstance(this).sendBroadcast(resume);
		}
	}

	@Override
	public void showHistory() {
		detailViewOpen = false;
		// The main view is reset before the history fragment is pushed, so it opens over a clean
		// screen.
		resetMainView();
		pushFragment(fragmentForTag("HISTORY"), true, "HISTORY");
	}

	public void sendWaiting() {
        // The waiting state is sent if either a ride is running or it is paused. It returns only
        // when both are false.
        if (!running && !isTollRoad) {
            return;
        }
		Intent visible = new Intent();
		if (settings.isObdEnabled()) visible.setAction("com.syrazo.taximetter.obdservice.quarotec");
		else
		visible.setAction("com.syrazo.taximetter.gpsservice.quarotec");
		visible.putExtra("state", "waiting");
		LocalBroadcastManager.getInstance(this).sendBroadcast(visible);
		fareCalculator2.setTaxiState(getString(R.string.taxi_on_waiting));
		// With a fixed price the tariff header is hidden while waiting.
		if (fixedPrice)	{
            findViewById(R.id.tarifheadertext).setVisibility(View.GONE);
		}
	}


	public void updateBottomNav(TariffStates.FareMode state) {
        // The bottom bar is only relabelled in taxi mode.
        if (!taxiMode) return;
		if (state == TariffStates.FareMode.NORMAL) {
            BottomNavigationView navigation = findViewById(R.id.BottomnavigationView);
            if (navigation != null) {
				final Menu menu1 = navigation.getMenu();
				menu1.findItem(R.id.navigation_start).setTitle(getString(R.string.txt_start));
				menu1.findItem(R.id.navigation_start).setIcon(getDrawable(R.drawable.ic_route_black));
				tintMenuIcon(this, menu1.findItem(R.id.navigation_start), R.color.White);
				menu1.findItem(R.id.navigation_payment).setTitle(getString(R.string.payment));
			}
		} else if (state == TariffStates.FareMode.WAITING) {
			BottomNavigationView navigation = findViewById(R.id.BottomnavigationView);
            if (navigation != null)  {
				final Menu menu2 = navigation.getMenu();
				menu2.findItem(R.id.navigation_start).setTitle(getString(R.string.cont));
				menu2.findItem(R.id.navigation_start).setIcon(getDrawable(R.drawable.ic_route_black));
				tintMenuIcon(this, menu2.findItem(R.id.navigation_start), R.color.Yellow);
			}
        // dialogShown is set on WAITING even when the navigation view is missing.
        dialogShown = true;
		} else if (state == TariffStates.FareMode.RUNNING) {
		BottomNavigationView navigation = findViewById(R.id.BottomnavigationView);
		if (navigation != null) {
			final Menu menu3 = navigation.getMenu();
			menu3.findItem(R.id.navigation_start).setTitle(getString(R.string.txt_stop));
			menu3.findItem(R.id.navigation_start).setIcon(getDrawable(R.drawable.ic_stop));
			tintMenuIcon(this, menu3.findItem(R.id.navigation_start), R.color.LRed);
		}

	}
    }

	@Override
	public void onLoggedIn() {
		new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
				.setTitle(getString(R.string.login_ok))
				.setMessage(getString(R.string.welcome))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setIcon(android.R.drawable.ic_dialog_info).show();
	}

    public void toggleNbMode() {
        String pressed = "NB PRESS:" +priceMode;
		Log.e("cannotdo", "ChangeNB" );

        // Changing price mode is refused during a ride.
        if (running) {
            AppUtils.showToast(getResources().getString(R.string.cannotdo),this);
            return;
        } else {
			resetCustomFees(false);
            // Mode 10 and 20 swap. Any other stored value becomes 10.
            if (priceMode == 10) {
                settings.putInt("taxipricemode",20);
            } else if(priceMode == 20) {
				settings.putInt("taxipricemode",10);
			} else {
				settings.putInt("taxipricemode",10);
            }
                // Mode 20 reads the alternate rate table and every other mode the normal one. The
                // first entry becomes the active rate.
                priceMode = settings.getInt("taxipricemode");
                if (priceMode == 20) {
                    coordinates = settings.getAltRates();
                    activeRate = coordinates[0];
                } else {
                    coordinates = settings.getRates();
                    activeRate = coordinates[0];
                }

                fareCalculator2.refreshPriceMode();
        }
        String rate = "ACTIVERATE " + activeRate;
	}

	/**
	 *
	 * @param type  DISTANCE, TIME, TIMEANDDISTANCE or another drive mode
	 * @param onChange
	 * @param index
	 * @param useFare
	 * @param enable
	 */

	public void changeTaxiDriveMode(EventType type,boolean onChange,int index,boolean useFare, boolean enable) {
        String called = "ChangeTaxiDriveMode called" + type + "ActiveRate:"+activeRate;
        // Custom fees are cleared and persisted as off on every call, including while a ride is
        // running.
        Boolean off = Boolean.FALSE;
        customFeesOnUse = off;
		settings.putBoolean("customfeesonuse", off);
        String ret = "2:" +customFeesOnUse;
		 // onChange skips the rate lookup and defaults below and hands everything to
		 // applyFareSettings.
		 if (onChange) {
				 applyFareSettings(type,useFare,enable);
		} else if (!running) {
			 resetCustomFees(off);
			 Log.e("EXTARS","RESET");
			 coordinates = settings.getRates();
			 coordinates2 = settings.getAltRates();
			 int id = 0;
			 if (priceMode == 20) id = 1;
			 if (index == 0) {
				 // BASE TARIFF
				 if (id == 0) {
					 activeRate = coordinates[0];
				 } else {
					 activeRate = coordinates2[0];
				 }

			 } else {
				 // Index 0 and index 1 both select the first rate, and index n selects element
				 // n-1, so index 3 gives element 2. An index past the end of the rate array throws
				 // here.
				 int index2 = index-1;
				 if (id == 0) {
					 activeRate = coordinates[index2];
				 } else {
					 activeRate = coordinates2[index2];
				 }
			 }
			 String save = "save FARE to settings " + activeRate;
			 String set = "SET ACTIVERATE:" + activeRate;
			 // Every custom-fee key is reset to its default first, so each mode below only sets
			 // the keys it differs on. TIME leaves distancefeeenabled at the true set here.
			 settings.putDouble("activerate",activeRate);
			 settings.putBoolean("timebased",false);
			 settings.putBoolean("timeanddistance",false);
			 settings.putBoolean("nostartfee",false);
			 settings.putDouble("customstartfee",0.00);
			 settings.putDouble("customfistancefee",0.00);
			 settings.putBoolean("customdfeeenabed",false);
			 settings.putBoolean("customstarfeeenabled",false);
			 settings.putBoolean("distancefeeenabled",true);
			 settings.putBoolean("customtimefee",false);
			 settings.putDouble("customtimefeevalue",0.00);
			 if (type == EventType.DISTANCE) {
			     settings.putBoolean("timebased",false);
			     settings.putBoolean("timeanddistance",false);
			     settings.putBoolean("nostartfee",false);
			     settings.putDouble("customstartfee",0.00);
			     settings.putBoolean("distancefeeenabled",true);
			 } else if (type == EventType.TIME) {
			     settings.putBoolean("timebased",true);
			     settings.putBoolean("timeanddistance",false);
			     settings.putBoolean("nostartfee",false);
			     settings.putDouble("customstartfee",0.00);
			 } else if (type == EventType.TIMEANDDISTANCE) {
				 settings.putBoolean("timebased",false);
				 settings.putBoolean("timeanddistance",true);
				 settings.putBoolean("nostartfee",false);
				 settings.putDouble("customstartfee",0.00);
				 settings.putBoolean("distancefeeenabled",true);
			 } else {
				 // Modes other than the three above get the reset defaults first and are then
				 // adjusted by applyFareSettings.
				 applyFareSettings(type,useFare,enable);
			 }
		 }
         String test = "reload from ACTIVITY 1 " + activeRate;
        // This runs even when the ride is running and onChange is false, so the GUI is redrawn
        // with the unchanged rate. The flag passed is true only for price mode 20.
        fareCalculator2.updateGui(settings, !(priceMode != 20),activeRate);

	}

	public void startObdDrive() {
        // The start buttons are hidden before the OBD check, so they stay hidden even when OBD is
        // off.
        final AppCompatButton testButton = (AppCompatButton)findViewById(R.id.startPrivateDrive);
        final AppCompatButton startWorkButton = (AppCompatButton) findViewById(R.id.startWorkDrive);
        final AppCompatButton bigStopButton3 = (AppCompatButton)findViewById(R.id.bigStopButton);
        if (testButton != null) {
            testButton.setVisibility(View.GONE);
        }
        if (startWorkButton != null) {
            startWorkButton.setVisibility(View.GONE);
		}


		if (!settings.isObdEnabled())
			{
				Log.e("START", "NOOBD ENABLED!");
				return;
		}
		try {
                if (obdClient == null) {
                    obdClient = null;
                    obdClient = new ObdClient(QuarotecMainActivity.this);
                }
                if (obdClient.getAdapter() == null) {
                    AppUtils.showToast("Bluetooth is not available on this device", QuarotecMainActivity.this);
                    stopRide(true);
                } else if (obdClient != null) {
				// A disabled adapter only triggers the enable request (request code 3030). No ride
				// is started on this path.
				if (!obdClient.getAdapter().isEnabled()) {
					Intent enableBt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					try {
						QuarotecMainActivity.this.startActivityForResult(enableBt, 3030);
					} catch (Exception e) {
						AppUtils.showToast("Unable to open Bluetooth settings!", QuarotecMainActivity.this);
					}
				} else {
					// Auto-connect needs a saved device name that is non-empty, doesn't contain
					// the "not set" text and has no "-". Any other value falls through to the
					// chooser dialog.
					if (settings.isObdAutoConnect() && !settings.getObdDevice().isEmpty() && !settings.getObdDevice().contains(QuarotecMainActivity.this.getString(R.string.not_set))
							&& !settings.getObdDevice().contains("-")) {
						StringPairHelper.handleFirst("TaxiMetter", "we have LIFT on! device:" + settings.getObdDevice());
						QuarotecMainActivity.this.refreshStatusIcon();
						TextView pollstate = (TextView) findViewById(R.id.pollstate);
						pollstate.setVisibility(View.VISIBLE);
						pollstate.setText(QuarotecMainActivity.this.getString(R.string.waiting_obd));
						ProgressBar pbar = (ProgressBar) findViewById(R.id.progressBarWait);
						pbar.setVisibility(View.VISIBLE);
						startObdService(settings.getObdDevice());
						obdConnecting = true;
					} else {
						// We need to show choose dialog
						StringPairHelper.handleFirst("TaxiMetter", "BTH device is not saved!");
						final Dialog dialog = new Dialog(QuarotecMainActivity.this, R.style.TaxiDialog);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.pairedbthdevs);
						dialog.setCancelable(true);
						dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface arg0, int keyCode,
												 KeyEvent event) {
								// Back cancels the chooser and stops the ride rather than only
								// closing the dialog.
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									StringPairHelper.handleFirst("TaxiMetter", "Cancel bthselect");
									if (dialog.isShowing()) {
										dialog.cancel();
									}
									QuarotecMainActivity.this.stopRide(true);
									return true;
								}
								return false;
							}
						});
						final Spinner btspin = (Spinner) dialog.findViewById(R.id.btdeviceSpinner);
						List<String> bthdevs = new ArrayList<String>();
						ArrayList<BluetoothDevice> btHdevies = obdClient.getPairedDevices();
						// When the paired list is null, nothing below runs and the dialog is never
						// shown.
						if (btHdevies != null) {
							Iterator iterator = btHdevies.iterator();
							while (iterator.hasNext()) {
								BluetoothDevice value = (BluetoothDevice) iterator.next();
								StringPairHelper.handleFirst("TaxiMetter", "Loopa BTHD:" + value.getName());
								bthdevs.add(value.getName());
							}
							ArrayAdapter<String> adapter = new ArrayAdapter(QuarotecMainActivity.this, android.R.layout.simple_spinner_item, bthdevs);
							adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
							btspin.setAdapter(adapter);
							Button close = (Button) dialog.findViewById(R.id.BbthDialogClose);
							if (close != null) {
								close.setOnClickListener(new android.view.View.OnClickListener() {
									@Override
									public void onClick(android.view.View arg0) {
										QuarotecMainActivity.this.stopRide(true);
										dialog.cancel();
									}
								});
							}
							Button addNew = (Button) dialog.findViewById(R.id.BbthPairNew);
							if (addNew != null) {
								addNew.setOnClickListener(new android.view.View.OnClickListener() {
									@Override
									public void onClick(android.view.View arg0) {
										dialog.cancel();
										// Open Settings.
										QuarotecMainActivity.this.stopRide(true);
										// The ride is stopped before Bluetooth settings open with
										// request code 3032, so pairing a new device never leaves
										// a half-started ride.
										try {
											QuarotecMainActivity.this.startActivityForResult(new Intent("android.settings.BLUETOOTH_SETTINGS"),
													3032);
										} catch (Exception e) {
											AppUtils.showToast("Unable to open Bluetooth settings, try open manually", QuarotecMainActivity.this.getApplicationContext());
										}
									}
								});
							}
							Button connect = (Button) dialog.findViewById(R.id.BbthConnect);
							// With no paired devices, a placeholder entry is added and Connect is
							// disabled, so the placeholder can never be used as a device name.
							if (btHdevies.size() <= 0) {
								bthdevs.add("No device");
								if (connect != null) {
									connect.setEnabled(false);
								}
							} else if (connect != null) {
								connect.setEnabled(true);
							}
							if (connect != null) {
								connect.setOnClickListener(new android.view.View.OnClickListener() {
									@Override
									public void onClick(android.view.View v) {
										StringPairHelper.handleFirst("TaxiMetter", "Try connect BTH device:" + btspin.getSelectedItem().toString());
										dialog.cancel();
                                        testButton.setVisibility(View.GONE);
                                        startWorkButton.setVisibility(View.GONE);
                                        if (!QuarotecMainActivity.this.taxiMode) {
											bigStopButton3.setVisibility(View.VISIBLE);
                                        }
                                        android.widget.TextView pollstate = (android.widget.TextView) QuarotecMainActivity.this.findViewById(R.id.pollstate);
										pollstate.setVisibility(android.view.View.VISIBLE);
										pollstate.setText(QuarotecMainActivity.this.getString(R.string.starting));
										// The ride is marked running before the service starts, so
										// pause and waiting broadcasts are accepted while it
										// connects.
										QuarotecMainActivity.this.running = true;
										android.widget.ProgressBar pbar2 = (android.widget.ProgressBar) QuarotecMainActivity.this.findViewById(R.id.progressBarWait);
										pbar2.setVisibility(android.view.View.VISIBLE);
										// This client, built on the application context, replaces
										// the one used to list devices. The MAC is looked up from
										// the chosen name and saved with it.
										obdClient = new ObdClient(QuarotecMainActivity.this.getApplication().getApplicationContext());
										String mac = obdClient.findAddress(btspin.getSelectedItem().toString());
										QuarotecMainActivity.this.saveObdDevice(btspin.getSelectedItem().toString(), mac);
										QuarotecMainActivity.this.startObdService(btspin.getSelectedItem().toString());
										QuarotecMainActivity.this.obdConnecting = true;
									}
								});
							}
							dialog.show();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception in this setup turns OBD off in the saved settings, so later starts
			// return early until it is enabled again.
			AppUtils.showToast("Sorry you device seems not support Bluetooth!", QuarotecMainActivity.this);
			stopRide(true);
			refreshStatusIcon();
			settings.setObdEnabled(false);

		}
	}


	@Override
	public void openExtras() {
		// All fragments are popped first, so the extras screen always sits directly on the main
		// view.
		popAllFragments();
		pushFragment(fragmentForTag("EXTRASET"), true, "EXTRASET");
	}

}
