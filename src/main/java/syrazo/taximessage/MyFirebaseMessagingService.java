/*
 * Receives Firebase data messages, parses the JSON string in their "data" field and routes each
 * one by its "action" text to the ride, confirm or SMS handlers. Each handler plays a sound and
 * then checks the overlay permission. Without it, the handler sends a local broadcast for in-app
 * receivers. With it, ride and confirm messages get a full-screen overlay dialog that
 * showMessageDialog builds on the main thread. Message state is kept in the shared settings file
 * (newmessage, newridemessage, normalmsg, latestride, smsmessage), and the dialog's close paths
 * reset it through clearNewMessageFlag. Confirm and SMS messages also save their text and post a
 * notification, and confirm messages are additionally stored in the trip database.
 */
package syrazo.taximessage;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.text.HtmlCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippi.quarotec.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.util.AppUtils2;

import app.prefs.Settings2;
import app.prefs.TripDatabase;
import app.taxi.DriverInfo;

import syrazo.taximetter.QuarotecMainActivity;
import syrazo.taximetter.SoundPlayer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
	/**
	 * The field is static, so the count is shared by every instance in the process; it starts at 1
	 * and rises by one on each dispatchMessage call.
	 */
	public static int rideCount = 1;
	/**
	 * Created lazily by clearNewMessageFlag or onNewToken; the other methods open their own local
	 * settings object instead.
	 */
	protected Settings2 prefs;
	/**
	 * Loaded only in onNewToken from the "taximode" setting, so it stays false until a token
	 * callback has run on this instance.
	 */
	private boolean taxiMode;

	/**
	 * Handles a new-ride message. action becomes the broadcast state, rideInfo is saved by the
	 * dialog as the latest ride, and hasLink and link control the dialog's link button. Without
	 * overlay permission, two local broadcasts are sent: one to the front action with a fixed
	 * new-ride text, and one to the message action carrying the payload's own "action" value. With
	 * the permission, only the dialog is shown.
	 */
	private void dispatchMessage(Map<String,String> data,String action,JSONObject rideInfo,boolean hasLink,String link)
	{
		new SoundPlayer(this).playNewMessage();
		
		if(!Settings.canDrawOverlays(getBaseContext()))
		{
			try
			{
				/**
				 * Lähetä broadcast ajokkiin
				 */
				Log.e("GCM", "SEND BROADCAST");
				
				Intent broadcastMessageIntent = new Intent();
				broadcastMessageIntent.setAction("com.syrazo.taximetter.quarotec.front");
				broadcastMessageIntent.putExtra("state", action);
				broadcastMessageIntent.putExtra("message", getString(R.string.new_ride));
				
				LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastMessageIntent);
				
				Log.e("GCM", "SEND BROADCAST DONE");
				
			} catch(Exception e)
			{
				Log.e("GCM", e.toString());
			}
			
		} else
			showMessageDialog(getString(R.string.message),getString(R.string.new_ride),"new-ride",rideInfo,hasLink,link,false);
		data.toString();
		rideCount++;
		
		// Every payload entry is copied into a bundle so that the "action" value can be read back
		// for the intent and for the second broadcast.
		Bundle rideBundle = new Bundle();
		for(String key : data.keySet())
		{
			Log.e("GCM", data.get(key));
			rideBundle.putString(key, data.get(key));
		}
		
		if(!Settings.canDrawOverlays(getBaseContext()))
		{
			Intent intent = new Intent(this, QuarotecMainActivity.class);
			
			
			// From API level 30 on, the main-activity intent also clears any existing task, so the
			// activity starts fresh rather than on top of an old back stack.
			if(Build.VERSION.SDK_INT >= 30)
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			else
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			if(rideBundle.containsKey("action"))
			{
				intent.putExtra("action",rideBundle.getString("action"));
				new StringBuilder().append("ACTION:").append(rideBundle.getString("action"));
			}
			
			
			try
			{
				/**
				 * Lähetä broadcast ajokkiin
				 */
				Log.e("GCM", "SEND BROADCAST");

				Intent broadcastMessageIntent = new Intent();
				broadcastMessageIntent.setAction("com.syrazo.taximetter.message.quarotec");
				// This is null when the payload has no "action" key; the broadcast is still sent,
				// with a null state extra.
				broadcastMessageIntent.putExtra("state", rideBundle.getString("action"));
				LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastMessageIntent);

				Log.e("GCM", "SEND BROADCAST DONE");

			} catch(Exception e)
			{
				Log.e("GCM", e.toString());
			}
		}
	}
	
	/**
	 * Uusi reitti viestinä
	 */
	private void handleRideMessage(JSONObject jsonObject,RemoteMessage data)
	{
		// The parsed msg object is passed as rideInfo, so the dialog saves it under "latestride";
		// no link is offered.
		dispatchMessage(data.getData(),"new-ride",jsonObject,false,"");
	}
	
	
	
	
	/**
	 * Writes false to "newmessage". It is reached from the dialog's dismiss and cancel listeners
	 * and from its OK button.
	 */
	public void clearNewMessageFlag()
	{
		if(prefs==null)
			prefs = new Settings2(getBaseContext(),"SyrazoQuarotec");
		prefs.setBooleanAsString("newmessage", false);
	}
	
	/**
	 * Builds and shows the overlay dialog. header and message fill the title and the HTML body;
	 * action chooses which message flags are saved; messageJSON is saved as the latest ride and
	 * handed to the rides screen. hasLink shows the link button instead of the rides button.
	 * startIntentLink opens linkUrl directly and shows the dialog only if that launch throws. The
	 * dialog uses the application context with an overlay window type, so callers check
	 * Settings.canDrawOverlays first.
	 */
	public void showMessageDialog(String header,String message,String action,JSONObject messageJSON, boolean hasLink,String linkUrl,boolean startIntentLink)
	{
		try
		{
			// Posted to the main looper because a Dialog needs a Looper thread and Firebase
			// delivers messages on a background thread. Exceptions thrown inside run are not
			// caught by the surrounding try.
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				public void run()
				{
					final Dialog dialog = new Dialog(getApplicationContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
					
					// Dialog.cancel() also dismisses, so a cancel runs both listeners and each one
					// writes the flag false.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							clearNewMessageFlag();
						}
					});
					
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							clearNewMessageFlag();
						}
					});
					
					dialog.setContentView(R.layout.message);
					// Back presses and outside touches do not close the dialog; only the buttons
					// or a link tap do.
					dialog.setCancelable(false);
					
					
					final TextView headerText = (TextView)dialog.findViewById(R.id.header);
					headerText.setText(header);
					final TextView text = (TextView) dialog.findViewById(R.id.content);
					
					
					WebView mWebView = dialog.findViewById(R.id.webcontent);
					
					mWebView.setVisibility(View.GONE);
					
					
					text.setText(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY));
					text.setClickable(true);
					Linkify.addLinks(text,Linkify.WEB_URLS);
					// Replaces the usual link handling so that a tapped link also closes the
					// dialog.
					text.setMovementMethod(new LinkMovementMethod()
					{
						@Override
						public boolean onTouchEvent(TextView widget, Spannable buffer,MotionEvent event)
						{
							// Maps the touch to a text offset: subtract the padding, add the
							// scroll, then find the line and the character. For example, a tap at
							// x 130 with 20 left padding and no scroll is tested at x 110 in the
							// layout. Only the first clickable span at that offset is clicked.
							if(event.getAction() == MotionEvent.ACTION_UP)
							{
								int x = (int) event.getX();
								int y = (int) event.getY();
								
								x -= widget.getTotalPaddingLeft();
								y -= widget.getTotalPaddingTop();
								
								x += widget.getScrollX();
								y += widget.getScrollY();
								
								Layout layout = widget.getLayout();
								int line = layout.getLineForVertical(y);
								int off = layout.getOffsetForHorizontal(line, x);
								
								ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
								if(link.length != 0)
								{
									link[0].onClick(widget);
									dialog.cancel();
									return true;
								}
							}
							return super.onTouchEvent(widget, buffer, event);
						}
					});
					
					
					// Every URLSpan is swapped for a UrlClickSpan over the same range, so links
					// open through the application context with FLAG_ACTIVITY_NEW_TASK instead of
					// through the view's context.
					SpannableStringBuilder ssBuilder = new SpannableStringBuilder(text.getText());
					URLSpan[] urls = ssBuilder.getSpans(0, text.length(), URLSpan.class);
					for(URLSpan urlSpan : urls)
					{
						int start = ssBuilder.getSpanStart(urlSpan);
						int end = ssBuilder.getSpanEnd(urlSpan);
						
						String url=urlSpan.getURL();
						ssBuilder.removeSpan(urlSpan);
						ssBuilder.setSpan(new UrlClickSpan(url), start, end, 0);
					}
					text.setText(ssBuilder);
					text.setFocusable(false);
					
					final Button ok = (Button) dialog.findViewById(R.id.buttonok);
					
					/**
					 * Laita edellinen viesti vähän sen aikaa talteen, joka sulkiessa menee pois
					 */
					
					Settings2 prefs = new Settings2(getBaseContext(),"SyrazoQuarotec");
					
					boolean taxiMessageCenter = prefs.hasTrueValue("taximsgcenter");
					
					// This compares references. The "new-ride" literal passed by dispatchMessage
					// is the same interned string, so ride dialogs take this branch.
					// handleConfirmMessage passes "new-sms" and goes to the else branch.
					if(action=="new-ride")
					{
						prefs.setBooleanAsString("newridemessage",true);
						prefs.setBooleanAsString("normalmsg",false);
						if(messageJSON!=null)
							prefs.saveString("latestride",messageJSON.toString());
						else
							prefs.saveString("latestride","");
						
					} else
					{
						prefs.setBooleanAsString("normalmsg",true);
						prefs.setBooleanAsString("newridemessage",false);
						prefs.saveString("latestride","");
					}
					
					// With the message center setting on, one of the link and rides buttons is
					// made visible, depending on hasLink. With the setting off, both are hidden
					// and only OK remains.
					if(taxiMessageCenter)
					{
						
						
						
						
						final Button rides = dialog.findViewById(R.id.rides);
						final Button msgLink = dialog.findViewById(R.id.msglink);
						
						//jos msg linkki --> näytä se
						if(hasLink)
						{
							msgLink.setVisibility(View.VISIBLE);
							
						} else //muuten näytä ajot
						{
							rides.setVisibility(View.VISIBLE);
						}
						
						
						msgLink.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// The dialog is cancelled first, so the flag is cleared even if no
								// activity can open the link.
								dialog.cancel();
								try
								{
									new StringBuilder().append("Opening link: ").append(linkUrl);
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									
									v.getContext().startActivity(intent);
								}
								catch(ActivityNotFoundException e)
								{
									Log.e("GCM", "ActivityNotFoundException: " + e.getMessage());
									e.printStackTrace();
								}
								catch(Exception e)
								{
									Log.e("GCM", "OPPS!! " + e.toString());
									e.printStackTrace();
								}
								
							}
						});
						
						rides.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								dialog.cancel();
								
								// Opens the main activity on its messages view and passes the ride
								// JSON when there is one.
								Intent newData = new Intent(getApplicationContext(), QuarotecMainActivity.class);
								
								
								
								newData.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								
								newData.putExtra("START_VIEW", "messages");
								if(messageJSON!=null)
									newData.putExtra("ride",messageJSON.toString());
								
								new StringBuilder().append("CONTX:").append(getBaseContext().getPackageName());
								getBaseContext().startActivity(newData);
							}
						});
					} else //jos ei ole viestikeskusta päällä
					{
						final Button rides = dialog.findViewById(R.id.rides);
						rides.setVisibility(View.GONE);
						
						final Button msgLink = dialog.findViewById(R.id.msglink);
						msgLink.setVisibility(View.GONE);
					}
					ok.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							clearNewMessageFlag();
							dialog.cancel();
						}
					});
					
					
					// When set, the link opens at once, and the dialog becomes a fallback that is
					// shown only if starting the activity throws.
					if(startIntentLink)
					{
						try
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getApplicationContext().startActivity(intent);
						} catch(Exception e){Log.e("GCM", "OPPS!! " + e.toString()); dialog.show();}
					} else
					{
						dialog.show();
					}
					
				}
			});
		}
		catch(Exception e)
		{
		
		}
	}
	
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		super.onMessageReceived(remoteMessage);

		// Messages with an empty data map are ignored.
		if(remoteMessage.getData().size()>0)
		{
			new StringBuilder().append("Message data payload: ").append(remoteMessage.getData());
			new StringBuilder().append("TAXIMODE:").append(this.taxiMode);
			JSONObject a0 = new JSONObject(remoteMessage.getData());
			
			JSONObject rideJSON = null;
			JSONObject msgObject = null;
			
			try
			{
				a0.get("data").toString();
				// The "data" entry is itself a JSON string and is parsed a second time. A missing
				// key or bad JSON ends in the JSONException catch below, with nothing shown.
				rideJSON = new JSONObject(a0.get("data").toString());
				
				rideJSON.toString();
				rideJSON.get("action").toString();
				
				// Actions are matched by substring in this order, so the first match wins. For the
				// confirm kinds, the flags passed are (openLink, linkAsCar): link gives (true,
				// false), open gives (true, true) and "new-sms" gives (false, false); reject goes
				// to handleSms.
				if(rideJSON.get("action").toString().contains("new-ride"))
				{
					
					// A missing "title" or a "msg" that cannot be parsed falls back to the plain
					// dispatch without ride info.
					try
					{
						
						if(rideJSON.get("title").toString().contains("ride-message")) //tavallinen viesti keskukselta msg piilossa
						{
							String msg = rideJSON.get("msg").toString();
							
							msgObject = new JSONObject(msg);
							msgObject.toString();
							handleRideMessage(msgObject,remoteMessage);
						}
						else
							dispatchMessage(remoteMessage.getData(),"new-ride",null,false,"");
						
						
					}
					catch(Exception e)
					{
						dispatchMessage(remoteMessage.getData(),"new-ride",null,false,"");
						
					}
				} else if(rideJSON.get("action").toString().contains("new-confirm-link"))
					handleConfirmMessage(rideJSON,true,false);
				else if(rideJSON.get("action").toString().contains("new-confirm-open"))
					handleConfirmMessage(rideJSON,true,true);
				else if(rideJSON.get("action").toString().contains("new-confirm-reject"))
					handleSms(rideJSON);
				else if(rideJSON.get("action").toString().contains("new-sms"))
					handleConfirmMessage(rideJSON,false,false);
				
			} catch(JSONException e)
			{
				Log.e("GCM", e.toString());
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onNewToken(@NonNull String s)
	{
		super.onNewToken(s);
		Log.e("GCM", "NEW TOKE:" + s);
		
		// This also creates the shared prefs field that clearNewMessageFlag reuses. The token is
		// stored under "msgtoken" and the app subscribes to the PUSH_RC topic.
		prefs = new Settings2(getBaseContext(),"SyrazoQuarotec");
		
		prefs.saveString("msgtoken",s);
		this.taxiMode = prefs.hasTrueValue("taximode");
		
		FirebaseMessaging.getInstance().subscribeToTopic("PUSH_RC");
		
	}
	
	/**
	 * Without overlay permission, the "msg" text is forwarded in a front broadcast with state
	 * "new-sms"; with the permission, no dialog is built. An exception in this first block returns
	 * before anything is saved. Otherwise the text is stored under "smsmessage", "newmessage" is
	 * set and a notification is posted.
	 */
	public void handleSms(JSONObject jresponse)
	{
		
		
		try
		{
			new SoundPlayer(this).playNewMessage();
			if(!Settings.canDrawOverlays(getBaseContext()))
			{
				try
				{
					/**
					 * Lähetä broadcast ajokkiin
					 */
					Log.e("GCM", "SEND BROADCAST");
					
					Intent broadcastMessageIntent = new Intent();
					broadcastMessageIntent.setAction("com.syrazo.taximetter.quarotec.front");
					broadcastMessageIntent.putExtra("state", "new-sms");
					broadcastMessageIntent.putExtra("message", jresponse.get("msg").toString());
					
					LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastMessageIntent);
					
					Log.e("GCM", "SEND BROADCAST DONE");
					
				} catch(Exception e)
				{
					Log.e("GCM", e.toString());
				}
				
			} else
			{
				try
				{
					jresponse.get("baseurl").toString();
				}
				catch(Exception e)
				{
				
				}
			}
		}
		catch(Exception e)
		{
			return;
		}
		try
		{
			
			
			Settings2 prefs = new Settings2(getBaseContext(),"SyrazoQuarotec");
			prefs.setBooleanAsString("newmessage", true);
			prefs.saveString("smsmessage",jresponse.get("msg").toString());
			
			showNotification(getString(R.string.newmessage));
		} catch(Exception e){}
	}
	
	/**
	 * openLink makes "confirm_link" the URL and shows the link button. linkAsCar makes "waiting"
	 * the URL instead, switches the header to the new-ride text and opens the URL at once.
	 */
	public void handleConfirmMessage(JSONObject jresponse,boolean openLink,boolean linkAsCar)
	{
		jresponse.toString();
		try
		{
			new SoundPlayer(this).playNewMessage();
			if(!Settings.canDrawOverlays(getBaseContext()))
			{
				try
				{
					/**
					 * Lähetä broadcast ajokkiin
					 */
					Log.e("GCM", "SEND BROADCAST");
					
					Intent broadcastMessageIntent = new Intent();
					broadcastMessageIntent.setAction("com.syrazo.taximetter.quarotec.front");
					broadcastMessageIntent.putExtra("state", "new-sms");
					broadcastMessageIntent.putExtra("message", jresponse.get("msg").toString());
					
					LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastMessageIntent);
					
					Log.e("GCM", "SEND BROADCAST DONE");
					
				} catch(Exception e)
				{
					Log.e("GCM", e.toString());
				}
				
			} else
			{
				// The keys are read in order inside one try, so a missing key keeps the earlier
				// values. For example, for an open message with confirm_link but no waiting, url
				// stays the confirm link and the header stays the plain message title.
				String url = "";
				String message = getString(R.string.message);
				try
				{
					
					if(openLink)
					{
						url = jresponse.get("confirm_link").toString();
						new StringBuilder().append("CONFIRM LINK:").append(url);
					}
					
					if(linkAsCar)
					{
						
						url = jresponse.get("waiting").toString();
						new StringBuilder().append("WAITING LINK:").append(url);
						message = getString(R.string.new_ride);
					}
					new StringBuilder().append("SET LINK:").append(url);
				}
				catch(Exception e)
				{
				
				}
				// A missing "msg" throws here and the outer catch returns, so nothing is saved and
				// no notification is posted.
				showMessageDialog(message,jresponse.get("msg").toString(),"new-sms",null,openLink,url,linkAsCar);
				
			}
		}
		catch(Exception e)
		{
			return;
		}
		try
		{
			
			
			Settings2 prefs = new Settings2(getBaseContext(),"SyrazoQuarotec");
			prefs.setBooleanAsString("newmessage", true);
			prefs.saveString("smsmessage",jresponse.get("msg").toString());
			
			
			try
			{
				final TripDatabase tripDatabase = TripDatabase.getInstance(getBaseContext());
				
				
				// The timestamp has minute precision in the device's default zone, which is the
				// same zone the formatter would use if none were set.
				Date date = new Date();
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				
				String defaultTZ = TimeZone.getDefault().getID();
				
				formatter.setTimeZone(TimeZone.getTimeZone(defaultTZ));
				
				String rt = formatter.format(date);
				
				Log.e("GCM","TIMZE ZONE: "+defaultTZ);
				Log.e("GCM","TIME: "+rt);
				// The message is stored with false as its second argument and with that timestamp.
				// A database failure is swallowed, and the notification is still posted.
				tripDatabase.insertMessage(new DriverInfo(jresponse.get("msg").toString(),false,rt));
				Log.e("GCM","MSG SAVED");
			}
			catch(Exception e)
			{
			
			}
			
			showNotification(getString(R.string.newmessage));
		} catch(Exception e){}
	}
	
	/**
	 * The class is inner rather than static so that onClick can reach the service's application
	 * context. FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity
	 * context.
	 */
	class UrlClickSpan extends ClickableSpan {
		
		private String url;
		
		UrlClickSpan(String url) {
			this.url = url;
		}
		
		@Override
		public void onClick(@NonNull View widget)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			getApplicationContext().startActivity(intent);
		}
	}

	protected void showNotification(String message)
	{
		new StringBuilder().append("SET NOTE! ").append(message);

		try
		{
			// Tapping the notification opens the main activity. A mutability flag is required for
			// PendingIntents from API level 31 on.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, QuarotecMainActivity.class), PendingIntent.FLAG_IMMUTABLE);

			// Uses a fixed channel id; on API level 26 and above, the notification appears only if
			// a channel with that id exists.
			NotificationCompat.Builder notification = new NotificationCompat.Builder(this,"19483219292")
					.setSmallIcon(R.drawable.ic_home)
					.setContentTitle(getString(R.string.app_name))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setContentText(message)
					.setLights(Color.parseColor("#636161"), 5000, 5000)
					.setAutoCancel(true)
					.setContentIntent(pendingIntent)
					.setPriority(NotificationCompat.PRIORITY_MAX);


			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

			// Each post takes its id from AppUtils2.nextNotificationId(). Any failure while
			// building or posting the notification is swallowed.
			notificationManager.notify(AppUtils2.nextNotificationId(), notification.build());

		}
		catch (Exception e)
		{

		}
	}

}
