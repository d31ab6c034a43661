/*
 * Shows a driver's rides in four status tabs, plus an inbox tab, fetching each status list from a
 * server and the inbox from a local database. setupViews, called from onCreateView, binds the
 * views, reads the user id and key from stored preferences, builds the tabs and starts the first
 * fetch. fetchRides posts the request through FleetStatusTask, and onResult parses the reply into
 * the list that matches the shared status field. Tab changes, swipe refreshes and the broadcast
 * receiver all reset that field before they fetch. The receiver is registered in onCreateView and
 * onResume and unregistered in onPause and on close.
 */
package ridedetail;

import app.fare.RideInfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrazo.trippi.quarotec.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.util.AppUtils;
import app.util.StringPairHelper;

import app.prefs.Settings2;
import app.prefs.TripDatabase;

import app.taxi.DriverInfo;
import app.taxi.FleetStatusTask;

import adapter.InboxAdapter;
import adapter.RideAdapter;

import syrazo.taximetter.QuarotecMainActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RideListFragment extends Fragment implements FleetStatusTask.ResultListener {

    SwipeRefreshLayout pendingRefresh;
    SwipeRefreshLayout acceptedRefresh;
    SwipeRefreshLayout completedRefresh;
    SwipeRefreshLayout cancelledRefresh;
    SwipeRefreshLayout inboxRefresh;
    ListView pendingList;
    ListView acceptedList;
    ListView completedList;
    ListView cancelledList;
    ListView inboxList;
    RideAdapter pendingAdapter;
    RideAdapter acceptedAdapter;
    RideAdapter completedAdapter;
    RideAdapter cancelledAdapter;
    InboxAdapter inboxAdapter;
    TextView errorText;
    /**
     * Status code of the tab now shown; fetchRides sends it, and onResult uses it to pick the list
     * to fill.
     */
    String status;
    String userId = "";
    String userKey = "";
    String savedText = "";
    /**
     * Index of the tab that was selected before the last arrow-button move; only switchTab writes
     * it.
     */
    int currentTab = 0;
    private View rootView;
    Settings2 prefs;
    /**
     * Status the fragment was opened with, from the "status" argument; it decides whether startup
     * jumps to the inbox or opens a pending ride.
     */
    String initialStatus;
    /**
     * JSON of one ride from the "ride" argument, opened in a detail screen when the fragment
     * starts on the pending tab.
     */
    String rideJson;
    MessageReceiver receiver;
    public ProgressBar progressTab1;
    public ProgressBar progressTab2;
    public ProgressBar progressTab3;
    public ProgressBar progressTab4;

    /**
     * Removes this fragment and stops listening for broadcasts; an unregister failure is logged,
     * not thrown.
     */
    private void closeFragment(){
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        try{
            LocalBroadcastManager.getInstance(rootView.getContext()).unregisterReceiver(receiver);
        }catch (Exception e){
            Log.e("GCM", e.toString());
        }
    }

    /**
     * Moves one tab right when selector is true and left otherwise, then scrolls the tab strip to
     * centre the new tab. There are five tabs (indexes 0 to 4), so a move past either end does
     * nothing.
     */
    private void switchTab(boolean selector){
        TabHost tabHost;
        tabHost = (TabHost) rootView.findViewById(R.id.tabs);

        HorizontalScrollView hscrollView ;
        hscrollView = (HorizontalScrollView) rootView.findViewById(R.id.hzscroll);

        currentTab = tabHost.getCurrentTab();
        if(selector) {
            if (currentTab < 4) {
                // call method to set Tab
                tabHost.setCurrentTab(currentTab+1);
                tabHost.getTabWidget().setCurrentTab(currentTab+1);
                tabHost.getVerticalScrollbarPosition();
                //Compute scroll offset
                View currentTab =  tabHost.getCurrentTabView();
                // Example: a tab with left 300 and width 100 in a strip 400 wide gives 300 - (400
                // - 100) / 2 = 150, the scroll x that centres it.
                int scrollPos = currentTab.getLeft() - (hscrollView.getWidth() - currentTab.getWidth()) / 2;
                //Scroll to .x position
                hscrollView.smoothScrollTo(scrollPos, 0);
            }
        }else{
            if (currentTab>0) {
                // call method to set Tab
                tabHost.setCurrentTab(currentTab-1);
                tabHost.getTabWidget().setCurrentTab(currentTab-1);
                //Compute scroll offset
                View currentTab =  tabHost.getCurrentTabView();
                int scrollPos = currentTab.getLeft() - (hscrollView.getWidth() - currentTab.getWidth()) / 2;
                //Scroll to .x position
                hscrollView.smoothScrollTo(scrollPos, 0);
            }
        }
    }

    /**
     * Maps a tab label to the status code sent to the server. A null label gives "CANCELLED", and
     * a label that matches none of the four, such as the inbox label, gives null.
     */
    private String toStatusCode(String tab){
        String code = null;
        if(tab!=null) {
            if (tab.equals(getString(R.string.accepted_request))) {
                code = "ACCEPTED";
            } else if (tab.equals(getString(R.string.cancelled_request))) {
                code = "CANCELLED";
            } else if (tab.equals(getString(R.string.completed_request))) {
                code = "COMPLETED";
            } else if (tab.equals(getString(R.string.pending_request))) {
                code = "PENDING";
            }
        }else{
            return "CANCELLED";
        }
        return code;
    }

    /**
     * Reverse of toStatusCode: returns the tab label for a status code, or an empty string for
     * null or an unknown code.
     */
    private String toStatusLabel(String code){
        String tab = "";
        if(code==null){
            return "";
        }
        switch (code){
            case  "ACCEPTED":
                tab = getString(R.string.accepted_request);
                break;
            case "COMPLETED":
                tab = getString(R.string.completed_request);
                break;
            case "CANCELLED":
                tab = getString(R.string.cancelled_request);
                break;
            case "PENDING":
                tab = getString(R.string.pending_request);
                break;
        }
        return  tab;
    }

    /**
     * Handles a server reply for the status held in status. On success it parses "data" into a
     * list of RideInfo and gives that list to the matching ListView through a new RideAdapter; a
     * reply without success, or any JSONException, shows an error toast instead.
     */
    @Override
    public void onResult(JSONObject object) {
        // A reply that arrives after the list is closed has no screen left to fill.
        if (getActivity() == null) {
            return;
        }
        // All four spinners are stopped, because the reply does not say which tab started it.
        progressTab1.setVisibility(View.GONE);
        progressTab2.setVisibility(View.GONE);
        progressTab3.setVisibility(View.GONE);
        progressTab4.setVisibility(View.GONE);
        pendingRefresh.setRefreshing(false);
        acceptedRefresh.setRefreshing(false);
        completedRefresh.setRefreshing(false);
        cancelledRefresh.setRefreshing(false);
        try {
            Gson gson = new GsonBuilder().create();
            // The reply must hold "status" equal to "success", ignoring case; otherwise the lists
            // keep their current contents and only a toast is shown.
            if (object.has("status")&&object.getString("status").equalsIgnoreCase("success")) {
                Type typeToken = new com.google.gson.reflect.TypeToken<List<RideInfo>>() {
                }.getType();
                JSONArray array = object.getJSONArray("data");
                // each entry must carry a customer and parse as a single ride
                for(int i=0;i<array.length();i++) {
                    JSONObject elem = array.getJSONObject(i);
                    // getString throws JSONException when an entry has no "customer", which sends
                    // the whole reply to the error toast before any list is touched.
                    elem.getString("customer");
                    RideInfo taxiFleetInfo = gson.fromJson(elem.toString(), RideInfo.class);
                    taxiFleetInfo.getRideId();
                    taxiFleetInfo.getRideType();
                }
                // The whole array is parsed a second time, into the list that is shown, using the
                // type token for List<RideInfo>.
                List<RideInfo> fleetVec = gson.fromJson(object.getJSONArray("data").toString(), typeToken);
                // An empty list shows the error text and keeps the current adapters; the lists are
                // only asked to redraw.
                if(fleetVec.size()==0){
                    errorText.setVisibility(View.VISIBLE);
                    ArrayList<RideInfo> rides = new ArrayList<>();
                    if(status=="PENDING") {
                        pendingList.invalidate();
                    }
                    if(status=="ACCEPTED") {
                        acceptedList.invalidate();
                    }
                    if(status=="CANCELLED") {
                        completedList.invalidate();
                    }
                    if(status=="COMPLETED") {
                        cancelledList.invalidate();
                    }
                } else {
                    errorText.setVisibility(View.GONE);
                    // == compares references here, so a branch runs when status holds the same
                    // interned literal that toStatusCode and the receiver assign.
                    if (status == "PENDING") {
                        // A new adapter is built for each reply, so the list's old rows are
                        // replaced, not added to.
                        pendingAdapter = new RideAdapter(getActivity(), fleetVec);
                        pendingList.setAdapter(pendingAdapter);
                        pendingAdapter.notifyDataSetChanged();
                        // While the fragment was opened for pending rides, each successful pending
                        // load clears the two new-message flags in preferences and scrolls to the
                        // first row.
                        if(initialStatus=="PENDING") {
                            prefs.setBooleanAsString("newmessage",false);
                            prefs.setBooleanAsString("newridemessage",false);
                            pendingList.setSelection(0);
                        }
                    }
                    if (status == "ACCEPTED") {
                        acceptedAdapter = new RideAdapter(getActivity(), fleetVec);
                        acceptedList.setAdapter(acceptedAdapter);
                        acceptedAdapter.notifyDataSetChanged();
                    }
                    if (status == "COMPLETED") {
                        completedAdapter = new RideAdapter(getActivity(), fleetVec);
                        completedList.setAdapter(completedAdapter);
                        completedAdapter.notifyDataSetChanged();

                    }
                    if (status == "CANCELLED") {
                        cancelledAdapter = new RideAdapter(getActivity(), fleetVec);
                        cancelledList.setAdapter(cancelledAdapter);
                        cancelledAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            Toast.makeText(getActivity(), getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds every view and listener, so it must run after rootView is inflated; onCreateView calls
     * it once. The title starts as the accepted label and is replaced by the label for the
     * "status" argument when arguments exist.
     */
    public void setupViews(){
        Log.e("GCM", "Bind status:"+initialStatus);
        ActionBar supportActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        supportActionBar.setTitle(getString(R.string.accepted_request));
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);
        this.setHasOptionsMenu(true);
        ImageButton nextSelector = (ImageButton)rootView.findViewById(R.id.imageButton7);
        nextSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RideListFragment.this.switchTab(true);
            }
        });
        ImageButton prevSelector = (ImageButton)rootView.findViewById(R.id.imageButton6);
        prevSelector.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                RideListFragment.this.switchTab(false);
            }
        });
        pendingRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh);
        acceptedRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh2);
        completedRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh3);
        cancelledRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh4);
        inboxRefresh = rootView.findViewById(R.id.swipe_refresh5);
        pendingList = (ListView)rootView.findViewById(R.id.recyclerview) ;
        acceptedList = (ListView)rootView.findViewById(R.id.recyclerview2) ;
        completedList = (ListView)rootView.findViewById(R.id.recyclerview3) ;
        cancelledList = (ListView)rootView.findViewById(R.id.recyclerview4) ;
        inboxList = (ListView) rootView.findViewById(R.id.recyclerview5);
        errorText = (TextView)rootView.findViewById(R.id.txt_error);
        // The user id and key come from stored preferences and are passed on each fetch;
        // fetchRides puts only the id in the request body.
        prefs = new Settings2(getContext(), "SyrazoQuarotec");
        userId = prefs.getStringValue("taxiuid", false);
        userKey = prefs.getStringValue("taxikey", false);
        progressTab1 = (ProgressBar) rootView.findViewById(R.id.progressBarTab1);
        progressTab2 = (ProgressBar) rootView.findViewById(R.id.progressBarTab2);
        progressTab3 = (ProgressBar) rootView.findViewById(R.id.progressBarTab3);
        progressTab4 = (ProgressBar) rootView.findViewById(R.id.progressBarTab4);
        Bundle extras = getArguments();
        if (extras != null) {
            status = extras.getString("status");
            supportActionBar.setTitle(toStatusLabel(status));
            // Only the pending spinner is turned on here, whatever the argument status is;
            // fetchRides then turns on the one for that status.
            pendingRefresh.setRefreshing(true);
        }
        if (AppUtils.isNetworkConnected(getActivity())) {
            fetchRides(userId, status, userKey);
        } else {
            Toast.makeText(getActivity(), getString(R.string.network), Toast.LENGTH_LONG).show();
        }
        // Each refresh listener hides its own pull spinner at once and refetches the current
        // status, not a status tied to its tab; fetchRides then shows the spinner for that status.
        pendingRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                pendingRefresh.setRefreshing(false);
                if (AppUtils.isNetworkConnected(getActivity())) {
                    fetchRides(userId, status, userKey);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.network), Toast.LENGTH_LONG).show();
                }
            }
        });
        acceptedRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                acceptedRefresh.setRefreshing(false);
                if (AppUtils.isNetworkConnected(getActivity())) {
                    fetchRides(userId, status, userKey);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.network), Toast.LENGTH_LONG).show();
                }
            }
        });
        completedRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                completedRefresh.setRefreshing(false);
                if (AppUtils.isNetworkConnected(getActivity())) {
                    fetchRides(userId, status, userKey);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.network), Toast.LENGTH_LONG).show();
                }
            }
        });
        cancelledRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                cancelledRefresh.setRefreshing(false);
                if (AppUtils.isNetworkConnected(getActivity())) {
                    fetchRides(userId, status, userKey);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.network), Toast.LENGTH_LONG).show();
                }
            }
        });
        // The inbox is reloaded from the local database, so no network check is made.
        inboxRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                inboxRefresh.setRefreshing(false);
                loadInboxMessages();
            }
        });
        final TabHost tabs = (TabHost) rootView.findViewById(R.id.tabs);
        // setup must run before tabs are added. The change listener is set before addTab, so
        // adding the first tab makes it current and already fires a fetch for it.
        tabs.setup();
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String name) {
                // Tabs are told apart by their tag, which is the same localized label shown as the
                // indicator; toStatusCode maps it back to a code.
                if(name.equals(getString(R.string.inbox))){
                    ActionBar supportActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
                    supportActionBar.setTitle(getString(R.string.messages));
                    loadInboxMessages();
                }else {
                    status = toStatusCode(name);
                    ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                    supportActionBar.setTitle(toStatusLabel(status));
                    errorText.setVisibility(View.GONE);
                    if (AppUtils.isNetworkConnected(getActivity())) {
                        fetchRides(userId, status, userKey);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.network), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        // The order of addTab sets the indexes that switchTab and the startup code rely on:
        // pending 0, accepted 1, completed 2, cancelled 3, inbox 4.
        TabHost.TabSpec tab1 = tabs.newTabSpec(getString(R.string.pending_request));
        tab1.setContent(R.id.tab1);
        tab1.setIndicator(getString(R.string.pending_request));
        tabs.addTab(tab1);
        TabHost.TabSpec tab2 = tabs.newTabSpec(getString(R.string.accepted_request));
        tab2.setContent(R.id.tab2);
        tab2.setIndicator(getString(R.string.accepted_request));
        tabs.addTab(tab2);
        TabHost.TabSpec tab3 = tabs.newTabSpec(getString(R.string.completed_request));
        tab3.setContent(R.id.tab3);
        tab3.setIndicator(getString(R.string.completed_request));
        tabs.addTab(tab3);
        TabHost.TabSpec tab4 = tabs.newTabSpec(getString(R.string.cancelled_request));
        tab4.setContent(R.id.tab4);
        tab4.setIndicator(getString(R.string.cancelled_request));
        tabs.addTab(tab4);
        TabHost.TabSpec tab5 = tabs.newTabSpec(getString(R.string.inbox));
        tab5.setContent(R.id.tab5);
        tab5.setIndicator(getString(R.string.inbox));
        tabs.addTab(tab5);
        // Starting on the inbox selects index 4 and scrolls the strip to centre it; the change
        // listener then loads the messages.
        if(initialStatus=="INBOX"){
            HorizontalScrollView hscrollView;
            hscrollView = (HorizontalScrollView) rootView.findViewById(R.id.hzscroll);
            tabs.setCurrentTab(4);
            tabs.getTabWidget().setCurrentTab(4);
            View currentTab =  tabs.getCurrentTabView();
            int scrollPos = currentTab.getLeft() - (hscrollView.getWidth() - currentTab.getWidth()) / 2;
            hscrollView.smoothScrollTo(scrollPos, 0);
        }
        // Starting on pending selects index 0 and, when ride JSON was passed, opens that ride in
        // an AcceptedRideFragment through the host activity, which must be a QuarotecMainActivity
        // for the cast to work.
        if(initialStatus=="PENDING") {
            Log.e("GMC","WE HAVE PENDING DATA");
            tabs.setCurrentTab(0);
            tabs.getTabWidget().setCurrentTab(0);
            JSONObject object = null;
            try {
                if(rideJson!=null) {
                    object = new JSONObject(rideJson);
                }
            } catch (JSONException e) {
                Log.e("GMC", e.toString());
                e.printStackTrace();
            }
            Log.e("GMC", "WE HAVE PENDING DATA 2");
            RideInfo ride = new RideInfo();
            if(object!=null&&rideJson!=null) {
                Log.e("GMC", "RIDE TO PendingRequest");
                ride = new Gson().fromJson(object.toString(), RideInfo.class);
            }
            if(ride!=null&&rideJson!=null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", ride);
                AcceptedRideFragment fragment = new AcceptedRideFragment();
                fragment.setArguments(bundle);
                ((QuarotecMainActivity)(getContext())).openAbout(fragment, "Passenger Information");
            }
        }
    }

    /**
     * Clears the menu items added so far, so this screen shows none of them.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    /**
     * Inflates the layout, makes its toolbar the action bar and reads the "status" and "ride"
     * arguments, then runs setupViews and registers the message receiver. Arguments must be set,
     * since getArguments() is dereferenced here.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.accepted_request_fragment, container,
                false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // initialStatus and rideJson must be read before setupViews, which branches on them.
        initialStatus = getArguments().getString("status");
        rideJson = getArguments().getString("ride");
        Log.e("START_VIEW", "status:"+initialStatus);
        Log.e("GCM", "status:"+rideJson);
        setupViews();
        receiver = new MessageReceiver();
        IntentFilter intentFilter = new IntentFilter( "com.syrazo.taximetter.message.quarotec" );
        try {
            Log.e("START_VIEW","FRAGMENT START");
            LocalBroadcastManager.getInstance(rootView.getContext()).registerReceiver(receiver, intentFilter);
        }catch(Exception e){
            Log.e("START_VIEW", ""+e.toString());
        }
        return rootView;
    }

    /**
     * On any broadcast that has extras, shows the pending tab and refetches pending rides; a
     * broadcast with no extras changes nothing.
     */
    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri uri = intent.getData();
            if(uri!=null) {
                String from = uri.toString();
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Setting status before the fetch makes onResult fill the pending list and lets
                // the listener in fetchRides accept the reply.
                status = "PENDING";
                TabHost tabs = (TabHost) rootView.findViewById(R.id.tabs);
                if(status=="PENDING") {
                    pendingRefresh.setRefreshing(true);
                    tabs.setCurrentTab(0);
                    fetchRides(userId, status, userKey);
                }
            }
        }
    }

    /**
     * The home (up) button closes this fragment; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        StringPairHelper.handleFirst("FUEL", "OptionItem click"+item.getItemId());
        if(item.getItemId()==android.R.id.home){
            closeFragment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregistering here means broadcasts are handled only between onResume and onPause; a failure
     * is logged.
     */
    @Override
    public void onPause() {
        try {
            LocalBroadcastManager.getInstance(rootView.getContext()).unregisterReceiver(receiver);
        }catch(Exception e){
            Log.e("GCM", ""+e.toString());
        }
        super.onPause();
    }

    /**
     * Hides four activity menu items. If one is missing, findItem returns null, and the caught
     * exception stops hiding at that item.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        try{
            menu.findItem(R.id.action_locateme).setVisible(false);
            menu.findItem(R.id.action_gpsobd).setVisible(false);
            menu.findItem(R.id.action_dasboard).setVisible(false);
            menu.findItem(R.id.action_2d_map).setVisible(false);
        }catch (Exception e){}
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Registers a fresh receiver each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The receiver held so far (onCreateView's) goes first; onPause unregisters the new one.
        LocalBroadcastManager.getInstance(rootView.getContext()).unregisterReceiver(receiver);
        receiver = new MessageReceiver();
        IntentFilter intentFilter = new IntentFilter( "com.syrazo.taximetter.message.quarotec" );
        try {
            LocalBroadcastManager.getInstance(rootView.getContext()).registerReceiver(receiver, intentFilter);
        }catch(Exception e){
            Log.e("GCM", ""+e.toString());
        }
    }

    /**
     * Builds the request body with the user id, the status and a fixed "utype" of "1", turns on
     * the spinner for that status and posts the body to "/rest/rides_for_user". A JSON error while
     * building the body is ignored, and the request is sent with whatever was added.
     */
    public void fetchRides(String userId, String status, String userKey) {
        JSONObject op = new JSONObject();
        try {
            op.put("id", userId);
            op.put("status", status);
            op.put("utype", "1");
        } catch (Exception e) {

        }
        errorText.setVisibility(View.GONE);
        if(status=="PENDING") {
            pendingRefresh.setRefreshing(true);
        }
        if(status=="ACCEPTED") {
            acceptedRefresh.setRefreshing(true);
        }
        if(status=="COMPLETED") {
            completedRefresh.setRefreshing(true);
        }
        if(status=="CANCELLED") {
            cancelledRefresh.setRefreshing(true);
        }
        // Runs asynchronously. Spinners stay on until onResult stops them. A reply that comes
        // after another tab was chosen is dropped, since onResult places it by the current status.
        final String requested = status;
        new FleetStatusTask(getContext(), new FleetStatusTask.ResultListener() {
            @Override
            public void onResult(JSONObject result) {
                // TextUtils.equals compares contents and counts two nulls as equal.
                if (TextUtils.equals(requested, RideListFragment.this.status)) {
                    RideListFragment.this.onResult(result);
                }
            }
        }, op, "/rest/rides_for_user").execute();
    }

    /**
     * Rebuilds the inbox from the messages stored in TripDatabase, adding each one to a new
     * InboxAdapter that replaces the list's old one; an empty store gives an empty list.
     */
    public void loadInboxMessages(){
        ArrayList<DriverInfo> messages = TripDatabase.getInstance(getContext()).getMessages();
        ArrayList<DriverInfo> rides = new ArrayList<>();
        inboxAdapter = new InboxAdapter(getContext());
        for(DriverInfo msg:messages){
            msg.getLabel();
            inboxAdapter.add(msg);
        }
        inboxList.setAdapter(inboxAdapter);
        inboxAdapter.notifyDataSetChanged();
    }
}
