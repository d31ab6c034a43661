/*
 * Edits eight extra fee entries. Each entry is a FareSettings with a name, a start fee, a distance
 * fee and a time fee, where a spinner picks normal, custom or off for each fee and a field holds
 * the custom amount. onCreateView inflates the layout and calls setUp, which opens a Settings2
 * store and runs loadRow1 to loadRow8. Each of those parses a JSON record stored under E1 to E8
 * into its row's widgets and attaches listeners that lock or unlock the amount fields. A checkbox
 * per row calls disableRow or enableRow to switch start-fee-only mode, and Back or the toolbar
 * home button runs saveSettings and saveAndClose to write all eight records and notify the host
 * activity.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.syrazo.trippi.quarotec.R;
import com.google.gson.Gson;

import app.fare.FareSettings;
import app.fare.FareSettings.DistanceFeeType;
import app.fare.FareSettings.StartFeeType;
import app.fare.FareSettings.TimeFeeType;
import app.prefs.Settings2;
import app.util.StringPairHelper;

import java.math.BigDecimal;

public class ExtraTaxesFragment extends Fragment  {

	/**
	 * Widgets of row 1, found by loadRow1; rows 2 to 8 below repeat the same nine fields with
	 * their own layout ids. Each settingsN holds the record parsed for that row and stays null
	 * when the store held none, until saveSettings creates a fresh one.
	 */
	TextView nameView1;
	Spinner startFeeType1;
	EditText customStartFee1;
	Spinner byDistance1;
	TextView byDistanceCustom1;
	EditText byTimeCustom1;

	CheckBox extraOnly1;
	Spinner customTimeFee1;
	/**
	 * Parsed in loadRow1 and reused by saveSettings, so any FareSettings fields that saveSettings
	 * does not assign are written back with the values the stored record had.
	 */
	FareSettings settings1;

	TextView nameView2;
	Spinner startFeeType2;
	EditText customStartFee2;
	Spinner byDistance2;
	TextView byDistanceCustom2;
	EditText byTimeCustom2;

	CheckBox extraOnly2;
	Spinner customTimeFee2;
	FareSettings settings2;

	TextView nameView3;
	Spinner startFeeType3;
	EditText customStartFee3;
	Spinner byDistance3;
	TextView byDistanceCustom3;
	EditText byTimeCustom3;

	CheckBox extraOnly3;
	Spinner customTimeFee3;
	FareSettings settings3;

	TextView nameView4;
	Spinner startFeeType4;
	EditText customStartFee4;
	Spinner byDistance4;
	TextView byDistanceCustom4;
	EditText byTimeCustom4;

	CheckBox extraOnly4;
	Spinner customTimeFee4;
	FareSettings settings4;


	TextView nameView5;
	Spinner startFeeType5;
	EditText customStartFee5;
	Spinner byDistance5;
	TextView byDistanceCustom5;
	EditText byTimeCustom5;

	CheckBox extraOnly5;
	Spinner customTimeFee5;
	FareSettings settings5;

	TextView nameView6;
	Spinner startFeeType6;
	EditText customStartFee6;
	Spinner byDistance6;
	TextView byDistanceCustom6;
	EditText byTimeCustom6;

	CheckBox extraOnly6;
	Spinner customTimeFee6;
	FareSettings settings6;

	TextView nameView7;
	Spinner startFeeType7;
	EditText customStartFee7;
	Spinner byDistance7;
	TextView byDistanceCustom7;
	EditText byTimeCustom7;

	CheckBox extraOnly7;
	Spinner customTimeFee7;
	FareSettings settings7;

	TextView nameView8;
	Spinner startFeeType8;
	EditText customStartFee8;
	Spinner byDistance8;
	TextView byDistanceCustom8;
	EditText byTimeCustom8;

	CheckBox extraOnly8;
	Spinner customTimeFee8;
	FareSettings settings8;


	// Spinner positions of the fee type choices
	public int offIndex = 2;
	/**
	 * The listeners compare positions against these fields, but toStartFeeType, toDistanceFeeType,
	 * toTimeFeeType, enableRow and disableRow use the literals 0, 1 and 2. Changing a value here
	 * would make the saved types disagree with what the listeners treat as off, normal or custom.
	 */
	public int normalIndex = 0;
	public int customIndex = 1;

	/**
	 * Host activity, cast in onAttach; saveAndClose calls it after writing, so saving through
	 * saveAndClose needs the fragment to have been attached.
	 */
	private SellFragmentListener listener;

	/**
	 * Inflated layout; setUp and every loadRow method look up widgets through it, so onCreateView
	 * must assign it before calling setUp. onDestroyView clears it.
	 */
	private View rootView;
	/**
	 * Key-value store opened in setUp; holds one JSON string per row under E1 to E8, read by the
	 * loadRow methods and written by saveSettings.
	 */
	private Settings2 storage;

	/**
	 * Binds row 2's widgets. When key E2 holds a record, it parses it into settings2, copies its
	 * name, amounts and fee types into the widgets and attaches the three spinner listeners; the
	 * checkbox click listener is attached in every case. Row 2 unlocks amount fields mostly with
	 * enableTransparentView, but uses enableView for a loaded custom start fee, a loaded
	 * start-fee-only record and a loaded custom time fee. Only this row's start fee listener
	 * catches and logs exceptions.
	 */
	private void loadRow2(){
		nameView2 = (TextView) rootView.findViewById(R.id.name_e2);
		startFeeType2 = (Spinner) rootView.findViewById(R.id.start_fee_type_e2);
		customStartFee2 = (EditText) rootView.findViewById(R.id.custom_start_fee2);
		byDistance2 = (Spinner) rootView.findViewById(R.id.bydistance_e2);
		byDistanceCustom2 = (TextView) rootView.findViewById(R.id.bydistance_custom_e2);

		extraOnly2 = (CheckBox) rootView.findViewById(R.id.extraonly_e2);
		byTimeCustom2 = (EditText) rootView.findViewById(R.id.bytime_custom_e2);
		customTimeFee2 = (Spinner) rootView.findViewById(R.id.custom_timefee2);

		// The record must be at least ten characters long. The empty default and any shorter
		// string leave settings2 null and skip all widget setup and spinner listeners, so the
		// widgets keep their layout defaults. A string that passes but is not valid JSON for
		// FareSettings makes Gson throw, and nothing here catches it.
		String quater2 = storage.getStringOr("E2", "");
		if(quater2.length() >= 10){
			Gson gson = new Gson();
			settings2 = gson.fromJson(quater2, FareSettings.class);

			nameView2.setText(settings2.name);
			// For a stored start fee type, the matching branch selects its spinner position and
			// locks the amount field for OFF and NORMAL or unlocks it for CUSTOM. A type matching
			// none of the three leaves both spinner and field as the layout set them.
			if(settings2.startFeeType == StartFeeType.OFF){
				disableView(customStartFee2);
				startFeeType2.setSelection(offIndex);
				customStartFee2.setText("0.0");
			}
			if(settings2.startFeeType == StartFeeType.NORMAL){
				startFeeType2.setSelection(normalIndex);
				disableView(customStartFee2);
				customStartFee2.setText("0.0");
			}
			if(settings2.startFeeType == StartFeeType.CUSTOM){
				startFeeType2.setSelection(customIndex);
				enableView(customStartFee2);
			}
			// For a start-fee-only record the start fee field is unlocked and filled whatever type
			// was stored, matching what disableRow does at the end of this method.
			if(settings2.onlyStartFee){
				enableView(customStartFee2);
				customStartFee2.setText(Float.valueOf(settings2.customStartFee.floatValue()).toString());
			}
			// The three stored amounts go through floatValue, so the text is Float.toString: 2.50
			// shows as 2.5, 3 as 3.0 and 1.23456789 as 1.2345679. The start fee line runs after
			// the type branches, so its value replaces the "0.0" written there for OFF and NORMAL.
			// The distance and time values are reset to "0.0" later for OFF and NORMAL, so only
			// CUSTOM shows them. All three BigDecimal fields must be non-null in the record.
			byDistanceCustom2.setText(Float.valueOf(settings2.byDistanceCustom
					.floatValue()).toString());
			String debugger = "custom_start_fee2 set value:"
					+ Float.valueOf(settings2.customStartFee.floatValue()).toString();
			customStartFee2.setText(Float.valueOf(settings2.customStartFee
					.floatValue()).toString());
			byTimeCustom2.setText(Float.valueOf(settings2.customTimeFee
					.floatValue()).toString());

			// These branches run after the distance amount was written, so for OFF and NORMAL the
			// stored distance amount is replaced by "0.0", which saveSettings then stores as 0.0
			// unless the user switches to custom.
			if(settings2.distanceFeeType == DistanceFeeType.OFF){
				byDistance2.setSelection(offIndex);
				disableView(byDistanceCustom2);
				byDistanceCustom2.setText("0.0");
			}
			if(settings2.distanceFeeType == DistanceFeeType.NORMAL){
				byDistance2.setSelection(normalIndex);
				disableView(byDistanceCustom2);
				byDistanceCustom2.setText("0.0");
			}
			if(settings2.distanceFeeType == DistanceFeeType.CUSTOM){
				byDistance2.setSelection(customIndex);
				enableTransparentView(byDistanceCustom2);
			}
			// Distance spinner listener, attached after the initial setSelection above. Normal and
			// off lock the distance amount and reset it to "0.0"; custom unlocks it without
			// touching the text, so the previous value stays there to be edited.
			byDistance2.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "onSelct:" + position;
					if (position == normalIndex) {
						disableView(byDistanceCustom2);
						byDistanceCustom2.setText("0.0");
					}
					if (position == customIndex) {
						enableTransparentView(byDistanceCustom2);
					}
					if(position == offIndex){
						disableView(byDistanceCustom2);
						byDistanceCustom2.setText("0.0");
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});


			// Off keeps the start fee field editable while the start-fee-only box is checked,
			// because disableRow forces this spinner to off in exactly that state. With the box
			// cleared, off locks the field but, unlike normal, keeps its text, so saveSettings
			// still stores that amount with type OFF. Any exception raised while updating views is
			// logged under the SPINNER tag and swallowed.
			startFeeType2.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						String debugger = "start_fee_type_e2 onSelct:" + position;
						if (position == normalIndex) {
							disableView(customStartFee2);
							customStartFee2.setText("0.0");
						}
						if (position == customIndex) {
							enableTransparentView(customStartFee2);
						}
						if(position == offIndex){
							if(extraOnly2.isChecked()){
								enableTransparentView(customStartFee2);
							}else{
								disableView(customStartFee2);
							}
						}
					}catch(Exception e){
						Log.e("SPINNER", e.toString());
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});
			
			// Time spinner listener: normal locks the time amount and resets it to "0.0", custom
			// unlocks it, and off only locks it. Off leaves the text, so saveSettings stores a
			// typed value as the custom time fee with type OFF.
			customTimeFee2.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "Timefee onSelct:" + position;
					if (position == normalIndex) {
						disableView(byTimeCustom2);
						byTimeCustom2.setText("0.0");
					}
					if (position == customIndex) {
						enableTransparentView(byTimeCustom2);
					}
					if(position == offIndex){
						disableView(byTimeCustom2);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});
			// A record with byTime set is read as a NORMAL time fee: the flag is cleared on the
			// in-memory copy and the spinner moved to normal, and the NORMAL branch below then
			// locks the field. saveSettings writes byTime false for every row, so after one save
			// the flag is gone from storage.
			if(settings2.byTime){
				settings2.byTime = false;
				customTimeFee2.setSelection(normalIndex);
				settings2.timeFeeType = TimeFeeType.NORMAL;
			}
			if(settings2.timeFeeType == TimeFeeType.OFF){
				customTimeFee2.setSelection(offIndex);
				disableView(byTimeCustom2);
				byTimeCustom2.setText("0.0");
			}
			if(settings2.timeFeeType == TimeFeeType.NORMAL){
				customTimeFee2.setSelection(normalIndex);
				disableView(byTimeCustom2);
				byTimeCustom2.setText("0.0");
			}
			if(settings2.timeFeeType == TimeFeeType.CUSTOM){
				customTimeFee2.setSelection(customIndex);
				enableView(byTimeCustom2);
			}

			// The checkbox is set before disableRow so both agree. disableRow then forces all
			// three spinners to off, locks them and the distance and time fields, and unlocks the
			// start fee field. For example, a stored record with onlyStartFee true and
			// startFeeType CUSTOM ends with the start spinner on off, and the next save stores it
			// as OFF.
			extraOnly2.setChecked(settings2.onlyStartFee);
			if(settings2.onlyStartFee){
				disableRow(2);
			}
		}
		// Attached even when no record was loaded, since disableRow and enableRow use only the
		// widgets found at the top. Checking the box locks the row through disableRow; clearing it
		// calls enableRow, which leaves all three spinners on off but selectable.
		extraOnly2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(extraOnly2.isChecked()){
					disableRow(2);
				}else{
					enableRow(2);
				}
			}
		});

	}

	/**
	 * Same flow as loadRow2 for row 3 and key E3, but every unlock in this method uses enableView,
	 * giving row 3 fields the White background. Its start fee listener has no exception handling.
	 */
	private void loadRow3(){
		nameView3 = (TextView) rootView.findViewById(R.id.name_e3);
		startFeeType3 = (Spinner) rootView.findViewById(R.id.start_fee_type_e3);
		customStartFee3 = (EditText) rootView.findViewById(R.id.custom_start_fee3);
		byDistance3 = (Spinner) rootView.findViewById(R.id.bydistance_e3);
		byDistanceCustom3 = (TextView) rootView.findViewById(R.id.bydistance_custom_e3);

		extraOnly3 = (CheckBox) rootView.findViewById(R.id.extraonly_e3);
		byTimeCustom3 = (EditText) rootView.findViewById(R.id.bytime_custom_e3);
		customTimeFee3 = (Spinner) rootView.findViewById(R.id.custom_timefee3);

		String quater2 = storage.getStringOr("E3", "");
		if(quater2.length() >= 10){
			Gson gson = new Gson();
			settings3 = gson.fromJson(quater2, FareSettings.class);

			nameView3.setText(settings3.name);
			if(settings3.startFeeType == StartFeeType.OFF){
				disableView(customStartFee3);
				startFeeType3.setSelection(offIndex);
				customStartFee3.setText("0.0");
			}
			if(settings3.startFeeType == StartFeeType.NORMAL){
				startFeeType3.setSelection(normalIndex);
				disableView(customStartFee3);
				customStartFee3.setText("0.0");
			}
			if(settings3.startFeeType == StartFeeType.CUSTOM){
				startFeeType3.setSelection(customIndex);
				enableView(customStartFee3);
			}
			// Start-fee-only unlocks the start fee field and shows its stored value; the amount
			// lines below write the same text again.
			if(settings3.onlyStartFee){
				enableView(customStartFee3);
				customStartFee3.setText(Float.valueOf(settings3.customStartFee.floatValue()).toString());
			}
			byDistanceCustom3.setText(Float.valueOf(settings3.byDistanceCustom
					.floatValue()).toString());
			customStartFee3.setText(Float.valueOf(settings3.customStartFee
					.floatValue()).toString());
			byTimeCustom3.setText(Float.valueOf(settings3.customTimeFee
					.floatValue()).toString());

			if(settings3.distanceFeeType == DistanceFeeType.OFF){
				byDistance3.setSelection(offIndex);
				disableView(byDistanceCustom3);
				byDistanceCustom3.setText("0.0");
			}
			if(settings3.distanceFeeType == DistanceFeeType.NORMAL){
				byDistance3.setSelection(normalIndex);
				disableView(byDistanceCustom3);
				byDistanceCustom3.setText("0.0");
			}
			if(settings3.distanceFeeType == DistanceFeeType.CUSTOM){
				byDistance3.setSelection(customIndex);
				enableView(byDistanceCustom3);
			}
			// Same rules as row 2: normal and off lock the distance field and reset it to "0.0",
			// and custom unlocks it, here with the White background of enableView.
			byDistance3.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "onSelct:" + position;
					if (position == normalIndex) {
						disableView(byDistanceCustom3);
						byDistanceCustom3.setText("0.0");
					}
					if (position == customIndex) {
						enableView(byDistanceCustom3);
					}
					if(position == offIndex){
						disableView(byDistanceCustom3);
						byDistanceCustom3.setText("0.0");
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});


			// Off keeps the start fee field open while the only-start-fee box is checked, matching
			// disableRow(3), which selects off and unlocks that field.
			startFeeType3.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "start_fee_type_e3 onSelct:" + position;
					if (position == normalIndex) {
						disableView(customStartFee3);
						customStartFee3.setText("0.0");
					}
					if (position == customIndex) {
						enableView(customStartFee3);
					}
					if(position == offIndex){
						if(extraOnly3.isChecked()){
							enableView(customStartFee3);
						}else{
							disableView(customStartFee3);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});
			// Off locks the time field but leaves its text, so a value typed under custom is still
			// saved; only normal resets it to "0.0".
			customTimeFee3.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "onSelct:" + position;
					if (position == normalIndex) {
						disableView(byTimeCustom3);
						byTimeCustom3.setText("0.0");
					}
					if (position == customIndex) {
						enableView(byTimeCustom3);
					}
					if(position == offIndex){
						disableView(byTimeCustom3);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});
			// As in every row, a stored byTime flag becomes a NORMAL time fee before the type
			// branches below run.
			if(settings3.byTime){
				settings3.byTime = false;
				customTimeFee3.setSelection(normalIndex);
				settings3.timeFeeType = TimeFeeType.NORMAL;
			}
			if(settings3.timeFeeType == TimeFeeType.OFF){
				customTimeFee3.setSelection(offIndex);
				disableView(byTimeCustom3);
				byTimeCustom3.setText("0.0");
			}
			if(settings3.timeFeeType == TimeFeeType.NORMAL){
				customTimeFee3.setSelection(normalIndex);
				disableView(byTimeCustom3);
				byTimeCustom3.setText("0.0");
			}
			if(settings3.timeFeeType == TimeFeeType.CUSTOM){
				customTimeFee3.setSelection(customIndex);
				enableView(byTimeCustom3);
			}
			
			// disableRow(3) runs last, so for a start-fee-only record its off selections and locks
			// override the spinner positions and field states set above.
			extraOnly3.setChecked(settings3.onlyStartFee);
			if(settings3.onlyStartFee){
				disableRow(3);
			}
		}
		extraOnly3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(extraOnly3.isChecked()){
					disableRow(3);
				}else{
					enableRow(3);
				}
			}
		});

	}

	/**
	 * Same flow as loadRow2 for row 4 and key E4, with unlocks mostly through
	 * enableTransparentView. Loading a start-fee-only record unlocks the start fee field without
	 * its own setText, since the amount lines below fill it anyway. The time spinner's off choice
	 * also unlocks the start fee field.
	 */
	private void loadRow4(){
		nameView4 = (TextView) rootView.findViewById(R.id.name_e4);
		startFeeType4 = (Spinner) rootView.findViewById(R.id.start_fee_type_e4);
		customStartFee4 = (EditText) rootView.findViewById(R.id.custom_start_fee4);
		byDistance4 = (Spinner) rootView.findViewById(R.id.bydistance_e4);
		byDistanceCustom4 = (TextView) rootView.findViewById(R.id.bydistance_custom_e4);

		extraOnly4 = (CheckBox) rootView.findViewById(R.id.extraonly_e4);
		byTimeCustom4 = (EditText) rootView.findViewById(R.id.bytime_custom_e4);
		customTimeFee4 = (Spinner) rootView.findViewById(R.id.custom_timefee4);

		String quater2 = storage.getStringOr("E4", "");
		if(quater2.length() >= 10){
			Gson gson = new Gson();
			settings4 = gson.fromJson(quater2, FareSettings.class);

			nameView4.setText(settings4.name);
			if(settings4.startFeeType == StartFeeType.OFF){
				disableView(customStartFee4);
				startFeeType4.setSelection(offIndex);
				customStartFee4.setText("0.0");
			}
			if(settings4.startFeeType == StartFeeType.NORMAL){
				startFeeType4.setSelection(normalIndex);
				disableView(customStartFee4);
				customStartFee4.setText("0.0");
			}
			if(settings4.startFeeType == StartFeeType.CUSTOM){
				startFeeType4.setSelection(customIndex);
				enableTransparentView(customStartFee4);
			}
			if(settings4.onlyStartFee){
				enableTransparentView(customStartFee4);
			}
			byDistanceCustom4.setText(Float.valueOf(settings4.byDistanceCustom
					.floatValue()).toString());
			customStartFee4.setText(Float.valueOf(settings4.customStartFee
					.floatValue()).toString());
			byTimeCustom4.setText(Float.valueOf(settings4.customTimeFee
					.floatValue()).toString());

			if(settings4.distanceFeeType == DistanceFeeType.OFF){
				byDistance4.setSelection(offIndex);
				disableView(byDistanceCustom4);
				byDistanceCustom4.setText("0.0");
			}
			if(settings4.distanceFeeType == DistanceFeeType.NORMAL){
				byDistance4.setSelection(normalIndex);
				disableView(byDistanceCustom4);
				byDistanceCustom4.setText("0.0");
			}
			if(settings4.distanceFeeType == DistanceFeeType.CUSTOM){
				byDistance4.setSelection(customIndex);
				enableTransparentView(byDistanceCustom4);
			}
			byDistance4.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "onSelct:" + position;
					if (position == normalIndex) {
						disableView(byDistanceCustom4);
						byDistanceCustom4.setText("0.0");
					}
					if (position == customIndex) {
						enableTransparentView(byDistanceCustom4);
					}
					if(position == offIndex){
						byDistanceCustom4.setText("0.0");
						disableView(byDistanceCustom4);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});


			startFeeType4.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "start_fee_type_e4 onSelct:" + position;
					if (position == normalIndex) {
						disableView(customStartFee4);
						customStartFee4.setText("0.0");
					}
					if (position == customIndex) {
						enableTransparentView(customStartFee4);
					}
					if(position == offIndex){
						if(extraOnly4.isChecked()){
							enableTransparentView(customStartFee4);
						}else{
							disableView(customStartFee4);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});
			// Besides locking the time field, off unlocks this row's start fee field with the
			// transparent background whatever the start fee spinner shows. A row with its time fee
			// off therefore has an editable start fee, even after normal had locked it, and that
			// text is saved as customStartFee.
			customTimeFee4.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "onSelct:" + position;
					if (position == normalIndex) {
						disableView(byTimeCustom4);
						byTimeCustom4.setText("0.0");
					}
					if (position == customIndex) {
						enableTransparentView(byTimeCustom4);
					}
					if(position == offIndex){
						disableView(byTimeCustom4);
						enableTransparentView(customStartFee4);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});
			if(settings4.byTime){
				settings4.byTime = false;
				customTimeFee4.setSelection(normalIndex);
				settings4.timeFeeType = TimeFeeType.NORMAL;
			}
			if(settings4.timeFeeType == TimeFeeType.OFF){
				customTimeFee4.setSelection(offIndex);
				disableView(byTimeCustom4);
				byTimeCustom4.setText("0.0");
			}
			if(settings4.timeFeeType == TimeFeeType.NORMAL){
				customTimeFee4.setSelection(normalIndex);
				disableView(byTimeCustom4);
				byTimeCustom4.setText("0.0");
			}
			if(settings4.timeFeeType == TimeFeeType.CUSTOM){
				customTimeFee4.setSelection(customIndex);
				enableView(byTimeCustom4);
			}

			extraOnly4.setChecked(settings4.onlyStartFee);
			if(settings4.onlyStartFee){
				disableRow(4);
			}
		}
		extraOnly4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(extraOnly4.isChecked()){
					disableRow(4);
				}else{
					enableRow(4);
				}
			}
		});

	}


	/**
	 * Repeats loadRow4 for row 5 and key E5: transparent unlocks, start-fee-only on load without
	 * its own setText, and a time spinner whose off choice also unlocks the start fee field.
	 * disableRow treats row 5 differently, unlocking its start fee field with enableView.
	 */
	private void loadRow5(){
		nameView5 = (TextView) rootView.findViewById(R.id.name_e5);
		startFeeType5 = (Spinner) rootView.findViewById(R.id.start_fee_type_e5);
		customStartFee5 = (EditText) rootView.findViewById(R.id.custom_start_fee5);
		byDistance5 = (Spinner) rootView.findViewById(R.id.bydistance_e5);
		byDistanceCustom5 = (TextView) rootView.findViewById(R.id.bydistance_custom_e5);

		extraOnly5 = (CheckBox) rootView.findViewById(R.id.extraonly_e5);
		byTimeCustom5 = (EditText) rootView.findViewById(R.id.bytime_custom_e5);
		customTimeFee5 = (Spinner) rootView.findViewById(R.id.custom_timefee5);

		String quater2 = storage.getStringOr("E5", "");
		if(quater2.length() >= 10){
			Gson gson = new Gson();
			settings5 = gson.fromJson(quater2, FareSettings.class);

			nameView5.setText(settings5.name);
			if(settings5.startFeeType == StartFeeType.OFF){
				disableView(customStartFee5);
				startFeeType5.setSelection(offIndex);
				customStartFee5.setText("0.0");
			}
			if(settings5.startFeeType == StartFeeType.NORMAL){
				startFeeType5.setSelection(normalIndex);
				disableView(customStartFee5);
				customStartFee5.setText("0.0");
			}
			if(settings5.startFeeType == StartFeeType.CUSTOM){
				startFeeType5.setSelection(customIndex);
				enableTransparentView(customStartFee5);
			}
			if(settings5.onlyStartFee){
				enableTransparentView(customStartFee5);
			}
			byDistanceCustom5.setText(Float.valueOf(settings5.byDistanceCustom
					.floatValue()).toString());
			customStartFee5.setText(Float.valueOf(settings5.customStartFee
					.floatValue()).toString());
			byTimeCustom5.setText(Float.valueOf(settings5.customTimeFee
					.floatValue()).toString());

			if(settings5.distanceFeeType == DistanceFeeType.OFF){
				byDistance5.setSelection(offIndex);
				disableView(byDistanceCustom5);
				byDistanceCustom5.setText("0.0");
			}
			if(settings5.distanceFeeType == DistanceFeeType.NORMAL){
				byDistance5.setSelection(normalIndex);
				disableView(byDistanceCustom5);
				byDistanceCustom5.setText("0.0");
			}
			if(settings5.distanceFeeType == DistanceFeeType.CUSTOM){
				byDistance5.setSelection(customIndex);
				enableTransparentView(byDistanceCustom5);
			}
			byDistance5.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "onSelct:" + position;
					if (position == normalIndex) {
						disableView(byDistanceCustom5);
						byDistanceCustom5.setText("0.0");
					}
					if (position == customIndex) {
						enableTransparentView(byDistanceCustom5);
					}
					if(position == offIndex){
						byDistanceCustom5.setText("0.0");
						disableView(byDistanceCustom5);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});


			startFeeType5.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "start_fee_type_e5 onSelct:" + position;
					if (position == normalIndex) {
						disableView(customStartFee5);
						customStartFee5.setText("0.0");
					}
					if (position == customIndex) {
						enableTransparentView(customStartFee5);
					}
					if(position == offIndex){
						if(extraOnly5.isChecked()){
							enableTransparentView(customStartFee5);
						}else{
							disableView(customStartFee5);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});
			customTimeFee5.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "onSelct:" + position;
					if (position == normalIndex) {
						disableView(byTimeCustom5);
						byTimeCustom5.setText("0.0");
					}
					if (position == customIndex) {
						enableTransparentView(byTimeCustom5);
					}
					// As in row 4, off locks the time amount and also unlocks the start fee field,
					// which saveSettings reads as customStartFee.
					if(position == offIndex){
						disableView(byTimeCustom5);
						enableTransparentView(customStartFee5);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});
			if(settings5.byTime){
				settings5.byTime = false;
				customTimeFee5.setSelection(normalIndex);
				settings5.timeFeeType = TimeFeeType.NORMAL;
			}
			if(settings5.timeFeeType == TimeFeeType.OFF){
				customTimeFee5.setSelection(offIndex);
				disableView(byTimeCustom5);
				byTimeCustom5.setText("0.0");
			}
			if(settings5.timeFeeType == TimeFeeType.NORMAL){
				customTimeFee5.setSelection(normalIndex);
				disableView(byTimeCustom5);
				byTimeCustom5.setText("0.0");
			}
			if(settings5.timeFeeType == TimeFeeType.CUSTOM){
				customTimeFee5.setSelection(customIndex);
				enableView(byTimeCustom5);
			}

			extraOnly5.setChecked(settings5.onlyStartFee);
			if(settings5.onlyStartFee){
				disableRow(5);
			}
		}
		extraOnly5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(extraOnly5.isChecked()){
					disableRow(5);
				}else{
					enableRow(5);
				}
			}
		});

	}

	/**
	 * Row 6 and key E6 follow loadRow4 step for step, including the time spinner's off choice
	 * unlocking the start fee field.
	 */
	private void loadRow6(){
		nameView6 = (TextView) rootView.findViewById(R.id.name_e6);
		startFeeType6 = (Spinner) rootView.findViewById(R.id.start_fee_type_e6);
		customStartFee6 = (EditText) rootView.findViewById(R.id.custom_start_fee6);
		byDistance6 = (Spinner) rootView.findViewById(R.id.bydistance_e6);
		byDistanceCustom6 = (TextView) rootView.findViewById(R.id.bydistance_custom_e6);

		extraOnly6 = (CheckBox) rootView.findViewById(R.id.extraonly_e6);
		byTimeCustom6 = (EditText) rootView.findViewById(R.id.bytime_custom_e6);
		customTimeFee6 = (Spinner) rootView.findViewById(R.id.custom_timefee6);

		String quater2 = storage.getStringOr("E6", "");
		if(quater2.length() >= 10){
			Gson gson = new Gson();
			settings6 = gson.fromJson(quater2, FareSettings.class);

			nameView6.setText(settings6.name);
			if(settings6.startFeeType == StartFeeType.OFF){
				disableView(customStartFee6);
				startFeeType6.setSelection(offIndex);
				customStartFee6.setText("0.0");
			}
			if(settings6.startFeeType == StartFeeType.NORMAL){
				startFeeType6.setSelection(normalIndex);
				disableView(customStartFee6);
				customStartFee6.setText("0.0");
			}
			if(settings6.startFeeType == StartFeeType.CUSTOM){
				startFeeType6.setSelection(customIndex);
				enableTransparentView(customStartFee6);
			}
			if(settings6.onlyStartFee){
				enableTransparentView(customStartFee6);
			}
			byDistanceCustom6.setText(Float.valueOf(settings6.byDistanceCustom
					.floatValue()).toString());
			customStartFee6.setText(Float.valueOf(settings6.customStartFee
					.floatValue()).toString());
			byTimeCustom6.setText(Float.valueOf(settings6.customTimeFee
					.floatValue()).toString());

			if(settings6.distanceFeeType == DistanceFeeType.OFF){
				byDistance6.setSelection(offIndex);
				disableView(byDistanceCustom6);
				byDistanceCustom6.setText("0.0");
			}
			if(settings6.distanceFeeType == DistanceFeeType.NORMAL){
				byDistance6.setSelection(normalIndex);
				disableView(byDistanceCustom6);
				byDistanceCustom6.setText("0.0");
			}
			if(settings6.distanceFeeType == DistanceFeeType.CUSTOM){
				byDistance6.setSelection(customIndex);
				enableTransparentView(byDistanceCustom6);
			}
			// Normal and off reset the distance amount to "0.0" and lock it; custom unlocks it
			// with the transparent background, keeping whatever text is there.
			byDistance6.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "onSelct:" + position;
					if (position == normalIndex) {
						disableView(byDistanceCustom6);
						byDistanceCustom6.setText("0.0");
					}
					if (position == customIndex) {
						enableTransparentView(byDistanceCustom6);
					}
					if(position == offIndex){
						byDistanceCustom6.setText("0.0");
						disableView(byDistanceCustom6);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});


			startFeeType6.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "start_fee_type_e6 onSelct:" + position;
					if (position == normalIndex) {
						disableView(customStartFee6);
						customStartFee6.setText("0.0");
					}
					if (position == customIndex) {
						enableTransparentView(customStartFee6);
					}
					if(position == offIndex){
						if(extraOnly6.isChecked()){
							enableTransparentView(customStartFee6);
						}else{
							disableView(customStartFee6);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});
			// Off here locks the time amount and unlocks the start fee field, as in rows 4 to 8.
			customTimeFee6.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "onSelct:" + position;
					if (position == normalIndex) {
						disableView(byTimeCustom6);
						byTimeCustom6.setText("0.0");
					}
					if (position == customIndex) {
						enableTransparentView(byTimeCustom6);
					}
					if(position == offIndex){
						disableView(byTimeCustom6);
						enableTransparentView(customStartFee6);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});
			// A stored byTime flag is turned into a NORMAL time fee, so the NORMAL branch below
			// locks the time field and sets it to "0.0".
			if(settings6.byTime){
				settings6.byTime = false;
				customTimeFee6.setSelection(normalIndex);
				settings6.timeFeeType = TimeFeeType.NORMAL;
			}
			if(settings6.timeFeeType == TimeFeeType.OFF){
				customTimeFee6.setSelection(offIndex);
				disableView(byTimeCustom6);
				byTimeCustom6.setText("0.0");
			}
			if(settings6.timeFeeType == TimeFeeType.NORMAL){
				customTimeFee6.setSelection(normalIndex);
				disableView(byTimeCustom6);
				byTimeCustom6.setText("0.0");
			}
			if(settings6.timeFeeType == TimeFeeType.CUSTOM){
				customTimeFee6.setSelection(customIndex);
				enableView(byTimeCustom6);
			}

			extraOnly6.setChecked(settings6.onlyStartFee);
			if(settings6.onlyStartFee){
				disableRow(6);
			}
		}
		extraOnly6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(extraOnly6.isChecked()){
					disableRow(6);
				}else{
					enableRow(6);
				}
			}
		});

	}

	/**
	 * Row 7 and key E7 follow loadRow4 step for step.
	 */
	private void loadRow7(){
		nameView7 = (TextView) rootView.findViewById(R.id.name_e7);
		startFeeType7 = (Spinner) rootView.findViewById(R.id.start_fee_type_e7);
		customStartFee7 = (EditText) rootView.findViewById(R.id.custom_start_fee7);
		byDistance7 = (Spinner) rootView.findViewById(R.id.bydistance_e7);
		byDistanceCustom7 = (TextView) rootView.findViewById(R.id.bydistance_custom_e7);

		extraOnly7 = (CheckBox) rootView.findViewById(R.id.extraonly_e7);
		byTimeCustom7 = (EditText) rootView.findViewById(R.id.bytime_custom_e7);
		customTimeFee7 = (Spinner) rootView.findViewById(R.id.custom_timefee7);

		String quater2 = storage.getStringOr("E7", "");
		if(quater2.length() >= 10){
			Gson gson = new Gson();
			settings7 = gson.fromJson(quater2, FareSettings.class);

			nameView7.setText(settings7.name);
			if(settings7.startFeeType == StartFeeType.OFF){
				disableView(customStartFee7);
				startFeeType7.setSelection(offIndex);
				customStartFee7.setText("0.0");
			}
			if(settings7.startFeeType == StartFeeType.NORMAL){
				startFeeType7.setSelection(normalIndex);
				disableView(customStartFee7);
				customStartFee7.setText("0.0");
			}
			if(settings7.startFeeType == StartFeeType.CUSTOM){
				startFeeType7.setSelection(customIndex);
				enableTransparentView(customStartFee7);
			}
			if(settings7.onlyStartFee){
				enableTransparentView(customStartFee7);
			}
			byDistanceCustom7.setText(Float.valueOf(settings7.byDistanceCustom
					.floatValue()).toString());
			customStartFee7.setText(Float.valueOf(settings7.customStartFee
					.floatValue()).toString());
			byTimeCustom7.setText(Float.valueOf(settings7.customTimeFee
					.floatValue()).toString());

			if(settings7.distanceFeeType == DistanceFeeType.OFF){
				byDistance7.setSelection(offIndex);
				disableView(byDistanceCustom7);
				byDistanceCustom7.setText("0.0");
			}
			if(settings7.distanceFeeType == DistanceFeeType.NORMAL){
				byDistance7.setSelection(normalIndex);
				disableView(byDistanceCustom7);
				byDistanceCustom7.setText("0.0");
			}
			if(settings7.distanceFeeType == DistanceFeeType.CUSTOM){
				byDistance7.setSelection(customIndex);
				enableTransparentView(byDistanceCustom7);
			}
			byDistance7.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "onSelct:" + position;
					if (position == normalIndex) {
						disableView(byDistanceCustom7);
						byDistanceCustom7.setText("0.0");
					}
					if (position == customIndex) {
						enableTransparentView(byDistanceCustom7);
					}
					if(position == offIndex){
						byDistanceCustom7.setText("0.0");
						disableView(byDistanceCustom7);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});


			// Off leaves the start fee field open while the box is checked, so the off selection
			// forced by disableRow(7) does not lock the only amount the row keeps editable.
			startFeeType7.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "start_fee_type_e7 onSelct:" + position;
					if (position == normalIndex) {
						disableView(customStartFee7);
						customStartFee7.setText("0.0");
					}
					if (position == customIndex) {
						enableTransparentView(customStartFee7);
					}
					if(position == offIndex){
						if(extraOnly7.isChecked()){
							enableTransparentView(customStartFee7);
						}else{
							disableView(customStartFee7);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});
			// Off locks the time field and unlocks the start fee field, so choosing off for time
			// in row 7 makes the start fee editable even with a normal start type; that amount is
			// then saved as customStartFee.
			customTimeFee7.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "onSelct:" + position;
					if (position == normalIndex) {
						disableView(byTimeCustom7);
						byTimeCustom7.setText("0.0");
					}
					if (position == customIndex) {
						enableTransparentView(byTimeCustom7);
					}
					if(position == offIndex){
						disableView(byTimeCustom7);
						enableTransparentView(customStartFee7);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});
			if(settings7.byTime){
				settings7.byTime = false;
				customTimeFee7.setSelection(normalIndex);
				settings7.timeFeeType = TimeFeeType.NORMAL;
			}
			if(settings7.timeFeeType == TimeFeeType.OFF){
				customTimeFee7.setSelection(offIndex);
				disableView(byTimeCustom7);
				byTimeCustom7.setText("0.0");
			}
			if(settings7.timeFeeType == TimeFeeType.NORMAL){
				customTimeFee7.setSelection(normalIndex);
				disableView(byTimeCustom7);
				byTimeCustom7.setText("0.0");
			}
			if(settings7.timeFeeType == TimeFeeType.CUSTOM){
				customTimeFee7.setSelection(customIndex);
				enableView(byTimeCustom7);
			}

			extraOnly7.setChecked(settings7.onlyStartFee);
			if(settings7.onlyStartFee){
				disableRow(7);
			}
		}
		extraOnly7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(extraOnly7.isChecked()){
					disableRow(7);
				}else{
					enableRow(7);
				}
			}
		});

	}

	/**
	 * Row 8 and key E8 follow loadRow4 step for step; this is the last row setUp loads.
	 */
	private void loadRow8(){
		nameView8 = (TextView) rootView.findViewById(R.id.name_e8);
		startFeeType8 = (Spinner) rootView.findViewById(R.id.start_fee_type_e8);
		customStartFee8 = (EditText) rootView.findViewById(R.id.custom_start_fee8);
		byDistance8 = (Spinner) rootView.findViewById(R.id.bydistance_e8);
		byDistanceCustom8 = (TextView) rootView.findViewById(R.id.bydistance_custom_e8);

		extraOnly8 = (CheckBox) rootView.findViewById(R.id.extraonly_e8);
		byTimeCustom8 = (EditText) rootView.findViewById(R.id.bytime_custom_e8);
		customTimeFee8 = (Spinner) rootView.findViewById(R.id.custom_timefee8);

		String quater2 = storage.getStringOr("E8", "");
		if(quater2.length() >= 10){
			Gson gson = new Gson();
			settings8 = gson.fromJson(quater2, FareSettings.class);

			nameView8.setText(settings8.name);
			if(settings8.startFeeType == StartFeeType.OFF){
				disableView(customStartFee8);
				startFeeType8.setSelection(offIndex);
				customStartFee8.setText("0.0");
			}
			if(settings8.startFeeType == StartFeeType.NORMAL){
				startFeeType8.setSelection(normalIndex);
				disableView(customStartFee8);
				customStartFee8.setText("0.0");
			}
			if(settings8.startFeeType == StartFeeType.CUSTOM){
				startFeeType8.setSelection(customIndex);
				enableTransparentView(customStartFee8);
			}
			if(settings8.onlyStartFee){
				enableTransparentView(customStartFee8);
			}
			byDistanceCustom8.setText(Float.valueOf(settings8.byDistanceCustom
					.floatValue()).toString());
			customStartFee8.setText(Float.valueOf(settings8.customStartFee
					.floatValue()).toString());
			byTimeCustom8.setText(Float.valueOf(settings8.customTimeFee
					.floatValue()).toString());

			if(settings8.distanceFeeType == DistanceFeeType.OFF){
				byDistance8.setSelection(offIndex);
				disableView(byDistanceCustom8);
				byDistanceCustom8.setText("0.0");
			}
			if(settings8.distanceFeeType == DistanceFeeType.NORMAL){
				byDistance8.setSelection(normalIndex);
				disableView(byDistanceCustom8);
				byDistanceCustom8.setText("0.0");
			}
			if(settings8.distanceFeeType == DistanceFeeType.CUSTOM){
				byDistance8.setSelection(customIndex);
				enableTransparentView(byDistanceCustom8);
			}
			// Row 8 distance listener; like rows 4 to 7 it writes "0.0" before locking on off,
			// which leaves the same end state as rows 2 and 3.
			byDistance8.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "onSelct:" + position;
					if (position == normalIndex) {
						disableView(byDistanceCustom8);
						byDistanceCustom8.setText("0.0");
					}
					if (position == customIndex) {
						enableTransparentView(byDistanceCustom8);
					}
					if(position == offIndex){
						byDistanceCustom8.setText("0.0");
						disableView(byDistanceCustom8);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});


			startFeeType8.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "start_fee_type_e8 onSelct:" + position;
					if (position == normalIndex) {
						disableView(customStartFee8);
						customStartFee8.setText("0.0");
					}
					if (position == customIndex) {
						enableTransparentView(customStartFee8);
					}
					if(position == offIndex){
						if(extraOnly8.isChecked()){
							enableTransparentView(customStartFee8);  // custom start fee
						}else{
							disableView(customStartFee8);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});
			customTimeFee8.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "onSelct:" + position;
					if (position == normalIndex) {
						disableView(byTimeCustom8);
						byTimeCustom8.setText("0.0");
					}
					if (position == customIndex) {
						enableTransparentView(byTimeCustom8);
					}
					if(position == offIndex){
						disableView(byTimeCustom8);
						enableTransparentView(customStartFee8);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});
			if(settings8.byTime){
				settings8.byTime = false;
				customTimeFee8.setSelection(normalIndex);
				settings8.timeFeeType = TimeFeeType.NORMAL;
			}
			if(settings8.timeFeeType == TimeFeeType.OFF){
				customTimeFee8.setSelection(offIndex);
				disableView(byTimeCustom8);
				byTimeCustom8.setText("0.0");
			}
			if(settings8.timeFeeType == TimeFeeType.NORMAL){
				customTimeFee8.setSelection(normalIndex);
				disableView(byTimeCustom8);
				byTimeCustom8.setText("0.0");
			}
			if(settings8.timeFeeType == TimeFeeType.CUSTOM){
				customTimeFee8.setSelection(customIndex);
				enableView(byTimeCustom8);
			}

			// For a start-fee-only record, disableRow(8) runs last so its locks and off selections
			// win over the branches above.
			extraOnly8.setChecked(settings8.onlyStartFee);
			if(settings8.onlyStartFee){
				disableRow(8);
			}
		}
		extraOnly8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(extraOnly8.isChecked()){
					disableRow(8);
				}else{
					enableRow(8);
				}
			}
		});

	}
	/**
	 * Needs rootView already inflated and the fragment attached, since it uses getActivity and
	 * rootView. It opens the store first because every loadRow method reads from it, then installs
	 * the Back key handler and loads rows 1 to 8 in order. Rows are independent, so the order only
	 * decides which rows are skipped if one row throws, such as on a Gson parse error.
	 */
	private void setUp(){
		storage = new Settings2(getActivity().getApplicationContext(), "SyrazoQuarotec");

		// The key listener below receives keys only while this view has focus, so the view is made
		// focusable in touch mode and focus is requested.
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener( new android.view.View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				StringPairHelper.handleThird("FUEL", "keyCode: " + keyCode);
				// Back is consumed for both key-down and key-up, so the activity does not see it
				// while this view has focus; only the down event saves and notifies. Any other key
				// returns false and keeps its normal handling.
				if( keyCode == KeyEvent.KEYCODE_BACK )
				{
					if( event.getAction() == KeyEvent.ACTION_DOWN ) {
						StringPairHelper.handleThird("FUEL", "onKey Back listener is working!!!");
						saveSettings();
						saveAndClose();
					}
					return true;
				} else {
					return false;
				}
			}
		} );
		// Each loader reads its own key, E1 for row 1 through E8 for row 8.
		loadRow1();
		loadRow2();
		loadRow3();
		loadRow4();
		loadRow5();
		loadRow6();
		loadRow7();
		loadRow8();
	}
	/**
	 * Copies each row's widgets into its FareSettings and writes it as JSON under E1 to E8, in row
	 * order. A row that had no stored record gets a new empty FareSettings before it is filled.
	 * byTime is always written false, and the three fee types come from the
	 * spinner positions.
	 */
	private void saveSettings(){
		// A row whose key held no usable record still has a null settings object here. It gets a
		// fresh FareSettings so every row is written, which means one save creates all eight keys.
		if(settings1 == null) settings1 = new FareSettings();
		if(settings2 == null) settings2 = new FareSettings();
		if(settings3 == null) settings3 = new FareSettings();
		if(settings4 == null) settings4 = new FareSettings();
		if(settings5 == null) settings5 = new FareSettings();
		if(settings6 == null) settings6 = new FareSettings();
		if(settings7 == null) settings7 = new FareSettings();
		if(settings8 == null) settings8 = new FareSettings();
		// The name text is copied as typed, including an empty string.
		settings1.name = nameView1.getText().toString();

		// An amount field is parsed only when its text is neither empty nor a lone ".", since new
		// BigDecimal throws on both; such fields store 0. Other text goes to new BigDecimal
		// unchanged: "2.5" becomes 2.5, "12." becomes 12, ".5" becomes 0.5 and a locked field's
		// "0.0" becomes 0.0. Text BigDecimal cannot parse, such as "-", throws
		// NumberFormatException out of this method, and rows not yet written keep their previous
		// stored JSON.
		if(!customStartFee1.getText().toString().equals("") && customStartFee1.getText().length() > 0 && !customStartFee1.getText().toString().equals(".")) {
			settings1.customStartFee = new BigDecimal(customStartFee1.getText().toString());
		}else{
			settings1.customStartFee = new BigDecimal(0);
		}
		if(!byDistanceCustom1.getText().toString().equals("") && byDistanceCustom1.getText().length() > 0 && !byDistanceCustom1.getText().toString().equals(".")) {
			settings1.byDistanceCustom = new BigDecimal(byDistanceCustom1.getText().toString());
		}else{
			settings1.byDistanceCustom = new BigDecimal(0);
		}
		if(!byTimeCustom1.getText().toString().equals("") && byTimeCustom1.getText().length() > 0 && !byTimeCustom1.getText().toString().equals(".")) {
			settings1.customTimeFee = new BigDecimal(byTimeCustom1.getText().toString());
		}else{
			settings1.customTimeFee = new BigDecimal(0);
		}
		// byTime is written false for each row, so a record carrying it is converted on load once
		// and stays converted.
		settings1.byTime = false;
		// Start-fee-only state comes from the checkbox, not from the spinners, which disableRow
		// forces to off.
		settings1.onlyStartFee = extraOnly1.isChecked();
		// Spinner positions map through toStartFeeType, toDistanceFeeType and toTimeFeeType: 0 to
		// NORMAL, 1 to CUSTOM, and 2 or anything else, including -1 when nothing is selected, to
		// OFF.
		settings1.startFeeType = toStartFeeType(startFeeType1.getSelectedItemPosition());
		settings1.distanceFeeType = toDistanceFeeType(byDistance1.getSelectedItemPosition());
		settings1.timeFeeType = toTimeFeeType(customTimeFee1.getSelectedItemPosition());

		// Each row is serialized and saved before the next row's text is parsed, so a parse
		// failure in a later row leaves the earlier rows already saved with their new values.
		Gson gson = new Gson();
		String json = gson.toJson(settings1);
		storage.saveString("E1", json);

		settings2.name = nameView2.getText().toString();
		if(!customStartFee2.getText().toString().equals("") && customStartFee2.getText().length() > 0 && !customStartFee2.getText().toString().equals(".")) {
			settings2.customStartFee = new BigDecimal(customStartFee2.getText().toString());
		}else{
			settings2.customStartFee = new BigDecimal(0);
		}
		if(!byDistanceCustom2.getText().toString().equals("") && byDistanceCustom2.getText().length() > 0 && !byDistanceCustom2.getText().toString().equals(".")) {
			settings2.byDistanceCustom = new BigDecimal(byDistanceCustom2.getText().toString());
		}else{
			settings2.byDistanceCustom = new BigDecimal(0);
		}
		if(!byTimeCustom2.getText().toString().equals("") && byTimeCustom2.getText().length() > 0 && !byTimeCustom2.getText().toString().equals(".")) {
			settings2.customTimeFee = new BigDecimal(byTimeCustom2.getText().toString());
		}else{
			settings2.customTimeFee = new BigDecimal(0);
		}
		settings2.byTime = false;
		settings2.onlyStartFee = extraOnly2.isChecked();
		settings2.startFeeType = toStartFeeType(startFeeType2.getSelectedItemPosition());
		settings2.distanceFeeType = toDistanceFeeType(byDistance2.getSelectedItemPosition());
		settings2.timeFeeType = toTimeFeeType(customTimeFee2.getSelectedItemPosition());

		// Row 2 repeats the row 1 steps with its own widgets and key E2; rows 3 to 8 below do the
		// same with E3 to E8.
		gson = new Gson();
		json = gson.toJson(settings2);
		storage.saveString("E2", json);

		settings3.name = nameView3.getText().toString();
		if(!customStartFee3.getText().toString().equals("") && customStartFee3.getText().length() > 0 && !customStartFee3.getText().toString().equals(".")) {
			settings3.customStartFee = new BigDecimal(customStartFee3.getText().toString());
		}else{
			settings3.customStartFee = new BigDecimal(0);
		}
		if(!byDistanceCustom3.getText().toString().equals("") && byDistanceCustom3.getText().length() > 0 && !byDistanceCustom3.getText().toString().equals(".")) {
			settings3.byDistanceCustom = new BigDecimal(byDistanceCustom3.getText().toString());
		}else{
			settings3.byDistanceCustom = new BigDecimal(0);
		}
		if(!byTimeCustom3.getText().toString().equals("") && byTimeCustom3.getText().length() > 0 && !byTimeCustom3.getText().toString().equals(".")) {
			settings3.customTimeFee = new BigDecimal(byTimeCustom3.getText().toString());
		}else{
			settings3.customTimeFee = new BigDecimal(0);
		}
		settings3.byTime = false;
		settings3.onlyStartFee = extraOnly3.isChecked();
		settings3.startFeeType = toStartFeeType(startFeeType3.getSelectedItemPosition());
		settings3.distanceFeeType = toDistanceFeeType(byDistance3.getSelectedItemPosition());
		settings3.timeFeeType = toTimeFeeType(customTimeFee3.getSelectedItemPosition());

		gson = new Gson();
		json = gson.toJson(settings3);
		storage.saveString("E3", json);

		settings4.name = nameView4.getText().toString();
		if(!customStartFee4.getText().toString().equals("") && customStartFee4.getText().length() > 0 && !customStartFee4.getText().toString().equals(".")) {
			settings4.customStartFee = new BigDecimal(customStartFee4.getText().toString());
		}else{
			settings4.customStartFee = new BigDecimal(0);
		}
		if(!byDistanceCustom4.getText().toString().equals("") && byDistanceCustom4.getText().length() > 0 && !byDistanceCustom4.getText().toString().equals(".")) {
			settings4.byDistanceCustom = new BigDecimal(byDistanceCustom4.getText().toString());
		}else{
			settings4.byDistanceCustom = new BigDecimal(0);
		}
		if(!byTimeCustom4.getText().toString().equals("") && byTimeCustom4.getText().length() > 0 && !byTimeCustom4.getText().toString().equals(".")) {
			settings4.customTimeFee = new BigDecimal(byTimeCustom4.getText().toString());
		}else{
			settings4.customTimeFee = new BigDecimal(0);
		}
		settings4.byTime = false;
		settings4.onlyStartFee = extraOnly4.isChecked();
		settings4.startFeeType = toStartFeeType(startFeeType4.getSelectedItemPosition());
		settings4.distanceFeeType = toDistanceFeeType(byDistance4.getSelectedItemPosition());
		settings4.timeFeeType = toTimeFeeType(customTimeFee4.getSelectedItemPosition());

		gson = new Gson();
		json = gson.toJson(settings4);
		storage.saveString("E4", json);


		settings5.name = nameView5.getText().toString();
		if(!customStartFee5.getText().toString().equals("") && customStartFee5.getText().length() > 0 && !customStartFee5.getText().toString().equals(".")) {
			settings5.customStartFee = new BigDecimal(customStartFee5.getText().toString());
		}else{
			settings5.customStartFee = new BigDecimal(0);
		}
		if(!byDistanceCustom5.getText().toString().equals("") && byDistanceCustom5.getText().length() > 0 && !byDistanceCustom5.getText().toString().equals(".")) {
			settings5.byDistanceCustom = new BigDecimal(byDistanceCustom5.getText().toString());
		}else{
			settings5.byDistanceCustom = new BigDecimal(0);
		}
		if(!byTimeCustom5.getText().toString().equals("") && byTimeCustom5.getText().length() > 0 && !byTimeCustom5.getText().toString().equals(".")) {
			settings5.customTimeFee = new BigDecimal(byTimeCustom5.getText().toString());
		}else{
			settings5.customTimeFee = new BigDecimal(0);
		}
		settings5.byTime = false;
		settings5.onlyStartFee = extraOnly5.isChecked();
		settings5.startFeeType = toStartFeeType(startFeeType5.getSelectedItemPosition());
		settings5.distanceFeeType = toDistanceFeeType(byDistance5.getSelectedItemPosition());
		settings5.timeFeeType = toTimeFeeType(customTimeFee5.getSelectedItemPosition());

		gson = new Gson();
		json = gson.toJson(settings5);
		storage.saveString("E5", json);

		settings6.name = nameView6.getText().toString();
		if(!customStartFee6.getText().toString().equals("") && customStartFee6.getText().length() > 0 && !customStartFee6.getText().toString().equals(".")) {
			settings6.customStartFee = new BigDecimal(customStartFee6.getText().toString());
		}else{
			settings6.customStartFee = new BigDecimal(0);
		}
		if(!byDistanceCustom6.getText().toString().equals("") && byDistanceCustom6.getText().length() > 0 && !byDistanceCustom6.getText().toString().equals(".")) {
			settings6.byDistanceCustom = new BigDecimal(byDistanceCustom6.getText().toString());
		}else{
			settings6.byDistanceCustom = new BigDecimal(0);
		}
		if(!byTimeCustom6.getText().toString().equals("") && byTimeCustom6.getText().length() > 0 && !byTimeCustom6.getText().toString().equals(".")) {
			settings6.customTimeFee = new BigDecimal(byTimeCustom6.getText().toString());
		}else{
			settings6.customTimeFee = new BigDecimal(0);
		}
		settings6.byTime = false;
		settings6.onlyStartFee = extraOnly6.isChecked();
		settings6.startFeeType = toStartFeeType(startFeeType6.getSelectedItemPosition());
		settings6.distanceFeeType = toDistanceFeeType(byDistance6.getSelectedItemPosition());
		settings6.timeFeeType = toTimeFeeType(customTimeFee6.getSelectedItemPosition());

		gson = new Gson();
		json = gson.toJson(settings6);
		storage.saveString("E6", json);

		settings7.name = nameView7.getText().toString();
		if(!customStartFee7.getText().toString().equals("") && customStartFee7.getText().length() > 0 && !customStartFee7.getText().toString().equals(".")) {
			settings7.customStartFee = new BigDecimal(customStartFee7.getText().toString());
		}else{
			settings7.customStartFee = new BigDecimal(0);
		}
		if(!byDistanceCustom7.getText().toString().equals("") && byDistanceCustom7.getText().length() > 0 && !byDistanceCustom7.getText().toString().equals(".")) {
			settings7.byDistanceCustom = new BigDecimal(byDistanceCustom7.getText().toString());
		}else{
			settings7.byDistanceCustom = new BigDecimal(0);
		}
		if(!byTimeCustom7.getText().toString().equals("") && byTimeCustom7.getText().length() > 0 && !byTimeCustom7.getText().toString().equals(".")) {
			settings7.customTimeFee = new BigDecimal(byTimeCustom7.getText().toString());
		}else{
			settings7.customTimeFee = new BigDecimal(0);
		}
		settings7.byTime = false;
		settings7.onlyStartFee = extraOnly7.isChecked();
		settings7.startFeeType = toStartFeeType(startFeeType7.getSelectedItemPosition());
		settings7.distanceFeeType = toDistanceFeeType(byDistance7.getSelectedItemPosition());
		settings7.timeFeeType = toTimeFeeType(customTimeFee7.getSelectedItemPosition());

		gson = new Gson();
		json = gson.toJson(settings7);
		storage.saveString("E7", json);

		// Row 8 is the last record written; after its save every key from E1 to E8 holds the
		// screen's current state.
		settings8.name = nameView8.getText().toString();
		if(!customStartFee8.getText().toString().equals("") && customStartFee8.getText().length() > 0 && !customStartFee8.getText().toString().equals(".")) {
			settings8.customStartFee = new BigDecimal(customStartFee8.getText().toString());
		}else{
			settings8.customStartFee = new BigDecimal(0);
		}
		if(!byDistanceCustom8.getText().toString().equals("") && byDistanceCustom8.getText().length() > 0 && !byDistanceCustom8.getText().toString().equals(".")) {
			settings8.byDistanceCustom = new BigDecimal(byDistanceCustom8.getText().toString());
		}else{
			settings8.byDistanceCustom = new BigDecimal(0);
		}
		if(!byTimeCustom8.getText().toString().equals("") && byTimeCustom8.getText().length() > 0 && !byTimeCustom8.getText().toString().equals(".")) {
			settings8.customTimeFee = new BigDecimal(byTimeCustom8.getText().toString());
		}else{
			settings8.customTimeFee = new BigDecimal(0);
		}
		settings8.byTime = false;
		settings8.onlyStartFee = extraOnly8.isChecked();
		settings8.startFeeType = toStartFeeType(startFeeType8.getSelectedItemPosition());
		settings8.distanceFeeType = toDistanceFeeType(byDistance8.getSelectedItemPosition());
		settings8.timeFeeType = toTimeFeeType(customTimeFee8.getSelectedItemPosition());

		gson = new Gson();
		json = gson.toJson(settings8);
		storage.saveString("E8", json);
	}
	/**
	 * Writes all rows and then calls onSettingsChanged on the host activity. Nothing here removes
	 * this fragment, so leaving the screen is up to the listener. listener is set only in
	 * onAttach, so the fragment must be attached.
	 */
	private void saveAndClose(){
		saveSettings();

		listener.onSettingsChanged();
	}

	/**
	 * Unlocks a row after its only-start-fee box is cleared. All three spinners return to position
	 * 2 (off) and become selectable, and the start-fee field is locked. Odd rows get White
	 * backgrounds and even rows quarotec_light_trans. Any other row number does nothing.
	 */
	private void enableRow(int row){
		// The distance and time amount fields are not touched here and stay locked from
		// disableRow, matching off. Choosing custom on a spinner afterwards unlocks them through
		// the loadRow listeners, which exist only for rows that loaded a record.
		if(row == 1){
			startFeeType1.setSelection(2);
			startFeeType1.setEnabled(true);
			startFeeType1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.White));
			disableView(customStartFee1);
			byDistance1.setSelection(2);
			byDistance1.setEnabled(true);
			byDistance1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.White));
			customTimeFee1.setSelection(2);
			customTimeFee1.setEnabled(true);
			customTimeFee1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.White));
			return;
		}
		if(row == 2){
			startFeeType2.setSelection(2);
			startFeeType2.setEnabled(true);
			startFeeType2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans));
			byDistance2.setSelection(2);
			byDistance2.setEnabled(true);
			byDistance2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans));
			customTimeFee2.setSelection(2);
			customTimeFee2.setEnabled(true);
			customTimeFee2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans));
			disableView(customStartFee2);
			return;
		}
		if(row == 3){
			startFeeType3.setSelection(2);
			startFeeType3.setEnabled(true);
			startFeeType3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.White));
			byDistance3.setSelection(2);
			byDistance3.setEnabled(true);
			byDistance3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.White));
			disableView(customStartFee3);
			customTimeFee3.setSelection(2);
			customTimeFee3.setEnabled(true);
			customTimeFee3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.White));
			return;
		}
		if(row == 4){
			startFeeType4.setSelection(2);
			startFeeType4.setEnabled(true);
			startFeeType4.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans));
			byDistance4.setSelection(2);
			byDistance4.setEnabled(true);
			byDistance4.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans));
			customTimeFee4.setSelection(2);
			customTimeFee4.setEnabled(true);
			customTimeFee4.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans));
			disableView(customStartFee4);
			return;
		}
		if(row == 5){
			startFeeType5.setSelection(2);
			startFeeType5.setEnabled(true);
			startFeeType5.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.White));
			byDistance5.setSelection(2);
			byDistance5.setEnabled(true);
			byDistance5.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.White));
			customTimeFee5.setSelection(2);
			customTimeFee5.setEnabled(true);
			customTimeFee5.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.White));
			disableView(customStartFee5);
			return;
		}
		if(row == 6){
			startFeeType6.setSelection(2);
			startFeeType6.setEnabled(true);
			startFeeType6.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans));
			byDistance6.setSelection(2);
			byDistance6.setEnabled(true);
			byDistance6.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans));
			customTimeFee6.setSelection(2);
			customTimeFee6.setEnabled(true);
			customTimeFee6.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans));
			disableView(customStartFee6);
			return;
		}
		if(row == 7){
			startFeeType7.setSelection(2);
			startFeeType7.setEnabled(true);
			startFeeType7.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.White));
			byDistance7.setSelection(2);
			byDistance7.setEnabled(true);
			byDistance7.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.White));
			customTimeFee7.setSelection(2);
			customTimeFee7.setEnabled(true);
			customTimeFee7.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.White));
			disableView(customStartFee7);
			return;
		}
		if(row == 8){
			startFeeType8.setSelection(2);
			startFeeType8.setEnabled(true);
			startFeeType8.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans));
			byDistance8.setSelection(2);
			byDistance8.setEnabled(true);
			byDistance8.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans));
			customTimeFee8.setSelection(2);
			customTimeFee8.setEnabled(true);
			customTimeFee8.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans));
			disableView(customStartFee8);
			return;
		}
	}
	/**
	 * Puts a row into start-fee-only mode. Each of its three spinners is set to position 2 (off),
	 * disabled and given the color disableView uses; the distance field is locked; the time field
	 * is reset to "0.0" and locked; and the start fee field is unlocked. Odd rows unlock it with
	 * enableView and even rows with enableTransparentView, and any other row number does nothing.
	 * Saving afterwards stores all three types as OFF with onlyStartFee true.
	 */
	private void disableRow(int row){
		if(row == 1){
			startFeeType1.setSelection(2);
			startFeeType1.setEnabled(false);
			startFeeType1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			customStartFee1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.White));
			customStartFee1.setEnabled(true);
			enableView(customStartFee1);
			byDistance1.setSelection(2);
			byDistance1.setEnabled(false);
			byDistance1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			// Only row 1 overwrites the distance text; in rows 2 to 8 a typed distance amount
			// stays in the locked field and is saved as byDistanceCustom with type OFF.
			byDistanceCustom1.setText("0.0");
			byDistanceCustom1.setEnabled(false);
			byDistanceCustom1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			customTimeFee1.setSelection(2);
			customTimeFee1.setEnabled(false);
			customTimeFee1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			byTimeCustom1.setText("0.0");
			disableView(byTimeCustom1);
			return;
		}
		if(row == 2){
			startFeeType2.setSelection(2);
			startFeeType2.setEnabled(false);
			startFeeType2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			byDistance2.setSelection(2);
			byDistance2.setEnabled(false);
			byDistance2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			byDistanceCustom2.setEnabled(false);
			byDistanceCustom2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			customTimeFee2.setSelection(2);
			customTimeFee2.setEnabled(false);
			customTimeFee2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			enableTransparentView(customStartFee2);
			byTimeCustom2.setText("0.0");
			disableView(byTimeCustom2);
			return;
		}
		if(row == 3){
			startFeeType3.setSelection(2);
			startFeeType3.setEnabled(false);
			startFeeType3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			byDistance3.setSelection(2);
			byDistance3.setEnabled(false);
			byDistance3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			byDistanceCustom3.setEnabled(false);
			byDistanceCustom3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			customTimeFee3.setSelection(2);
			customTimeFee3.setEnabled(false);
			customTimeFee3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			customStartFee3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.White));
			customStartFee3.setEnabled(true);
			enableView(customStartFee3);
			byTimeCustom3.setText("0.0");
			disableView(byTimeCustom3);
			return;
		}
		if(row == 4){
			startFeeType4.setSelection(2);
			startFeeType4.setEnabled(false);
			startFeeType4.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			byDistance4.setSelection(2);
			byDistance4.setEnabled(false);
			byDistance4.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			byDistanceCustom4.setEnabled(false);
			byDistanceCustom4.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			customTimeFee4.setSelection(2);
			customTimeFee4.setEnabled(false);
			customTimeFee4.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			enableTransparentView(customStartFee4);
			byTimeCustom4.setText("0.0");
			disableView(byTimeCustom4);
			return;
		}
		if(row == 5){
			startFeeType5.setSelection(2);
			startFeeType5.setEnabled(false);
			startFeeType5.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			byDistance5.setSelection(2);
			byDistance5.setEnabled(false);
			byDistance5.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			byDistanceCustom5.setEnabled(false);
			byDistanceCustom5.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			customTimeFee5.setSelection(2);
			customTimeFee5.setEnabled(false);
			customTimeFee5.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			enableView(customStartFee5);
			byTimeCustom5.setText("0.0");
			disableView(byTimeCustom5);
			return;
		}
		if(row == 6){
			startFeeType6.setSelection(2);
			startFeeType6.setEnabled(false);
			startFeeType6.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			byDistance6.setSelection(2);
			byDistance6.setEnabled(false);
			byDistance6.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			byDistanceCustom6.setEnabled(false);
			byDistanceCustom6.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			customTimeFee6.setSelection(2);
			customTimeFee6.setEnabled(false);
			customTimeFee6.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			enableTransparentView(customStartFee6);
			byTimeCustom6.setText("0.0");
			disableView(byTimeCustom6);
			return;
		}
		if(row == 7){
			startFeeType7.setSelection(2);
			startFeeType7.setEnabled(false);
			startFeeType7.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			byDistance7.setSelection(2);
			byDistance7.setEnabled(false);
			byDistance7.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			byDistanceCustom7.setEnabled(false);
			byDistanceCustom7.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			customTimeFee7.setSelection(2);
			customTimeFee7.setEnabled(false);
			customTimeFee7.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			enableView(customStartFee7);
			byTimeCustom7.setText("0.0");
			disableView(byTimeCustom7);
			return;
		}
		if(row == 8){
			startFeeType8.setSelection(2);
			startFeeType8.setEnabled(false);
			startFeeType8.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			byDistance8.setSelection(2);
			byDistance8.setEnabled(false);
			byDistance8.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			byDistanceCustom8.setEnabled(false);
			byDistanceCustom8.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			customTimeFee8.setSelection(2);
			customTimeFee8.setEnabled(false);
			customTimeFee8.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
			enableTransparentView(customStartFee8);
			byTimeCustom8.setText("0.0");
			disableView(byTimeCustom8);
			return;
		}
	}
	/**
	 * Locks a field: it gets the disabled color and stops accepting input. Its text is left alone,
	 * so callers that want a zero also call setText("0.0"), and saveSettings still reads whatever
	 * text remains.
	 */
	private void disableView(TextView object){
		object.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.quarotec_light_trans_gray));
		object.setEnabled(false);
	}
	/**
	 * Unlocks a field with the White background; every unlock in rows 1 and 3 goes through here.
	 */
	private void enableView(TextView object){
		object.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.White));
		object.setEnabled(true);
	}
	/**
	 * Unlocks a field with the transparent_color background, so it is editable without the White
	 * fill; rows 2 and 4 to 8 use it for most unlocks.
	 */
	private void enableTransparentView(TextView object){
		object.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent_color));
		object.setEnabled(true);
	}
	/**
	 * Inverse of the spinner order, written with literals rather than offIndex, normalIndex and
	 * customIndex; any position other than 0 or 1, including -1 for no selection, becomes OFF.
	 */
	private StartFeeType toStartFeeType(int what){
		if(what == 2) return StartFeeType.OFF;
		if(what == 1) return StartFeeType.CUSTOM;
		if(what == 0) return StartFeeType.NORMAL;
		return StartFeeType.OFF;
	}
	/**
	 * Same position mapping as toStartFeeType for the distance fee, with every unlisted position
	 * falling back to OFF.
	 */
	private DistanceFeeType toDistanceFeeType(int what){
		if(what == 0) return DistanceFeeType.NORMAL;
		if(what == 1) return DistanceFeeType.CUSTOM;
		if(what == 2) return DistanceFeeType.OFF;
		return DistanceFeeType.OFF;
	}
	/**
	 * Same position mapping for the time fee; a row saved from disableRow always lands here with 2
	 * and becomes OFF.
	 */
	private TimeFeeType toTimeFeeType(int what){
		if(what == 2) return TimeFeeType.OFF;
		if(what == 1) return TimeFeeType.CUSTOM;
		if(what == 0) return TimeFeeType.NORMAL;
		return TimeFeeType.OFF;
	}

	/**
	 * Row 1 loader, using ids without a row suffix and key E1. Every unlock uses enableView. Its
	 * distance listener locks the field on off without resetting the text, while its time listener
	 * resets the time field to "0.0" on both normal and off, the reverse of rows 2 and 3.
	 */
	private void loadRow1(){
		nameView1 = (TextView) rootView.findViewById(R.id.name_e);
		startFeeType1 = (Spinner) rootView.findViewById(R.id.start_fee_type_e);
		customStartFee1 = (EditText) rootView.findViewById(R.id.custom_start_fee);
		byDistance1 = (Spinner) rootView.findViewById(R.id.bydistance_e);
		byDistanceCustom1 = (TextView) rootView.findViewById(R.id.bydistance_custom_e);
		byTimeCustom1 = (EditText) rootView.findViewById(R.id.bytime_custom_e);

		extraOnly1 = (CheckBox) rootView.findViewById(R.id.extraonly_e);
		customTimeFee1 = (Spinner) rootView.findViewById(R.id.custom_timefee);

		// Same length rule as the other rows: under ten characters, including the empty default,
		// means no record, so settings1 stays null and no spinner listener is attached.
		String quater2 = storage.getStringOr("E1", "");
		if(quater2.length() >= 10){
			Gson gson = new Gson();
			settings1 = gson.fromJson(quater2, FareSettings.class);

			nameView1.setText(settings1.name);
			if(settings1.startFeeType == StartFeeType.OFF){
				disableView(customStartFee1);
				startFeeType1.setSelection(offIndex);
				customStartFee1.setText("0.0");
			}
			if(settings1.startFeeType == StartFeeType.NORMAL){
				startFeeType1.setSelection(normalIndex);
				disableView(customStartFee1);
				customStartFee1.setText("0.0");
			}
			if(settings1.startFeeType == StartFeeType.CUSTOM){
				startFeeType1.setSelection(customIndex);
				enableView(customStartFee1);
			}
			if(settings1.onlyStartFee){
				enableView(customStartFee1);
				customStartFee1.setText(Float.valueOf(settings1.customStartFee.floatValue()).toString());
			}

			byDistanceCustom1.setText(Float.valueOf(settings1.byDistanceCustom
					.floatValue()).toString());
			customStartFee1.setText(Float.valueOf(settings1.customStartFee
					.floatValue()).toString());
			byTimeCustom1.setText(Float.valueOf(settings1.customTimeFee
					.floatValue()).toString());

			if(settings1.distanceFeeType == DistanceFeeType.OFF){
				byDistance1.setSelection(offIndex);
				disableView(byDistanceCustom1);
				byDistanceCustom1.setText("0.0");
			}
			if(settings1.distanceFeeType == DistanceFeeType.NORMAL){
				byDistance1.setSelection(normalIndex);
				disableView(byDistanceCustom1);
				byDistanceCustom1.setText("0.0");
			}
			if(settings1.distanceFeeType == DistanceFeeType.CUSTOM){
				byDistance1.setSelection(customIndex);
				enableView(byDistanceCustom1);
			}
			byDistance1.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "onSelct:" + position;
					if (position == normalIndex) {
						disableView(byDistanceCustom1);
						byDistanceCustom1.setText("0.0");
					}
					if (position == customIndex) {
						enableView(byDistanceCustom1);
					}
					if(position == offIndex){
						disableView(byDistanceCustom1);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});


			startFeeType1.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "start_fee_type_e onSelct:" + position;
					if (position == normalIndex) {
						disableView(customStartFee1);
						customStartFee1.setText("0.0");
					}
					if (position == customIndex) {
						enableView(customStartFee1);
					}
					if(position == offIndex){
						if(extraOnly1.isChecked()){
							enableView(customStartFee1);
						}else{
							disableView(customStartFee1);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});
			customTimeFee1.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					String debugger = "onSelct:" + position;
					if (position == normalIndex) {
						disableView(byTimeCustom1);
						byTimeCustom1.setText("0.0");
					}
					if (position == customIndex) {
						enableView(byTimeCustom1);
					}
					if(position == offIndex){
						disableView(byTimeCustom1);
						byTimeCustom1.setText("0.0");
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});
			if(settings1.byTime){
				settings1.byTime = false;
				customTimeFee1.setSelection(normalIndex);
				settings1.timeFeeType = TimeFeeType.NORMAL;
			}
			if(settings1.timeFeeType == TimeFeeType.OFF){
				customTimeFee1.setSelection(offIndex);
				disableView(byTimeCustom1);
				byTimeCustom1.setText("0.0");
			}
			if(settings1.timeFeeType == TimeFeeType.NORMAL){
				customTimeFee1.setSelection(normalIndex);
				disableView(byTimeCustom1);
				byTimeCustom1.setText("0.0");
			}
			if(settings1.timeFeeType == TimeFeeType.CUSTOM){
				customTimeFee1.setSelection(customIndex);
				enableView(byTimeCustom1);
			}

			// disableRow(1) runs last so its locks and off selections win over the enables done by
			// the type branches above.
			extraOnly1.setChecked(settings1.onlyStartFee);
			if(settings1.onlyStartFee){
				disableRow(1);
			}
		}
		extraOnly1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(extraOnly1.isChecked()){
					disableRow(1);
				}else{
					enableRow(1);
				}
			}
		});

	}


	/**
	 * Callback the host activity must implement, or onAttach fails with ClassCastException.
	 * onSettingsChanged is called after each save through saveAndClose.
	 */
	public interface SellFragmentListener {
		void onSettingsChanged();
	};


	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		try {
			// The context is cast to Activity first, so a context that is not an Activity also
			// fails here; the ClassCastException is rethrown with a message naming the host
			// activity.
			listener = (SellFragmentListener) (Activity) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString() + " must implement SellFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView must be set before setUp because every loadRow method finds its widgets through
		// it. The toolbar becomes the activity's support action bar here, which onResume then
		// reads back through getSupportActionBar.
		rootView = inflater.inflate(R.layout.settings_extrataxes, container, false);

		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		setUp();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the inflated view. A later onCreateView inflates a new one and setUp reloads every
		// row from storage, so edits not saved before this point are not shown again.
		rootView = null;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		StringPairHelper.handleFirst("FUEL", "OptionItem click" + item.getItemId());
		// The up button arrives as android.R.id.home; it saves every row, notifies the host and
		// consumes the event, while other items go to the default handling.
		switch (item.getItemId()) {
			case android.R.id.home:
				saveSettings();
				saveAndClose();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hides five host menu items on this screen. Menu.findItem returns null for an id not in
		// the menu, so the host's menu must define all five or this throws NullPointerException.
		menu.findItem(R.id.action_locateme).setVisible(false);
		menu.findItem(R.id.action_gpsobd).setVisible(false);
		menu.findItem(R.id.action_dasboard).setVisible(false);
		menu.findItem(R.id.action_2d_map).setVisible(false);
		menu.findItem(R.id.action_mapoffon).setVisible(false);
		super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onResume() {
		super.onResume();

		AppCompatActivity activity = (AppCompatActivity) getActivity();
		// getSupportActionBar returns the toolbar installed in onCreateView. The up arrow enabled
		// here is what sends android.R.id.home to onOptionsItemSelected.
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(getString(R.string.taxisetting));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// Without this call the fragment takes no part in the options menu, and neither
		// onPrepareOptionsMenu nor onOptionsItemSelected runs for it.
		setHasOptionsMenu(true);
	}
}
