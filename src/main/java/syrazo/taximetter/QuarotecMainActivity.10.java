package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.NotificationManager;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import com.syrazo.trippi.quarotec.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import taxi.account.LoginTask;
import taxi.account.StatusTask;
import database.LocalDatabase;
import app.fare.FareSettings;
import app.fare.FareSettings.DistanceFeeType;
import app.fare.FareSettings.StartFeeType;
import app.fragments.AboutFragment;
import app.fragments.AddStopDescFragment;
import app.fragments.DatePickers;
import app.fragments.ExtraTaxesFragment;
import app.fragments.FuelSettingsFragment;
import app.fragments.HistoryFragment;
import app.fragments.HudFragment;
import app.fragments.LoginFragment;
import app.fragments.NavigationFragment;
import app.fragments.OdometerFragment;
import app.fragments.PointListFragment;
import app.fragments.SettingsFragment;
import app.fragments.SplitPriceDialog;
import app.fragments.TariffSheetFragment;
import app.fragments.TrafficQueryFragment;
import syrazo.taximetter.services.TrackerService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.osmdroid.events.MapListener;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import app.prefs.KmlLoadedListener;
import app.prefs.KmlReadyListener;
import app.prefs.Settings2;
import app.export.FirebaseDriverStore;
import app.quarotec.sync.RestPostTask;
import quanetro.tariff.TariffDisplay;
import app.taxi.EarningsFetchTask;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.NotificationHelper;
import app.util.StringPairHelper;
import app.worktime.WorkTimeDialogs;

public class QuarotecMainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, DatePickers.DriveEventListener,
		MapListener,SettingsFragment.SettingsListener, AboutFragment.CloseListener, TrafficQueryFragment.TrafficQueryListener, AddStopDescFragment.StopListener,
		FuelSettingsFragment.FuelSettingsListener, HudFragment.HudListener, LoginFragment.LoginListener, NavigationFragment.NavigationListener,
		PointListFragment.PointListListener, KmlReadyListener, KmlLoadedListener, OdometerFragment.OdometerListener, RestPostTask.PostListener,
		AccountManagerCallback<Bundle>, LoginTask.LoginListener, EarningsFetchTask.EarningsListener, StatusTask.StatusListener, ExtraTaxesFragment.SellFragmentListener,
		ShiftDialog.ShiftListener, WorkTimeDialogs.RefreshListener,
		SplitPriceDialog.SplitDialogListener, TrackerService.TrackerCallback {

	private boolean localmode=false;

	FloatingActionButton fab2;
	private boolean better;
	private boolean fragmentOpen, bluetoothrunning;
	/**
	 * Static, so the Bluetooth connection state and socket are shared by every instance of the
	 * activity and outlive a single one.
	 */
	private static boolean bluetoothConnected;
	private final List<Integer> accuracyList;
	private static BluetoothSocket bluetoothSocket;

	public double activeRate;

	public Boolean customFeesOnUse = false;

	public long startTime, elapsedTime;
	public Fragment settingsFragment,currentFragment2,previousFragment;
	public boolean active = false;

	/**
	 * Static, read when building the history fragment's arguments.
	 */
	public static boolean subscribed;
	public static int driveCount;
	public static TextView distanceView;
	private ArrayList<OverlayItem> overlayItems;
	private FolderOverlay folderOverlay;
	public boolean running;
	private PowerManager.WakeLock wakeLock;
	public NotificationManager notificationManager;
	public int priceMode;
	private LocalDatabase database;
	public boolean taxiMode;
	public double[] coordinates;
	String planType = "FREE";
	public String driverNote = "";
	public boolean busy;

	private FirebaseDriverStore apiClientB;

	public TariffDisplay fareCalculator2;
	public boolean isDrawn = false, isTollRoad;
	public Boolean transponderMode=false;

	/**
	 * Static and shared; most methods here read it without a null check, so it must be assigned
	 * before any layout update runs.
	 */
	public static Settings2 preferences;

	/**
	 * Switches the screen between the taxi meter controls and the private/work drive buttons
	 * according to the "taximode" pref. In taxi mode it also re-registers every button listener on
	 * each call. The static preferences must already be set, or the first pref read throws.
	 */
	private void updateTaxiLayout() {
		View privateDriveButton = findViewById(R.id.startPrivateDrive);
		View workDriveButton = findViewById(R.id.startWorkDrive);

		active = preferences.hasTrueValue("daynight");

		AppCompatButton bigstopbutton = (AppCompatButton) findViewById(R.id.bigStopButton);
		TextView tarifheader = (TextView) findViewById(R.id.tarifheadertext);
		TextView fareAtxt = (TextView) findViewById(R.id.fareBtxt);
		TextView stateText = (TextView) findViewById(R.id.taxistate);

		priceMode = preferences.getIntPref("taxipricemode");
		fareCalculator2.refreshPriceMode();

		if (preferences.hasTrueValue("taximode")) {
			fareCalculator2.setTariffText(false,0, preferences, priceMode);
			new StringBuilder().append("Night ").append(priceMode);

			double pricePerMinute = preferences.getDoublePref("taxitimeprice");
			// priceMode 20 swaps in the "taxitimepricenight" per-minute price; every other mode
			// keeps "taxitimeprice".
			if (priceMode == 20) {
				pricePerMinute = preferences.getDoublePref("taxitimepricenight");
			}

			boolean isTariff1 = preferences.hasTrueValue("timebased");

			if (isTariff1) {
				String currencySymbol = AppUtils2.currencySymbol(preferences.getStringOr("taxicurrency", "EUR"));
				if (tarifheader != null) {
					// The double is concatenated as Java prints it, so 1.0 shows as "1.0" plus the
					// symbol and "/min", not "1".
					tarifheader.setText(pricePerMinute + currencySymbol + "/min");
				}
				if (tarifheader != null) {
					tarifheader.setVisibility(View.VISIBLE);
				}
				if (taxiMode) {
					ImageView clock = (ImageView) findViewById(R.id.clock);
					if (clock != null) {
						clock.setVisibility(View.VISIBLE);
					}
				}
			}

			// For non-time-based tariffs the clock icon is hidden but the header stays visible;
			// its text is not changed on this path.
			if (!isTariff1 && taxiMode) {
				ImageView clock = (ImageView) findViewById(R.id.clock);
				if (clock != null) {
					clock.setVisibility(View.GONE);
				}
				if (tarifheader != null) {
					tarifheader.setVisibility(View.VISIBLE);
				}
			}

			if (privateDriveButton != null) {
				privateDriveButton.setVisibility(View.GONE);
			}
			if (workDriveButton != null) {
				workDriveButton.setVisibility(View.GONE);
			}
			if (fab2 != null) {
				if (taxiMode) {
					fab2.hide();
				} else {
					fab2.hide();
				}
			}
			if (stateText != null) {
				stateText.setVisibility(View.VISIBLE);

			}

			if (taxiMode) {
				// The catch below also covers layouts lacking these views. currency2 has no null
				// check, so one exception here leaves every button after it in this block without
				// a listener.
				try {

					TextView currency2 = (TextView) findViewById(R.id.currency);
					currency2.setText(preferences.getStringOr("taxicurrency", ""));
					Button btariff = (Button) findViewById(R.id.tarifbutton2);
					if (btariff != null) {
						btariff.setOnClickListener(new View.OnClickListener() {
							public void onClick(final View v) {
								new StringBuilder().append("CHANGE ACTIVE RATE =").append(activeRate);
								new StringBuilder().append("RATE9:").append(activeRate);
								showTariff();
							}
						});
					}

					Button breakbutton = (Button) findViewById(R.id.breakbutton);
					if (breakbutton != null) {
						breakbutton.setOnClickListener(new View.OnClickListener() {
							public void onClick(final View v) {
								// Breaks can only be recorded while a shift is running
								// ("shiftrun").
								if (preferences.hasTrueValue("shiftrun")) {

									Date date = new Date();

									// Both formats use the device's default locale and time zone.
									SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
									SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

									String time = timeFormat.format(date);
									String datetime = dateformat.format(date);

									// Only the first press stores a start time. A press while
									// already on break skips straight to onBreakToggled.
									if (!preferences.hasTrueValue("shiftbreak")) {
										preferences.setBooleanAsString("shiftbreak", true);
										// When earlier breaks are already stored, the entry gets a
										// ", " prefix so entries chain. Empty history gives
										// "<pause> 12:05 - "; otherwise ", <pause> 12:05 - ". The
										// trailing " - " is left open; no end time is added here.
										if (preferences.getStringOr("shift_breaks", "").length() > 1) {
											preferences.saveString("shift_break_start", ", " + getString(R.string.shiftpause) + " " + time + " - ");
											preferences.saveString("shiftbreak_startdate", datetime);
										} else {
											preferences.saveString("shift_break_start", getString(R.string.shiftpause) + " " + time + " - ");
											preferences.saveString("shiftbreak_startdate",datetime);
										}
									}

									onBreakToggled();
								} else {
									AppUtils.showToast(getString(R.string.noshift), getApplicationContext());
								}
							}
						});
					}

					Button tranbutton = (Button) findViewById(R.id.tranbutton);
					if (tranbutton != null) {
						tranbutton.setOnClickListener(new View.OnClickListener() {
							public void onClick(final View v) {

								// With no running shift the button starts one. With a shift
								// running it toggles taxidstate, but only when "onlinestate" is
								// not "0" (the default).
								if (!preferences.hasTrueValue("shiftrun")) {
									tranbutton.setBackgroundResource(R.drawable.shiftbuttonstart);
									tranbutton.setText(R.string.startshift);
									startShift();

								} else {
									if (preferences.getStringOr("onlinestate", "0").equals("0")) {
										showInfoDialog(getString(R.string.goenable), getString(R.string.warning));
									} else {
										// The checks use contains, so any stored value containing
										// "RESERVED" counts as reserved; that check runs first. A
										// value containing neither word changes nothing.
										planType = preferences.getStringOr("taxidstate", "FREE");
										new StringBuilder().append("BUTTON:").append(planType);

										// planType and the stored "taxidstate" are updated
										// together and kept equal before the button, location post
										// and ride change run.
										if (planType.contains("RESERVED")) {
											planType = "FREE";
											preferences.saveString("taxidstate", "FREE");
											updateShiftButton();
											sendLocationPost();
											stopRide(false);

										} else if (planType.contains("FREE")) {
											planType = "RESERVED";
											preferences.saveString("taxidstate", "RESERVED");
											updateShiftButton();
											sendLocationPost();
											startReservedMode();

										}
									}
								}
							}
						});
					}

					Button btzero = (Button) findViewById(R.id.btzerometter);
					if (btzero != null) {
						btzero.setOnClickListener(new View.OnClickListener() {
							public void onClick(final View v) {
								// Zeroing the meter is refused while a drive is running.
								if (!running) {
									setZeroMeter(Boolean.FALSE);
								} else {
									Log.e("cannotdo", "cannotdo 9");
									AppUtils.showToast(getString(R.string.cannotdo), getApplicationContext());
								}
							}
						});
					}

					Button btday = (Button) findViewById(R.id.btday);
					Log.e("TAXI", "day loalod");
					if (btday != null) {
						btday.setOnClickListener(new View.OnClickListener() {
							public void onClick(final View v) {
								startDay();
							}
						});
					}

					Button btnight = (Button) findViewById(R.id.bigwait);
					Log.e("TAXI", "big wait loaded");
					if (btnight != null) {
						btnight.setOnClickListener(new View.OnClickListener() {
							public void onClick(final View v) {
								startWait();
							}
						});
					}

					Button btpause = (Button) findViewById(R.id.bigpause);
					Log.e("TAXI", "NB loaded");
					if (btpause != null) {
						btpause.setOnClickListener(new View.OnClickListener() {
							public void onClick(final View v) {
								startPause();
							}
						});
					}


				} catch (Exception e) {

					Log.e("TAXI", e.toString());

					Log.e("TAXI", "NOT IN LANDSCAPE MODE YET!");
				}
			}

		} else {
			if (privateDriveButton != null) {
				privateDriveButton.setVisibility(View.VISIBLE);
			}
			if (workDriveButton != null) {
				workDriveButton.setVisibility(View.VISIBLE);
			}

			// Net effect: the drive buttons are visible only while no drive is running.
			if (running) {
				if (privateDriveButton != null) {
					privateDriveButton.setVisibility(View.GONE);
				}
				if (workDriveButton != null) {
					workDriveButton.setVisibility(View.GONE);
				}
			}

			if (fab2 != null) {
				fab2.hide();
			}

			if (stateText != null) {
				stateText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the history fragment's arguments. "litemode" is set outside the try so it is always
	 * present. If a later pref read throws, the keys after it are simply absent.
	 */
	private Fragment createOptionsFragment() {

		Bundle args = new Bundle();
		args.putBoolean("litemode", false);

		try {
			args.putBoolean("issubs", subscribed);
			args.putInt("driveCount", driveCount);
			args.putBoolean("unlimit", preferences.getBooleanFromStore("unlimit"));
			args.putBoolean("taximode", taxiMode);
		} catch (Exception e) {

		}

		Fragment frag = new HistoryFragment();
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Maps the fare combination to pref flags for tariffs without a start fee. customstartfee is
	 * zeroed first, so even a combination matching no branch (e.g. onlyStartFee true) ends with a
	 * zero start fee. customFeesOnUse is never reset here, so branches that don't set it keep its
	 * previous value.
	 */
	private void applyStartFeeSettings(FareSettings customFareSettings) {
		Log.e("EXRAS", "Start FEE OFF");
		preferences.setDoublePref("customstartfee", 0);
		// start fee off, distance fee normal
		if (customFareSettings.distanceFeeType == DistanceFeeType.NORMAL
				&& customFareSettings.byTime == false
				&& customFareSettings.onlyStartFee == false) {
			Log.e("EXTRAS", "Start fee OFF, distance normal");
			preferences.setBooleanAsString("timebased", false);
			preferences.setBooleanAsString("timeanddistance", false);
			preferences.setBooleanAsString("nostartfee", true);
			preferences.setDoublePref("customstartfee", 0.00);
			preferences.setBooleanAsString("distancefeeenabled", true);
		}
		// start fee OFF, distance fee OFF but time is ON
		else if (customFareSettings.distanceFeeType == DistanceFeeType.OFF
				&& customFareSettings.byTime == true
				&& customFareSettings.onlyStartFee == false) {
			Log.e("EXTRAS", "OFF distance OFF but time");
			customFeesOnUse = true;
			preferences.setBooleanAsString("customfeesonuse", true);
			new StringBuilder().append("18:").append(customFeesOnUse);
			preferences.setBooleanAsString("timebased", true);
			preferences.setBooleanAsString("timeanddistance", false);
			preferences.setBooleanAsString("nostartfee", true);
			preferences.setDoublePref("customstartfee", 0.00);
			preferences.setDoublePref("customfistancefee", 0.00);
			preferences.setBooleanAsString("customdfeeenabed", true);
			preferences.setBooleanAsString("distancefeeenabled", false);
		}
		// start fee OFF, distance fee NORMAL but time is ON
		else if (customFareSettings.distanceFeeType == DistanceFeeType.NORMAL
				&& customFareSettings.byTime == true
				&& customFareSettings.onlyStartFee == false) {
			Log.e("EXTRAS", "OFF distance NORMALL but time");
			preferences.setBooleanAsString("timebased", false);
			preferences.setBooleanAsString("timeanddistance", true);
			preferences.setBooleanAsString("nostartfee", true);
			preferences.setDoublePref("customstartfee", 0.00);
			preferences.setBooleanAsString("distancefeeenabled", true);
		}
		// Disable start fee, custom distance
		else if (customFareSettings.distanceFeeType == DistanceFeeType.CUSTOM
				&& customFareSettings.byTime == false
				&& customFareSettings.onlyStartFee == false) {
			Log.e("EXTRAS", "DISABLE START FEE, CUSTOM DISTANCE");
			customFeesOnUse = true;
			preferences.setBooleanAsString("customfeesonuse", true);
			new StringBuilder().append("19:").append(customFeesOnUse);
			preferences.setBooleanAsString("timebased", false);
			preferences.setBooleanAsString("timeanddistance", false);
			preferences.setBooleanAsString("nostartfee", true);
			preferences.setDoublePref("customstartfee", 0.00);
			preferences.setBooleanAsString("distancefeeenabled", true);
			// byDistanceCustom must be non-null for a CUSTOM distance type; unboxing a null
			// throws.
			preferences.setDoublePref("customfistancefee", customFareSettings.byDistanceCustom.doubleValue());
			preferences.setBooleanAsString("customdfeeenabed", true);
		}
		// Disable all, except waiting time
		else if (customFareSettings.distanceFeeType == DistanceFeeType.OFF
				&& customFareSettings.byTime == false
				&& customFareSettings.onlyStartFee == false) {
			Log.e("EXTRAS", "DISABLE ALL except waiting");
			customFeesOnUse = true;
			preferences.setBooleanAsString("customfeesonuse", true);
			new StringBuilder().append("20:").append(customFeesOnUse);
			preferences.setBooleanAsString("timebased", false);
			preferences.setBooleanAsString("timeanddistance", false);
			preferences.setBooleanAsString("nostartfee", true);
			preferences.setDoublePref("customstartfee", 0.00);
			preferences.setBooleanAsString("distancefeeenabled", false);
			preferences.setDoublePref("customfistancefee", 0.00);
			preferences.setBooleanAsString("customdfeeenabed", true);

		}
	}

	// The transaction only gets its animations set; it is not committed here
	private Fragment createHomeFragment() {
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_from_left, R.anim.pop_enter, R.anim.pop_exit);
		return new TrafficQueryFragment();
	}

	/**
	 * The arguments are a snapshot; a later change to running does not reach the created fragment.
	 */
	private Fragment createMapFragment() {
		Fragment frag=null;
		frag=new ExtraTaxesFragment();
		Bundle args = new Bundle();
		args.putBoolean("btheme", false);
		args.putString("ctheme", "MAP");
		args.putBoolean("running", running);
		args.putBoolean("litemode", false);

		frag.setArguments(args);
		return frag;

	}

	private Fragment createTrackFragment() {
		Fragment frag=null;
		frag=new FuelSettingsFragment();
		Bundle args = new Bundle();
		args.putBoolean("btheme", false);
		args.putString("ctheme", "MAP");
		args.putBoolean("running", running);
		args.putBoolean("litemode", false);

		frag.setArguments(args);
		return frag;

	}

	private void showSlowDeviceWarning () {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.warning))
				.setMessage(getString(R.string.slowdevice))
				.setNegativeButton("OK",new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog, int which) { }
				})
				.show();
	}

	/**
	 * Runs only in taxi mode. None of the looked-up views is null-checked, and the empty catch
	 * swallows the first failure, leaving the visibility changes before it applied and those after
	 * it not.
	 */
	private void updateLayoutVisibility() {
		// Show or hide the meter rows according to transponder mode and the display preferences
		try {
			if (taxiMode) {
				LinearLayout distanceLine = (LinearLayout) findViewById(R.id.distanceline);
				LinearLayout timeLine = (LinearLayout) findViewById(R.id.timline);
				LinearLayout slowLine = (LinearLayout) findViewById(R.id.slowline);
				LinearLayout actionLine = (LinearLayout) findViewById(R.id.actionline);
				BottomNavigationView navView = (BottomNavigationView) findViewById(R.id.BottomnavigationView);
				LinearLayout transpcon = (LinearLayout) findViewById(R.id.tranpondercontrols);
				LinearLayout taxi_main_ll = (LinearLayout) findViewById(R.id.taxi_main);

				// Cached in the field so other code can read transponder mode without a pref
				// lookup.
				transponderMode = preferences.hasTrueValue("transpondermode");
				if (preferences.hasTrueValue("transpondermode")) {
					distanceLine.setVisibility(View.GONE);
					timeLine.setVisibility(View.GONE);
					slowLine.setVisibility(View.GONE);
					slowLine.setVisibility(View.GONE);
					navView.setVisibility(View.GONE);
					transpcon.setVisibility(View.VISIBLE);
					taxi_main_ll.setVisibility(View.GONE);
					updateShiftButton();
				} else {
					taxi_main_ll.setVisibility(View.VISIBLE);
					navView.setVisibility(View.VISIBLE);
					transpcon.setVisibility(View.GONE);

					if (preferences.isTrueDefault("showdistance")) {
						distanceLine.setVisibility(View.VISIBLE);
					} else {
						distanceLine.setVisibility(View.GONE);
					}

					if (preferences.isTrueDefault("showtime")) {
						timeLine.setVisibility(View.VISIBLE);
					} else {
						timeLine.setVisibility(View.GONE);
					}

					if (preferences.isTrueDefault("showslow")) {
						slowLine.setVisibility(View.VISIBLE);
					} else {
						slowLine.setVisibility(View.GONE);
					}

					if (preferences.isTrueDefault("showactions")) {
						actionLine.setVisibility(View.VISIBLE);
					} else {
						actionLine.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Releasing a wake lock that is not held throws, hence the isHeld check. A null or already
	 * released lock only clears the keep-screen-on flag.
	 */
	private void setNormalPowerMode () {
		StringPairHelper.handleFirst("TaxiMetter", "NORMAL POWER MODE");
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void showStopReason () {
		StringPairHelper.handleFirst("TaxiMetter", "SHOW STOP REASON");
		try {
			StringPairHelper.handleFirst("TaxiMetter", "SHOW STOP REASON 2");
			settingsFragment=new AddStopDescFragment();
			pushFragment(settingsFragment, true, "STOPREASON");
			// fragmentOpen is set only after pushFragment returns without throwing.
			fragmentOpen = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies a fare with a normal start fee and a custom distance fee. The flag starts false and
	 * is written back at the end, so any other combination leaves "customfeesonuse" false. In the
	 * matching branches customStartFee and byDistanceCustom must be non-null.
	 */
	private void applyCustomFees(FareSettings customFareSettings) {
		customFeesOnUse = false;
		preferences.setBooleanAsString("distancefeeenabled", true);
		// custom start fee, custom distance fee
		if (customFareSettings.startFeeType == StartFeeType.NORMAL
				&& customFareSettings.distanceFeeType == DistanceFeeType.CUSTOM
				&& customFareSettings.byTime == false
				&& customFareSettings.onlyStartFee == false) {
			new StringBuilder().append("CUSTOM START FEE, CUSTOM DISTANCE ").append(customFareSettings.byDistanceCustom);
			customFeesOnUse = true;
			preferences.setBooleanAsString("customfeesonuse", true);
			new StringBuilder().append("15:").append(customFeesOnUse);
			preferences.setBooleanAsString("timebased", false);
			preferences.setBooleanAsString("timeanddistance", false);
			preferences.setBooleanAsString("nostartfee", false);
			preferences.setDoublePref("customstartfee", customFareSettings.customStartFee.doubleValue());
			preferences.setDoublePref("customfistancefee", customFareSettings.byDistanceCustom.doubleValue());
			preferences.setBooleanAsString("customdfeeenabed", true);
			AppUtils.showToast(customFareSettings.name, this);
			customFeesOnUse=true;
			// Normal start fee, custom distance fee, but time is on
		} else if (customFareSettings.startFeeType == StartFeeType.NORMAL
				&& customFareSettings.distanceFeeType == DistanceFeeType.CUSTOM
				&& customFareSettings.byTime == true
				&& customFareSettings.onlyStartFee == false) {
			new StringBuilder().append("NORMAL START FEE 2, CUSTOM DISTANCE ").append(customFareSettings.byDistanceCustom);
			customFeesOnUse = true;
			preferences.setBooleanAsString("customfeesonuse", true);
			new StringBuilder().append("16:").append(customFeesOnUse);
			preferences.setBooleanAsString("timebased", false);
			preferences.setBooleanAsString("timeanddistance", true);
			preferences.setBooleanAsString("nostartfee", false);
			preferences.setDoublePref("customstartfee", customFareSettings.customStartFee.doubleValue());
			preferences.setDoublePref("customfistancefee", customFareSettings.byDistanceCustom.doubleValue());
			preferences.setBooleanAsString("customdfeeenabed", true);
			AppUtils.showToast(customFareSettings.name, this);
			customFeesOnUse=true;

		}

		// Written unconditionally so the stored flag always matches the field after this call.
		preferences.setBooleanAsString("customfeesonuse", customFeesOnUse);
		new StringBuilder().append("17:").append(customFeesOnUse);
	}

	private void showTariff () {
		// The new sheet is kept in previousFragment, replacing whatever that field held.
		previousFragment=new TariffSheetFragment();
		replaceFragmentAnimated(previousFragment, true, "TARIF");
		fragmentOpen = true;
	}

	private void runStartup() {


		NotificationHelper appNotification = new NotificationHelper(this);
		// The notification channel is created at startup, ahead of any notification this activity
		// posts.
		appNotification.createChannel();
	}
}
