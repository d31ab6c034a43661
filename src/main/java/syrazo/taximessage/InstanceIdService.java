/*
 * A Firebase messaging service that reacts to a new registration token by logging it, then packing
 * it into form parameters together with the "taxiuid" value from the app's settings. Incoming
 * messages are passed to the base class unchanged.
 */
package syrazo.taximessage;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import app.net.url.FormParams;
import app.prefs.Settings2;
import app.taxi.RegistrationTask;

public class InstanceIdService extends FirebaseMessagingService implements RegistrationTask.ResponseCallback
{
	private void saveTokenToServer(String token)
	{
		Settings2 prefs = new Settings2(getBaseContext(),"SyrazoQuarotec");
		
		String taxiuid = prefs.getStringValue("taxiuid",false);
		
		
		FormParams params = new FormParams();
		params.add("user_id", taxiuid);
		params.add("gcm_token",token);
	}
	
	@Override
	public void onResponse(JSONObject json, String result)
	{
		json.toString();
	}
	
	@Override
	public void onMessageReceived(RemoteMessage message) {
		super.onMessageReceived(message);
	}
	
	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		Log.e("NEW_TOKEN", token);
		saveTokenToServer(token);
	}
}
