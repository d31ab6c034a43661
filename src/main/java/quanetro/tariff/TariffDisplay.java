/*
 * Builds the main screen's tariff header, start-fee field, clock icon and extra-fee line from
 * stored settings, and steps or restores the active tariff. refreshPriceMode reads the stored
 * price mode, shows the day, night or other base fee, then calls updateGui. updateGui loads the
 * day or night tariff list, saves the active rate and picks a header layout from the time,
 * distance, start-fee and custom-fee flags. For plain distance pricing it hands off to
 * changeTariff, which moves activeRateNum through orders 1 to 4, takes the matching entry of
 * activity.tariffs as activeRate, saves both and sends an activefare broadcast. Every method reads
 * and writes fields of the shared activity and the static preferences object, and the color fields
 * set by setHighlight tint each HTML header built afterwards.
 */
package quanetro.tariff;

import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippi.quarotec.R;

import app.util.AppUtils2;

import syrazo.taximetter.QuarotecMainActivity;

import java.util.ArrayList;

import app.prefs.Settings2;

/**
 * Helper class for managing GUI and data modifications to tariffs
 */

public class TariffDisplay {
    /**
     * Main activity whose views, tariff list, active rate, order and mode flags every method reads
     * and rewrites; this class keeps no tariff state of its own apart from the highlight fields
     * below.
     */
    public QuarotecMainActivity activity;
    /**
     * Set by setHighlight together with the matching color field; the text builders in this class
     * read the color strings, not these flags.
     */
    public boolean highlightFirst = false;
    public boolean highlightRate = false;
    public boolean highlightWait = false;
    /**
     * Font color for the per-minute time price in headers, white or red as set by setHighlight.
     */
    public String firstColor = "white";
    /**
     * Font color for the per-km or per-M distance rate segment.
     */
    public String rateColor = "white";
    /**
     * Font color for the waiting price segment that follows the " | " separator.
     */
    public String waitColor = "white";

    public TariffDisplay(QuarotecMainActivity activityParameter){
        this.activity = activityParameter;
    }

    /**
     * Replaces activity.tariffs with the day or the night list; the two checks are mutually
     * exclusive.
     */
    private void loadTariffs(boolean night, Settings2 preferences){
        System.out.println("RELOAD TARIFS FROM SETTINGS! NIGHT:" + night);
        if(night == false){ //Normal tariffs
            // Only the array reference is replaced; activeRate keeps its old value until a caller
            // picks an entry from the new list.
            activity.tariffs = preferences.getTariffs();
        }
        if(night == true){ //Night tariffs
            activity.tariffs = preferences.getNightTariffs();
        }
    }
    /**
     * Writes the shared tariff header; when the view is absent nothing changes, not even
     * visibility. GONE frees the header's layout space, unlike the INVISIBLE used in
     * setTariffText.
     */
    private void setTariffHeaderText(String text, boolean setVisibility, boolean isHtml){
        System.out.println("setTafiHeadeText:"+text);
        TextView textView = activity.findViewById(R.id.tarifheadertext);
        if(textView != null) {
            // With isHtml the text is parsed, so font tags carry the highlight colors; without it
            // any tags would appear as literal text.
            if (isHtml){
                Spanned data = Html.fromHtml(text);
                textView.setText(data, TextView.BufferType.SPANNABLE);
            }else{
                textView.setText(text);
            }

            if (setVisibility){
                textView.setVisibility(View.VISIBLE);
            }else{
                textView.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Shows the base fee of the chosen price mode in the daynight field and labels the btday
     * button with the mode to switch to, only when the taximode preference is true; that
     * preference is read here, not activity.taxiMode.
     */
    public void updateDayNightView(String text1, String btnText, double price){
        Settings2 apreferences = QuarotecMainActivity.preferences;
        if(apreferences.hasTrueValue("taximode") == true){
            try {
                TextView view = activity.findViewById(R.id.daynight);
                if(view != null) {
                    // Example: text1 from R.string.day and price 3.5 give that label, a space and
                    // "3.5" followed by the currency symbol; a whole price such as 4 prints as
                    // "4.0" because a double is concatenated.
                    view.setText(text1 + " " + price + AppUtils2.currencySymbol(apreferences.getStringOr("taxicurrency", "EUR")));
                }
                Button btn = activity.findViewById(R.id.btday);
                if(btn != null){
                    btn.setText(btnText);
                }
                // Resets the nostartfee preference to false on every call that gets this far,
                // before refreshPriceMode's following updateGui reads that flag; any exception in
                // this block is dropped without logging.
                QuarotecMainActivity.preferences.setBooleanAsString("nostartfee", false);
            }catch (Exception ex){}//Ignore exception

        }
    }
    /**
     * Selects the active tariff order and shows it. With reloadUsed false the order steps forward,
     * with true it is set to order. priceMode 20 picks the night list, any other value the day
     * list. skipDayNightUpdate false only forces the header visible in taxi mode.
     */
    public void changeTariff(boolean reloadUsed, int order, boolean skipDayNightUpdate, int priceMode){
        Log.e("changeTarif", "START REQUEST:" + order);
        System.out.println("CURRENT ACTIVE:" + activity.activeRate);
        System.out.println("CURRENT ACTIVE RATEORDER:" + activity.activeRateNum);
        boolean night = false; //If disabled use night=false (normal active tariffs)
        if(priceMode == 20) {
            night = true;
        }

        // These values are read before the fixed-price return, so the preference reads happen even
        // when no tariff changes.
        boolean waitPriceMode = QuarotecMainActivity.preferences.hasTrueValue("autowaitmode");
        String currency = QuarotecMainActivity.preferences.getStringOr("taxicurrency", "EUR");
        String currency2 = AppUtils2.currencySymbol(currency);
        // Wait price text is the double plus the symbol, e.g. 0.5 becomes "0.5" with the symbol
        // appended; it is the same for all four orders.
        String waitPrice = QuarotecMainActivity.preferences.getDoublePref("taxiwaitingprice") + currency2; //Get wait price

        // A fixed price returns before the tariff list is reloaded and before activeRateNum moves. A
        // tariff step taken during a fixed price therefore neither advances nor saves the order.
        if(activity.fixedPrice){
            //No updates for fixed price
            Log.e("changeTarif", "FIXED RETURN!");
            return;
        }
        // Replaces the whole array, so the tariffs[n] read below always comes from the list
        // matching priceMode.
        if(night == false) {
            Log.e("changeTarif", "Normal List");
            activity.tariffs = QuarotecMainActivity.preferences.getTariffs();

        }
        if(night == true){
            Log.e("changeTarif", "Night List");
            activity.tariffs = QuarotecMainActivity.preferences.getNightTariffs();
        }
        if(skipDayNightUpdate == false){
            if(activity.taxiMode == true) {
                try {
                    TextView view2 = activity.findViewById(R.id.tarifheadertext);
                    // A missing header view throws here; the exception is reported through the
                    // activity and the method carries on.
                    view2.setVisibility(View.VISIBLE);
                } catch (Exception aEx) {
                    activity.reportError(aEx.toString(), "tarifheadertext");
                }
            }

        }
        // Stepping wraps after the fourth tariff: order 3 becomes 4, and 4 becomes 5 and then 1.
        // An order of 0 steps to 1.
        if(reloadUsed == false){
            activity.activeRateNum++;
            if(activity.activeRateNum > 4) {
                activity.activeRateNum = 1;
            }
        }
        if(reloadUsed == true){
            System.out.println("FORCED! " + order + " OLD ORDER:" + activity.activeRateNum);
            // A forced order above 4 falls back to 1, e.g. 7 becomes 1. An order of 0 or below
            // passes unchanged, matches no case of the switch, and leaves activeRate and the
            // header as they were while still being saved.
            activity.activeRateNum = order;
            if(activity.activeRateNum > 4) {
                activity.activeRateNum = 1;
            }
            System.out.println("NEW ORDER " + activity.activeRateNum);
        }
        System.out.println("ACTIVE ORDER AFTER CHANGE:" + activity.activeRateNum);
        //Save current tariff order
        QuarotecMainActivity.preferences.setIntPref("activeratenum", activity.activeRateNum);

        // Orders 1 to 4 read tariffs[0] to tariffs[3], so the loaded tariff list must hold
        // at least four entries.
        switch(activity.activeRateNum){
            // Each case follows the same steps: record the order in pendingCurodo, take the rate,
            // rebuild the header via setTariffText, save the rate and broadcast, then in taxi mode
            // overwrite the daynight field and header via showTariffInfo, so the showTariffInfo
            // text is what stays visible.
            case 1:
                System.out.println("ACTIVE 1 " + activity.activeRate);
                activity.pendingCurodo = 1;
                activity.activeRate = activity.tariffs[0];
                // setTariffText runs with reload false, so it keeps the rate just taken from the
                // list and builds its header from activeRateNum and activeRate.
                setTariffText(false,0.0, QuarotecMainActivity.preferences, priceMode);
                QuarotecMainActivity.preferences.setDoublePref("activerate", activity.activeRate); //Save this active rate (to prevent startup fee )
                sendActiveFareBroadcast(); //Update active rate for service
                if(activity.taxiMode == true) {
                    System.out.println("ACTIVE 1 TAXI TO " + activity.activeRate);
                    try {
                        // baseTariffText also rereads taxipricemode into activity.priceMode, so
                        // the daynight field shows the base fee of the stored mode, which can
                        // differ from the priceMode argument.
                        String tarifViewText = baseTariffText();
                        String tarifViewText2="";

                        if(QuarotecMainActivity.preferences.isMetric()){
                            // Example with rate 1.2 and a white rateColor: a white font tag, the
                            // tarif_1 string, " 1.2", the symbol and "/km"; non-metric units end
                            // in "/M" instead.
                            tarifViewText2 = "<font color='" + rateColor + "'>" + activity.getString(R.string.tarif_1) + " " + activity.activeRate + currency2 + "/km</font>";
                        }else{
                            tarifViewText2 = "<font color='" + rateColor + "'>" + activity.getString(R.string.tarif_1) + " " + activity.activeRate + currency2 + "/M</font>";
                        }
                        if(waitPriceMode == true){
                            tarifViewText2 = tarifViewText2 + " | " + "<font color='" + waitColor + "'>"  + waitPrice + "/min" + "</font>";
                        }
                        // Arguments: header text, header visible, keep that text, base fee in
                        // daynight, daynight visible, clock hidden; hiding the clock here also
                        // undoes a clock that setTariffText may have shown.
                        showTariffInfo(tarifViewText2, true, false, tarifViewText, true, false);
                    } catch (Exception aEx) {
                        Log.e("changeTarif", aEx.toString());
                    }
                }
                break;
            case 2:
                System.out.println("ACTIVE 2 " + activity.activeRate);
                activity.pendingCurodo = 2;
                // tariffs[1] is the second entry; the remaining steps match order 1.
                activity.activeRate = activity.tariffs[1];
                setTariffText(false,0.0, QuarotecMainActivity.preferences, priceMode);
                QuarotecMainActivity.preferences.setDoublePref("activerate", activity.activeRate); //Save this active rate (to prevent startup fee )
                sendActiveFareBroadcast(); //Update active rate for service

                if(activity.taxiMode == true) {
                    System.out.println("ACTIVE 2 TAXI TO " + activity.activeRate);
                    try {
                        String tarifViewText = baseTariffText();
                        String tarifViewText2="";
                        if(QuarotecMainActivity.preferences.isMetric()){
                            tarifViewText2 = "<font color='" + rateColor + "'>" + activity.getString(R.string.tarif_2) + " " + activity.activeRate + currency2 + "/km</font>";
                        }else{
                            tarifViewText2 = "<font color='" + rateColor + "'>" + activity.getString(R.string.tarif_2) + " " + activity.activeRate + currency2 + "/M</font>";
                        }
                        if(waitPriceMode == true){
                            tarifViewText2 = tarifViewText2 + " | " + "<font color='" + waitColor + "'>"  + waitPrice + "/min" + "</font>";
                        }
                        showTariffInfo(tarifViewText2, true, false, tarifViewText, true, false);
                    } catch (Exception aEx) {
                        Log.e("changeTarif", aEx.toString());
                    }
                }
                break;
            case 3:
                System.out.println("ACTIVE 3 " + activity.activeRate);
                activity.pendingCurodo = 3;
                activity.activeRate = activity.tariffs[2];
                setTariffText(false,0.0, QuarotecMainActivity.preferences, priceMode);
                QuarotecMainActivity.preferences.setDoublePref("activerate", activity.activeRate); //Save this active rate (to prevent startup fee )
                // For orders 3 and 4 the broadcast is sent after the screen update rather than
                // before it; the saved activerate is already current at both points.
                if(activity.taxiMode == true) {
                    System.out.println("ACTIVE 3 TAXI TO " + activity.activeRate);
                    try {
                        String tarifViewText = baseTariffText();
                        String tarifViewText2="";

                        if(QuarotecMainActivity.preferences.isMetric()){
                            tarifViewText2 = "<font color='" + rateColor + "'>" + activity.getString(R.string.tarif_3) + " " + activity.activeRate + currency2 + "/km</font>";
                        }else{
                            tarifViewText2 = "<font color='" + rateColor + "'>" + activity.getString(R.string.tarif_3) + " " + activity.activeRate + currency2 + "/M</font>";
                        }
                        if(waitPriceMode == true){
                            tarifViewText2 = tarifViewText2 + " | " + "<font color='" + waitColor + "'>"  + waitPrice + "/min" + "</font>";
                        }
                        showTariffInfo(tarifViewText2, true, false, tarifViewText, true, false);
                    } catch (Exception aEx) {
                        Log.e("changeTarif", aEx.toString());
                    }
                }
                sendActiveFareBroadcast(); //Update active rate for service
                break;
            case 4:
                System.out.println("ACTIVE 4 TO " + activity.activeRate);
                activity.pendingCurodo = 4;
                // tariffs[3] is the last entry this method reads; further entries of the list are
                // never shown here.
                activity.activeRate = activity.tariffs[3];
                setTariffText(false,0.0, QuarotecMainActivity.preferences, priceMode);
                QuarotecMainActivity.preferences.setDoublePref("activerate", activity.activeRate); //Save this active rate (to prevent startup fee )
                if(activity.taxiMode == true) {
                    try {
                        String tarifViewText = baseTariffText();
                        String tarifViewText2="";

                        if(QuarotecMainActivity.preferences.isMetric()){
                            tarifViewText2 = "<font color='" + rateColor + "'>" + activity.getString(R.string.tarif_4) + " " + activity.activeRate + currency2 + "/km</font>";
                        }else{
                            tarifViewText2 = "<font color='" + rateColor + "'>" + activity.getString(R.string.tarif_4) + " " + activity.activeRate + currency2 + "/M</font>";
                        }
                        if(waitPriceMode == true){
                            tarifViewText2 = tarifViewText2 + " | " + "<font color='" + waitColor + "'>"  + waitPrice + "/min" + "</font>";
                        }
                        showTariffInfo(tarifViewText2, true, false, tarifViewText, true, false);
                    } catch (Exception aEx) {
                        Log.e("changeTarif", aEx.toString());
                    }
                }
                sendActiveFareBroadcast(); //Update active rate for service
                break;
        }
        Log.e("changeTarif", "ACTIVE END:" + activity.activeRate);
    }

    /**
     * Sets the daynight field, clock icon and tariff header in one go. The daynight and clock
     * views are used without null checks; if either is missing, the exception is logged and the
     * header steps after it are skipped.
     */
    public void showTariffInfo(String tarifview, Boolean show, Boolean dontSetText, String normaali, boolean show2, boolean clock) {
        try {
            TextView view = activity.findViewById(R.id.daynight);//Find price field
            view.setText(normaali);

            if (show2 == true) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }

            ImageView imgView = activity.findViewById(R.id.clock);
            if (clock == true) {
                imgView.setVisibility(View.VISIBLE);
            } else {
                imgView.setVisibility(View.GONE);
            }

            TextView tarifTextView = activity.findViewById(R.id.tarifheadertext);
            if (tarifTextView != null) {
                // tarifview is always parsed as HTML; an empty string leaves the header blank.
                Spanned ruudunteksti = Html.fromHtml(tarifview);
                tarifTextView.setText(ruudunteksti, TextView.BufferType.SPANNABLE);
            }

            if(tarifTextView != null) {
                if (show == true) {
                    tarifTextView.setVisibility(View.VISIBLE);
                } else {
                    tarifTextView.setVisibility(View.GONE);
                }
            }

            // When dontSetText is true the header text written above is replaced with
            // normalTariffText(), which is why updateGui passes an empty tarifview together with
            // it.
            if (dontSetText == true && tarifTextView != null) {
                tarifTextView.setText(Html.fromHtml(normalTariffText()), TextView.BufferType.SPANNABLE);
            }
        }catch (Exception ex){
            Log.e("EXTRAS",ex.toString());
        }
    }
    /**
     * Returns the base-fee label for the stored price mode and, as a side effect, writes that mode
     * into activity.priceMode without correcting an unknown value in the preferences.
     */
    public String baseTariffText(){
        activity.priceMode = QuarotecMainActivity.preferences.getIntPref("taxipricemode"); //Get taxi price mode
        switch (activity.priceMode) {
            // Mode 10 shows the day base fee, 20 the night base fee, 30 a fixed zero, and any
            // other value falls back to the day base fee.
            case 10: {
                double day = QuarotecMainActivity.preferences.getDoublePref("taxibaseprice");
                return activity.getString(R.string.day) + " " + day + AppUtils2.currencySymbol(QuarotecMainActivity.preferences.getStringOr("taxicurrency", "EUR"));
            }
            case 20: {
                double day = QuarotecMainActivity.preferences.getDoublePref("taxibasenightprice");
                return activity.getString(R.string.night) + " " + day + AppUtils2.currencySymbol(QuarotecMainActivity.preferences.getStringOr("taxicurrency", "EUR"));
            }
            case 30: {
                // The literal 0.00 is a double, so the text reads "0.0" before the symbol.
                return activity.getString(R.string.other) + " " + 0.00 + AppUtils2.currencySymbol(QuarotecMainActivity.preferences.getStringOr("taxicurrency", "EUR"));
            }
            default: {
                double day = QuarotecMainActivity.preferences.getDoublePref("taxibaseprice");
                return activity.getString(R.string.day) + " " + day + AppUtils2.currencySymbol(QuarotecMainActivity.preferences.getStringOr("taxicurrency", "EUR"));
            }
        }
    }
    /**
     * Builds the HTML tariff line from activeRateNum and the current activeRate without reading
     * the tariff list, so the rate must already be set, e.g. by changeTariff or by a custom
     * distance fee in updateGui.
     */
    public String normalTariffText(){
        Log.e("EXTRAS", "getNormalTarifText");
        String currency2 = AppUtils2.currencySymbol(QuarotecMainActivity.preferences.getStringOr("taxicurrency", "EUR"));
        boolean waitPriceMode = QuarotecMainActivity.preferences.hasTrueValue("autowaitmode");
        String waitPrice = QuarotecMainActivity.preferences.getDoublePref("taxiwaitingprice") + currency2; //Get wait price


        String teksti = "";

        // Orders 1 to 4 differ only in the label string; the waiting segment is appended when
        // autowaitmode is true, as " | " followed by the wait price and "/min" in waitColor.
        switch(activity.activeRateNum){
            case 1:
                if(QuarotecMainActivity.preferences.isMetric()){
                    teksti = "<font color='" + rateColor + "'>" + activity.getString(R.string.tarif_1) + " " + activity.activeRate + currency2 + "/km</font>";
                }else {
                    teksti = "<font color='" + rateColor + "'>" + activity.getString(R.string.tarif_1) + " " + activity.activeRate + currency2 + "/M</font>";
                }
                if(waitPriceMode == true){
                    teksti = teksti + " | "+ "<font color='" + waitColor + "'>" + waitPrice + "/min" + "</font>";
                }
                return teksti;
            case 2:
                System.out.println("ACTIVE 2 " + activity.activeRate);
                if(QuarotecMainActivity.preferences.isMetric()){
                    teksti = "<font color='" + rateColor + "'>" + activity.getString(R.string.tarif_2) + " " + activity.activeRate + currency2 + "/km</font>";
                }else{
                    teksti = "<font color='" + rateColor + "'>" + activity.getString(R.string.tarif_2) + " " + activity.activeRate + currency2 + "/M</font>";
                }
                if(waitPriceMode == true){
                    teksti = teksti + " | "+ "<font color='" + waitColor + "'>" + waitPrice + "/min" + "</font>";
                }
                return teksti;
            case 3:
                if(QuarotecMainActivity.preferences.isMetric()){
                    teksti = "<font color='" + rateColor + "'>" + activity.getString(R.string.tarif_3) + " " + activity.activeRate + currency2 + "/km</font>";
                }else {
                    teksti = "<font color='" + rateColor + "'>" + activity.getString(R.string.tarif_3) + " " + activity.activeRate + currency2 + "/M</font>";
                }
                if(waitPriceMode == true){
                    teksti = teksti + " | "+ "<font color='" + waitColor + "'>" + waitPrice + "/min" + "</font>";
                }
                return teksti;
            case 4:
                if(QuarotecMainActivity.preferences.isMetric()){
                    teksti = "<font color='" + rateColor + "'>" + activity.getString(R.string.tarif_4) + " " + activity.activeRate + currency2 + "/km</font>";
                }else {
                    teksti = "<font color='" + rateColor + "'>" + activity.getString(R.string.tarif_4) + " " + activity.activeRate + currency2 + "/M</font>";
                }
                if(waitPriceMode == true){
                    teksti = teksti + " | "+ "<font color='" + waitColor + "'>" + waitPrice + "/min" + "</font>";
                }
                return teksti;
            // Any order outside 1 to 4, including 0 before the first step, yields an empty string,
            // which leaves the header blank when passed on.
            default:
                Log.e("EXTRAS","getNormalTarifText:"+teksti);
                return "";
        }
    }

    /**
     * Rebuilds the header, start-fee field and clock for the current flags. It loads the day or
     * night list, saves activeRate as it stands before this call, lets setTariffText draw a
     * default header, and in taxi mode overwrites it through two chains of if and else-if whose
     * later writes win.
     */
    public void updateGui(Settings2 preferences, boolean night, double newfee){
        System.out.println("UPDATE GUI "+ activity.activeRate + " Night:" + night + " Rate:" + newfee);
        //Load correct rates from settings
        loadTariffs(night,preferences);
        //Save current active rate
        preferences.setDoublePref("activerate", activity.activeRate);

        System.out.println("UPDATE GUI2 "+ activity.activeRate);
        setTariffText(false, 0.0, preferences, activity.priceMode);
        System.out.println("UPDATE GUI3 "+ activity.activeRate);

        if(activity.taxiMode == true) {
            // Time price is the day value, the night value when night is true, and the custom time
            // fee instead of either when customtimefee is on, e.g. custom on with 0.4 gives 0.4 in
            // both modes.
            double price = preferences.getDoublePref("taxitimeprice");
            if (night == true) {
                price = preferences.getDoublePref("taxitimepricenight");
            }
            boolean timPriceMode = preferences.hasTrueValue("timebased");
            boolean custonTimeAndDistance = preferences.hasTrueValue("timeanddistance");
            boolean nostartfee = preferences.hasTrueValue("nostartfee"); //Get no start fee flag
            boolean customdistancefee = preferences.hasTrueValue("customdfeeenabed");
            // Read with a 0.0 default, so a custom distance fee with no stored value shows a rate
            // of 0.0.
            double customfistancefee = preferences.getDoubleOr("customfistancefee",0.0);
            boolean custonStartFee = preferences.hasTrueValue("customstarfeeenabled");
            boolean distanceFeeEnabled = preferences.hasTrueValue("distancefeeenabled");
            String currency = preferences.getStringOr("taxicurrency", "EUR");
            String currency2 = AppUtils2.currencySymbol(currency);
            boolean waitPriceMode = preferences.hasTrueValue("autowaitmode");
            String waitPrice = preferences.getDoublePref("taxiwaitingprice") + currency2;
            boolean customtimefeemode = preferences.hasTrueValue("customtimefee");
            double customtimefeevalue = preferences.getDoubleOr("customtimefeevalue", 0.0);

            if (customtimefeemode == true) {
                price = customtimefeevalue;
            }
            System.out.println("UPDATE GUI customdistancefee:" + customdistancefee);
            System.out.println("UPDATE GUI CustonStartFee:" + custonStartFee);
            System.out.println("UPDATE GUI TimePriceMode:" + timPriceMode);
            System.out.println("UPDATE GUI DisanceFeeEnabled:" + distanceFeeEnabled);
            System.out.println("UPDATE GUI TimeAndDistancePriceMode:" + custonTimeAndDistance);
            System.out.println("UPDATE GUI CustonTimeFee:" + customtimefeevalue);
            System.out.println("UPDATE GUI CustomTimeFeeEnabled:" + customtimefeemode);

            //CUSTOM TIME PRICE ONLY
            if(timPriceMode == true) {
                // First chain: time-only pricing takes precedence over every other flag in this
                // chain; with autowaitmode the header is written twice, the second text adding the
                // wait price.
                System.out.println("Normal time price mode " + price);
                setTariffHeaderText("<font color='"+ firstColor + "'>" + price + currency2 + "/min</font>", true, true);
                //Wait price
                if (waitPriceMode == true) {
                    setTariffHeaderText("<font color='"+ firstColor + "'>" + price + currency2 + "/min</font> | " + "<font color='"+ waitColor + "'>" + waitPrice + "/min" + "</font>", true, true);
                }
                ImageView imgView = activity.findViewById(R.id.clock);
                imgView.setVisibility(View.VISIBLE);
            //TIME AND DISTANCE
            }else if (custonTimeAndDistance == true && custonStartFee == false) {
                // Time and distance without a custom start fee. The custom distance fee, when on,
                // replaces activeRate in memory, so later text builders show it too.
                System.out.println("Normal timeAndDistance price mode:" + activity.activeRate + " CustomDisfee:" + customdistancefee);
                //If custom distance price is enabled, use it
                if (customdistancefee == true) {
                    activity.activeRate = customfistancefee;
                }
                //Is metric
                if (preferences.isMetric()) {
                    String metrText = "<font color='"+ firstColor + "'>" + price + currency2 + "/min</font> + " + "<font color='"+ rateColor + "'>" + activity.activeRate + currency2 + "/km</font>";
                    //Wait price
                    if (waitPriceMode == true) {
                        metrText = metrText + " | " + "<font color='" + waitColor + "'>" + waitPrice + "/min" + "</font>";
                    }
                    setTariffHeaderText(metrText, true, true);
                    //Imperial
                } else {
                    String metrText = "<font color='"+ firstColor + "'>" + price + currency2 + "/min</font> + " + "<font color='"+ rateColor + "'>" + activity.activeRate + currency2 + "/M</font>";
                    //Wait price
                    if (waitPriceMode == true) {
                        metrText = metrText + " | " + "<font color='" + waitColor + "'>" + waitPrice + "/min" + "</font>";
                    }
                    setTariffHeaderText(metrText, true, true);
                }
                ImageView imgView = activity.findViewById(R.id.clock);
                imgView.setVisibility(View.VISIBLE);
                // INVISIBLE hides the start fee but keeps its space, so the rest of the layout
                // does not shift.
                if (nostartfee == true) {
                    TextView view = activity.findViewById(R.id.daynight);
                    view.setVisibility(View.INVISIBLE);
                }
            //Fixed price mode
            }else if(activity.fixedPrice == true) {
                // Only reached when neither time branch above applies: the fixed header goes into
                // the daynight field and the tariff header is hidden.
                showTariffInfo("", false, false, activity.getString(R.string.fixedheader), true, false);
            //Distance fee mode
            }else if(timPriceMode == false && custonStartFee == false) {
             // Plain distance pricing: changeTariff with reloadUsed true keeps the current order
             // and reloads its rate from the list loaded above, replacing any earlier custom
             // distance rate. changeTariff does not call back into updateGui.
             changeTariff(true, activity.activeRateNum, false, activity.priceMode);
            }
            // The ifs from here run after the first chain whichever branch it took. This one and
            // the next cover no start fee with no custom options: distance fee off leaves an empty
            // visible header and hides daynight with GONE; distance fee on fills the header from
            // normalTariffText.
            if(nostartfee == true && customdistancefee == false && custonStartFee == false && custonTimeAndDistance == false && distanceFeeEnabled == false) {
                showTariffInfo("",true, false, "", false, false);
            }
            if(nostartfee == true && customdistancefee == false && custonStartFee == false && custonTimeAndDistance == false && distanceFeeEnabled == true) {
                showTariffInfo("",true, true, "", false, false);
            }
            // This if heads the second chain; its else-if branches only run when this
            // no-start-fee, custom-distance case does not apply, e.g. whenever nostartfee is
            // false.
            if(nostartfee == true && customdistancefee == true && custonStartFee == false && custonTimeAndDistance == false && distanceFeeEnabled == true) {
                TextView view = activity.findViewById(R.id.daynight);
                if(view != null){
                    // The text is cleared as well as hidden, so a start fee written earlier in
                    // this call is not left in the field.
                    view.setText("");
                    view.setVisibility(View.INVISIBLE);
                }
                //If custom distance price is enabled, use it
                if (customdistancefee == true) {
                    activity.activeRate = customfistancefee;
                }
                //Is metric
                if (preferences.isMetric()) {
                    String metrText = "<font color='"+ rateColor + "'>" + activity.activeRate + currency2 + "/km</font>";
                    //Wait price
                    if (waitPriceMode == true) {
                        metrText = metrText + " | " + "<font color='" + waitColor + "'>" + waitPrice + "/min" + "</font>";
                    }
                    setTariffHeaderText(metrText, true, true);
                    //Imperial
                } else {
                    String metrText = "<font color='"+ rateColor + "'>" + activity.activeRate + currency2 + "/M</font>";
                    //Wait price
                    if (waitPriceMode == true) {
                        metrText = metrText + " | " + "<font color='" + waitColor + "'>" + waitPrice + "/min" + "</font>";
                    }
                    setTariffHeaderText(metrText, true, true);
                }
            //if USE CUSTOM FEE!
            }else if (customdistancefee == true && timPriceMode == false && custonStartFee == false) {
                //If custom distance price is enabled, use it
                if (customdistancefee == true) {
                    // Custom distance fee without start fee or time pricing: rate replaced,
                    // rate-only header, clock hidden.
                    activity.activeRate = customfistancefee;
                }
                updateRateView(preferences, waitPriceMode, currency2, waitPrice);
                ImageView imgView = activity.findViewById(R.id.clock);
                imgView.setVisibility(View.GONE);
                //Start fee without distance fee
            }else if (custonStartFee == true && customdistancefee == false && timPriceMode == false && distanceFeeEnabled == false) {
                // Custom start fee with distance fee off: the header shows activeRate as last set,
                // and daynight gets the start fee label with the customstartfee value, e.g. 2.5
                // gives the label, " 2.5" and the symbol.
                ImageView imgView = activity.findViewById(R.id.clock);
                imgView.setVisibility(View.GONE);
                if(customdistancefee == true) {
                    activity.activeRate = 0.0;
                }
                updateRateView(preferences, waitPriceMode, currency2, waitPrice);
                //Start fee text
                TextView view = activity.findViewById(R.id.daynight);
                view.setText("");
                double startFeeNow = preferences.getDoubleOr("customstartfee", 0.0);
                System.out.println("update gui " + startFeeNow);
                // getText returns a CharSequence, and concatenation turns it into plain text, so
                // any styling in the resource is dropped.
                view.setText(activity.getText(R.string.startfee) + " " + startFeeNow + currency2);

            //Time and distance price mode && custonStartFee == true
            } else if (custonStartFee == true && customdistancefee == false && custonTimeAndDistance == true && distanceFeeEnabled == true) {
                // Time and distance with a custom start fee and distance fee on: the header shows
                // the time price plus activeRate, and daynight is made visible with the start fee,
                // overriding an INVISIBLE set through setTariffText's updateStartFeeVisibility
                // call.
                ImageView imgView = activity.findViewById(R.id.clock);
                imgView.setVisibility(View.VISIBLE);
                updateTimeRateView(preferences, waitPriceMode, currency2, waitPrice, price);
                //Start fee text
                TextView view = activity.findViewById(R.id.daynight);
                view.setVisibility(View.VISIBLE);
                double startFeeNow = preferences.getDoubleOr("customstartfee", 0.0);
                view.setText(activity.getString(R.string.startfee) + " " + startFeeNow + currency2);
            //Time price mode && custonStartFee == true
        } else if (custonStartFee == true && customdistancefee == false && timPriceMode == true) {
                // Time-only with a custom start fee: this writes the time price plus activeRate,
                // and because it runs after the first chain it overwrites that chain's time-only
                // header.
                ImageView imgView = activity.findViewById(R.id.clock);
                imgView.setVisibility(View.VISIBLE);
                updateTimeRateView(preferences, waitPriceMode, currency2, waitPrice, price);
                //Start fee text
                TextView view = activity.findViewById(R.id.daynight);
                view.setVisibility(View.VISIBLE);
                double startFeeNow = preferences.getDoubleOr("customstartfee", 0.0);
                view.setText(activity.getString(R.string.startfee) + " " + startFeeNow + currency2);
            //Start fee and distance fee
        } else if (custonStartFee == true && customdistancefee == false && timPriceMode == false && custonTimeAndDistance == false && distanceFeeEnabled == true) {
                // Start fee with the plain distance fee: the header uses activeRate as it stood
                // before this call, since the changeTariff branch in the first chain requires no
                // custom start fee.
                ImageView imgView = activity.findViewById(R.id.clock);
                imgView.setVisibility(View.GONE);
                updateRateView(preferences, waitPriceMode, currency2, waitPrice);
                //Start fee text
                TextView view = activity.findViewById(R.id.daynight);
                view.setVisibility(View.VISIBLE);
                double startFeeNow = preferences.getDoubleOr("customstartfee", 0.0);
                view.setText(activity.getString(R.string.startfee) + " " + startFeeNow + currency2);
            //Start fee and custom distance fee and time and distance
            } else if (custonStartFee == true && customdistancefee == true && timPriceMode == false && custonTimeAndDistance == true) {
                // Start fee, custom distance fee and time and distance: the custom fee replaces
                // activeRate before the time-and-rate header is built.
                ImageView imgView = activity.findViewById(R.id.clock);
                imgView.setVisibility(View.VISIBLE);
                //If custom distance price is enabled, use it
                if (customdistancefee == true) {
                    activity.activeRate = customfistancefee;
                }
                updateTimeRateView(preferences, waitPriceMode, currency2, waitPrice, price);
                //Start fee text
                TextView view = activity.findViewById(R.id.daynight);
                view.setVisibility(View.VISIBLE);
                double startFeeNow = preferences.getDoubleOr("customstartfee", 0.0);
                System.out.println("update gui " + startFeeNow);
                view.setText(activity.getString(R.string.startfee) + " " + startFeeNow + currency2);
            //Start fee and custom distance fee
            } else if (custonStartFee == true && customdistancefee == true && timPriceMode == false && custonTimeAndDistance == false) {
                // Start fee with a custom distance fee only: rate header with the custom fee,
                // clock hidden, start fee shown.
                ImageView imgView = activity.findViewById(R.id.clock);
                imgView.setVisibility(View.GONE);
                //If custom distance price is enabled, use it
                if (customdistancefee == true) {
                    activity.activeRate = customfistancefee;
                }
                updateRateView(preferences, waitPriceMode, currency2, waitPrice);
                //Start fee text
                TextView view = activity.findViewById(R.id.daynight);
                view.setVisibility(View.VISIBLE);
                double startFeeNow = preferences.getDoubleOr("customstartfee", 0.0);
                System.out.println("update gui " + startFeeNow);
                view.setText(activity.getString(R.string.startfee) + " " + startFeeNow + currency2);
            }
        }
    }

    /**
     * Runs its steps only in taxi mode. refreshPriceMode already calls updateGui for the stored
     * price mode, and the second updateGui call rebuilds the header again. Its night argument
     * decides which tariff list is left in activity.tariffs. The extra fee line is then
     * rebuilt from the saved "extrafee" list, joined with single spaces; an empty list leaves the
     * field empty.
     */
    public void reloadTariff(boolean reloadUsed, double newfee, double newfee2){
        System.out.println("Reload:"+newfee2);
        //Update time tariff
        if(activity.taxiMode == true) {
            refreshPriceMode();
            updateGui(QuarotecMainActivity.preferences, activity.priceMode == 20, newfee2);
        }
        //Refresh extra fee list if enabled
        if(activity.taxiMode == true) {
            // The stored list replaces activity.extraFeeList, so entries held in memory but not
            // saved under "extrafee" are dropped here.
            activity.extraFeeList = QuarotecMainActivity.preferences.getStringList("extrafee");//Get saved list
            TextView tView = activity.findViewById(R.id.exrainfo);//Find extra fee info

            String itemsline = "";
            if (tView != null) {
                tView.setText("");
            }
            // Example: ["Bag", "Pet"] gives "Bag Pet"; unlike updateExtraFeeInfo, no minimum fee
            // is appended here.
            for (String item11 : activity.extraFeeList) {
                System.out.println("RESTORE:" + item11);
                if (itemsline.length() > 0) {
                    itemsline = itemsline + " " + item11;
                } else {
                    itemsline = item11;
                }
            }
            if (tView != null) {
                tView.setText(itemsline); //Set extra info items
            }
        }
    }

    /**
     * In taxi mode, shows or hides the start-fee field from the nostartfee preference and then
     * makes the tariff header visible; a missing view is reported and logged, and if daynight was
     * the missing one the header step is skipped.
     */
    public void updateStartFeeVisibility(){
        if(activity.taxiMode == true) {
            boolean nostartfee = QuarotecMainActivity.preferences.hasTrueValue("nostartfee");
            try {
                TextView view = activity.findViewById(R.id.daynight);
                if (nostartfee == true) {
                    // INVISIBLE rather than GONE keeps the field's space in the layout.
                    view.setVisibility(View.INVISIBLE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
                TextView tview = activity.findViewById(R.id.tarifheadertext);
                tview.setVisibility(View.VISIBLE);
            } catch (Exception aEx) {
                activity.reportError(aEx.toString(), "EXTRAS");
                Log.e("EXTRAS",aEx.toString());
            }
        }
    }

    /**
     * Sends an in-process broadcast through LocalBroadcastManager with state "activefare". The
     * action depends on isOdb, so only a receiver registered for the matching action gets it, and
     * the intent carries just the state extra, not the rate value.
     */
    public void sendActiveFareBroadcast(){
        Intent message = new Intent();
        if (QuarotecMainActivity.preferences.isOdb() == true) {
            message.setAction("com.syrazo.taximetter.obdservice.quarotec");
        } else {
            message.setAction("com.syrazo.taximetter.gpsservice.quarotec");
        }
        message.putExtra("state", "activefare");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(message);
    }
    /**
     * Adds text to apulist when absent, or removes its first equal entry, then shows the list
     * joined with spaces plus an optional minimum fee and saves the list under "extrafee". apulist
     * is changed in place, so the caller's list holds the result.
     */
    public void updateExtraFeeInfo(String text, boolean remove, ArrayList<String> apulist, Settings2 preferences, double minFee){
        int element = 0;
        TextView view = activity.findViewById(R.id.exrainfo);//Find extra fee info
        try {
            // Adding skips duplicates: the element flag becomes 1 on any equal entry, so adding
            // "A" to ["A"] leaves the list unchanged.
            if(remove == false){
                element = 0;
                for (String item : apulist) {
                    if (item.equals(text)) {
                        element = 1;
                    }
                }
                //If this item not exists in the arry
                if (element == 0) {
                    System.out.println("APPEND " + text);
                    apulist.add(text);
                }
            }else {
                //REMOVE!
                element = 0;
                for (String item : apulist) {
                    if (item.equals(text)) {
                        System.out.println("REMOVE " + text);
                        // element is an int, so List.remove(int) removes by index; element counts
                        // positions, so removing "B" from ["A", "B"] removes index 1.
                        apulist.remove(element);
                        //Stop iterating the modified list
                        break;
                    }
                    element++;
                }
            }
            String itemsline ="";
            //Generate string from items
            for(String item : apulist){
               if(itemsline.length() > 0){
                   itemsline  = itemsline + " " + item;
               }else {
                   itemsline = item;
               }
            }
            //Minimum fee
            if(minFee > 0.0){
                // Example: ["A"] with minFee 5.0 shows "A", a space, the minfeeheader string, a
                // space and "5.0"; with an empty list the line starts with a space. A minFee of
                // zero or below adds nothing.
                itemsline  = itemsline + " " + activity.getString(R.string.minfeeheader) + " " + minFee;
            }
            if(view != null) {
                view.setText(itemsline); //Set extra info items
            }
        }catch (Exception ex){
            // Failures are only logged; the list is still saved afterwards, including any change
            // made before the failure.
            Log.e("TaxiMetter",ex.toString());
        }
        //Save to preferences
        preferences.setStringList("extrafee", apulist);
    }
    /**
     * Stores the three highlight flags, maps each to red or white for the HTML builders, then
     * redraws through updateGui with the night list only when priceMode is 20.
     */
    public void setHighlight(boolean hazardFirst,boolean hazardRate,boolean hazardWait, int priceMode, double newFee){
        System.out.println("setHighLight "+newFee);
        //first on red?
        highlightFirst = hazardFirst;
        // The else-if tests the only other boolean value, so each color is reset to white whenever
        // its flag is false.
        if(hazardFirst == true){
            firstColor = "red";
        }else if(hazardFirst == false){
            firstColor = "white";
        }
        //rate on red?
        highlightRate = hazardRate;
        if(hazardRate == true){
            rateColor = "red";
        }else if(hazardRate == false){
            rateColor = "white";
        }
        //wait on red?
        highlightWait = hazardWait;
        if(hazardWait == true){
            waitColor = "red";
        }else if(hazardWait == false){
            waitColor = "white";
        }
        boolean night = false;
        //if priceMode == night
        if(priceMode == 20){
            night =true;
        }
        updateGui(QuarotecMainActivity.preferences, night, newFee);
    }

    /**
     * Update header amd textview for current active fare rate
     * @param reload - Reload active fare?
     * @param inputRate - Rate from reload function
     * @param preferences - Preferences class instance
     * @param priceMode - Day, night or other tariff selected?
     */
    public void setTariffText(boolean reload, double inputRate, Settings2 preferences, int priceMode){
        // Flags are read fresh on each call, so a setting changed elsewhere applies at the next
        // redraw.
        boolean usetimeprice = preferences.hasTrueValue("timebased");
        boolean custontimeanddistance = preferences.hasTrueValue("timeanddistance");
        boolean custonstartfeeenabled = preferences.hasTrueValue("customstarfeeenabled");
        TextView view2 = activity.findViewById(R.id.tarifheadertext);
        boolean night = false;
        if(priceMode == 20){
            night = true;
        }
        //Default currency.
        boolean waitPriceMode = QuarotecMainActivity.preferences.hasTrueValue("autowaitmode");
        String currency2 = AppUtils2.currencySymbol(QuarotecMainActivity.preferences.getStringOr("taxicurrency", "EUR"));
        String waitPrice = QuarotecMainActivity.preferences.getDoublePref("taxiwaitingprice") + currency2;

        // When customtimefee is off, the custom value is replaced by the day or night time price,
        // e.g. night mode with taxitimepricenight 0.8 gives 0.8 in the header.
        boolean customtimepriceenabled = preferences.hasTrueValue("customtimefee");
        double customtimeprice = preferences.getDoubleOr("customtimefeevalue", 0.0);
        double timeprice = preferences.getDoublePref("taxitimeprice");
        if(night == true) {
            timeprice = preferences.getDoublePref("taxitimepricenight");
        }
        if(customtimepriceenabled == false) {
            //Use price for current mode if custom price disabled
            customtimeprice = timeprice;
        }

        //if normal mode show price
        if(activity.taxiMode == false){
            System.out.println("SET TARIF TO NO TAXIMODE:" + activity.activeRate);
            // Outside taxi mode only tarifBtxt is updated, via AppUtils2.showRate; the header
            // branches below are skipped.
            TextView view = activity.findViewById(R.id.tarifBtxt); //Find current tariff text view
            if(view != null) {
                AppUtils2.showRate(view, activity.activeRate);
            }
        }

        //Check if distance fee is enabled
        boolean distanceFeeEnabled = preferences.isTrueDefault("distancefeeenabled");

        //Check nostartfee flag and update startfee visibility
        //Update startfee view always if taximode
        if(activity.taxiMode == true) {
            // Runs before the header checks, so the header is made visible here and may then be
            // hidden again by the check below.
            updateStartFeeVisibility();
        }
        // With no distance fee and no time pricing there is no rate to show, so the header is
        // hidden with INVISIBLE.
        if(distanceFeeEnabled == false && custontimeanddistance == false && usetimeprice == false && activity.taxiMode == true && view2 != null) {
            view2.setVisibility(View.INVISIBLE); //Hide tariff header
        }

        if(activity.taxiMode == true) {
            // Distance-only pricing: with reload the caller's inputRate becomes activeRate first;
            // either way the header comes from normalTariffText, which reads activeRateNum and
            // gives an empty header for orders outside 1 to 4.
            if(usetimeprice == false && custontimeanddistance == false && distanceFeeEnabled == true) {
                System.out.println("SET TAXI TARIF BY ACTIVE RATE " + activity.activeRate);
                //If reload is used with the reload function
                if (reload == true) {
                    activity.activeRate = inputRate;
                }
                if(reload == false) {
                    //Default texts and price from tariffs if not a special tariff
                    setTariffHeaderText(normalTariffText(), true, true);
                } else {
                    setTariffHeaderText(normalTariffText(), true, true);
                }
            }else if(usetimeprice == true && custontimeanddistance == false) {
                // Time-only pricing: the text has no font tags, so highlight colors do not apply,
                // and metric and imperial show the same per-minute text.
                System.out.println("night " + night);
                if(preferences.isMetric()){
                    setTariffHeaderText(customtimeprice + currency2 + "/min", true, true);
                }else {
                    setTariffHeaderText(customtimeprice + currency2 + "/min", true, true);
                }
                //show clock icon
                ImageView imgView = activity.findViewById(R.id.clock);
                imgView.setVisibility(View.VISIBLE);
            }else if (custontimeanddistance == true){
                // Time and distance: also covers usetimeprice true, since the time-only branch
                // above requires this flag to be false.
                System.out.println("SET TAXI TARIF TimeAndDistanceMode " + activity.activeRate);
                System.out.println("night2 " + night);
                //If reload is used with the reload function
                if (reload == true) {
                    activity.activeRate = inputRate;
                }
                // Example: time price 0.5, rate 1.2, metric, wait 0.3 with autowaitmode gives
                // "0.5", symbol, "/min + 1.2", symbol, "/km | 0.3", symbol, "/min".
                String minuteText = customtimeprice + currency2 + "/min + " + activity.activeRate + currency2;
                if(preferences.isMetric()){
                    minuteText = minuteText + "/km";

                }else {

                    minuteText = minuteText + "/M";
                }
                if(waitPriceMode == true){
                    minuteText = minuteText + " | " + waitPrice + "/min";
                }
                // Written as plain text (isHtml false), so no highlight colors appear in this
                // mode.
                setTariffHeaderText(minuteText, true, false);
                //VISIBLE CLOCK ICON
                ImageView imgView = activity.findViewById(R.id.clock);
                imgView.setVisibility(View.VISIBLE);
                // With a custom start fee the daynight field is forced visible even if
                // updateStartFeeVisibility just made it INVISIBLE.
                if(custonstartfeeenabled == true) {
                    TextView view = activity.findViewById(R.id.daynight);
                    view.setVisibility(View.VISIBLE);
                }
            }else{
                // Reached when the distance fee is off and neither time flag is set; the header
                // was already hidden above.
                Log.e("EXTRAS","NO VALINDATE HERE!?");
            }
        }else{
            Log.e("SETTARIF","NO TAXIMODE");
        }
    }
    /**
     * Shows state as plain text; a missing view is ignored.
     */
    public void setTaxiState(String state){
        TextView taxiStateTextView = activity.findViewById(R.id.taxistate);
        if(taxiStateTextView != null) {
            taxiStateTextView.setText(state);
        }
    }
    /**
     * Builds a rate-only HTML header from activeRate, so callers assign any custom distance fee to
     * activeRate first, e.g. 1.5 in metric gives "1.5", the symbol and "/km" in rateColor.
     */
    public void updateRateView(Settings2 preferences, boolean waitPriceMode, String currency2, String waitPrice){
        //Is metric
        if (preferences.isMetric()) {
            String metrText = "<font color='"+ rateColor + "'>" + activity.activeRate + currency2 + "/km</font>";
            //Wait price
            if (waitPriceMode == true) {
                metrText = metrText + " | " + "<font color='" + waitColor + "'>" + waitPrice + "/min" + "</font>";
            }
            setTariffHeaderText(metrText, true, true);
            //Imperial
        } else {
            String metrText = "<font color='"+ rateColor + "'>" + activity.activeRate + currency2 + "/M</font>";
            //Wait price
            if (waitPriceMode == true) {
                metrText = metrText + " | " + "<font color='" + waitColor + "'>" + waitPrice + "/min" + "</font>";
            }
            setTariffHeaderText(metrText, true, true);
        }
    }
    /**
     * Like updateRateView but prefixes the per-minute price in firstColor joined with " + ", e.g.
     * 0.4 and rate 1.5 in metric give "0.4", symbol, "/min + 1.5", symbol, "/km".
     */
    public void updateTimeRateView(Settings2 preferences, boolean waitPriceMode, String currency2, String waitPrice, double price){
        System.out.println("updateTarifViewMinute PRICEPER MINUTE waitingPrice "+waitPrice + " pricePerMinute:"+price);
        //Is metric
        if (preferences.isMetric()) {
            String metrText = "<font color='"+ firstColor + "'>" + price + currency2 + "/min</font> + " + "<font color='"+ rateColor + "'>" + activity.activeRate + currency2 + "/km</font>";
            //Wait price
            if (waitPriceMode == true) {
                metrText = metrText + " | " + "<font color='" + waitColor + "'>" + waitPrice + "/min" + "</font>";
            }
            setTariffHeaderText(metrText, true, true);
            //Imperial
        } else {
            String metrText = "<font color='"+ firstColor + "'>" + price + currency2 + "/min</font> + " + "<font color='"+ rateColor + "'>" + activity.activeRate + currency2 + "/M</font>";
            //Wait price
            if (waitPriceMode == true) {
                metrText = metrText + " | " + "<font color='" + waitColor + "'>" + waitPrice + "/min" + "</font>";
            }
            setTariffHeaderText(metrText, true, true);
        }
    }

    //Updates tariff info and "GUI" when user select new price mode
    public void refreshPriceMode(){
        //Get taxi price mode
        activity.priceMode = QuarotecMainActivity.preferences.getIntPref("taxipricemode");
        // Each case shows the base fee through updateDayNightView, with the button labelled for
        // the other mode, then calls updateGui; only mode 20 loads the night tariff list.
        switch (activity.priceMode) {
            case 10: {
                //Day mode
                double day = QuarotecMainActivity.preferences.getDoublePref("taxibaseprice");
                updateDayNightView(activity.getString(R.string.day), activity.getString(R.string.night_long), day); //Show day mode
                updateGui(QuarotecMainActivity.preferences, false, activity.activeRate); //false = not night
                break;
            }
            case 20: {
                //Night mode
                double night = QuarotecMainActivity.preferences.getDoublePref("taxibasenightprice");
                updateDayNightView(activity.getString(R.string.night), activity.getString(R.string.day_long), night);
                updateGui(QuarotecMainActivity.preferences, true,activity.activeRate); //true = night
                break;
            }
            case 30: {
                //Other mode
                updateDayNightView(activity.getString(R.string.other), activity.getString(R.string.day_long), 0.0);
                updateGui(QuarotecMainActivity.preferences, false,activity.activeRate); //false - all other modes use false
                break;
            }
            default: {
                //Unknown mode: save and show day mode
                double day = QuarotecMainActivity.preferences.getDoublePref("taxibaseprice");
                // An unknown stored mode is rewritten to 10, so later reads of taxipricemode see
                // day mode.
                QuarotecMainActivity.preferences.setIntPref("taxipricemode", 10);
                updateDayNightView(activity.getString(R.string.day), activity.getString(R.string.night_long), day); //Show day mode
                updateGui(QuarotecMainActivity.preferences, false,activity.activeRate); //false = not night
            }
        }
    }

}
