package com.torsania.torsania;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class FloatingWindowService extends Service {
    private Context ctx;
    public static final String TAG = "FloatingWindowService";

    WindowManager wm = null;
    WindowManager.LayoutParams wmParams = null;
    private View mFloating;

    private String phoneNumber;
    private PowerManager.WakeLock wl;
    private KeyguardManager.KeyguardLock kl;

    // UI components
    private ImageView photoImageView;
    private ImageView adImageView;
    private TextView nameTextView;
    private Button answerButton;
    private Button declineButton;
    private ImageButton wechatButton;
    private ImageButton skypeButton;
    private ImageButton whatsappButton;
    private ImageButton lineButton;

    private boolean mDismissed = false;
    private HashMap<String, String> imData = new HashMap<String, String>();

    public static final String PACKAGE_NAME = "jp.naver.line.android";

    @Override
    public void onCreate() {
        Log.d(TAG,"onCreate");
        ctx = this;

        //Run methods
        super.onCreate();

        //Unlock Phone and get WakeLock
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        kl = km.newKeyguardLock("My_App");
        kl.disableKeyguard();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "My_App");
        wl.acquire();

        //get default data from contactFragment
        imData = ContactFragment.defaultData(ctx);

        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wmParams = new WindowManager.LayoutParams();

        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;   // System Alert Window.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        wmParams.gravity = Gravity.CENTER;

        // get screen width and height
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        wmParams.width = width;
        wmParams.height = height;

        inflateFloatingView();
        wm.addView(mFloating, wmParams);
        mFloating.bringToFront();

        //Register BroadcastReceiver
        //to receive Missed Call event
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiver, new IntentFilter("miss-call"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand");

        //Run methods from superclass
        super.onStartCommand(intent, flags, startId);

        // Bring floating window to front
        if(mFloating != null) {
            mFloating.bringToFront();
        }

        //Get number from intent
        Bundle b = intent.getExtras();
        if (b.getString("incoming_number") != null )
        {
            phoneNumber = b.getString("incoming_number");
        }

        //Upload Contact Photo and Phone Number
        uploadContactPhoto(ctx,phoneNumber);

        //If the service is killed by androind, service restarts
        return START_STICKY;
    }

    private void uploadContactPhoto(Context context, String number){
        Log.v("ffnet","Started uploadcontactphoto...");

        String projection[] = {
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY
        };

        // define the base URI for the contact
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        // query time
        Cursor c = context.getContentResolver().query(contactUri, projection, null, null, null);
        if (c.moveToFirst()) {// if a match found for the number
            // the contact ID is stored in the _ID column
            String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
            String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String lookup_key = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            Uri my_contact_Uri= ContentUris.withAppendedId( ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
            InputStream photo_stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), my_contact_Uri );
            if (photo_stream != null) {
                Bitmap bitmap = BitmapFactory.decodeStream( photo_stream);
                photoImageView.setImageBitmap(bitmap);
            }
            Log.v("ffnet","Started uploadcontactphoto: Contact Found @ " + number);
            Log.v("ffnet","Started uploadcontactphoto: Contact name  = "+name);
            Log.v("ffnet","Started uploadcontactphoto: Contact id    = "+id);
            // set contact name to text view
            nameTextView.setText(name);

            // get IM data
            Uri imUri = Uri.withAppendedPath(ContactsContract.Contacts.getLookupUri(Long.parseLong(id), lookup_key),
                    ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
            c = context.getContentResolver().query(imUri, ContactFragment.IMQuery.PROJECTION,
                    ContactsContract.Contacts.Data.MIMETYPE + "='com.torsania.im'",
                    null, null);
            if(c.moveToFirst()){
                String imString = c.getString(ContactFragment.IMQuery.LINE);
                if(imString.split(":").length > 0){
                    imData.put("wechat", c.getString(ContactFragment.IMQuery.WECHAT));
                    imData.put("skype", c.getString(ContactFragment.IMQuery.SKYPE));
                    imData.put("whatsapp", c.getString(ContactFragment.IMQuery.WHATSAPP));
                    imData.put("line", c.getString(ContactFragment.IMQuery.LINE));
                }
            }

            // Enable IM Buttons if the IM status is on
            if(imData.get("wechat").split(":")[0].equals("on")) toggleButton(wechatButton,true);
            if(imData.get("skype").split(":")[0].equals("on")) toggleButton(skypeButton,true);
            if(imData.get("whatsapp").split(":")[0].equals("on")) toggleButton(whatsappButton,true);
            if(imData.get("line").split(":")[0].equals("on")) toggleButton(lineButton,true);

            Log.d("tag",imData.toString());

            c.close();

            if(photo_stream == null){
                Log.v("ffnet","Started uploadcontactphoto: No photo found, id = "+id+" name = "+name);
            }
            else{
                Log.v("ffnet","Started uploadcontactphoto: Photo found, id = "+id+" name = "+name);
            }
        } else { // if an exact match was not found...
            nameTextView.setText(phoneNumber);
            Log.v("ffnet","Started uploadcontactphoto: Contact Not Found @ " + number);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (mFloating != null) {
            wm.removeView(mFloating);
        }

        //Unregisterrecevier for the local broadcast message
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        //Run the superclass's onDestroy method
        super.onDestroy();
    }

    private void toggleButton(ImageButton btn, Boolean status){
        btn.setEnabled(status);
        btn.setClickable(status);
        btn.setAlpha(status ? 1f : 0.7f);
    }

    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }


    private void inflateFloatingView() {
        mFloating = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_phone_call, null);
        adImageView = (ImageView) mFloating.findViewById(R.id.adImageView);

        // get ads info
        ParseQuery<ParseObject> query = ParseQuery.getQuery("AdItem");
        Date currentDate = new Date();
        currentDate.setHours(0);
        currentDate.setMinutes(0);
        currentDate.setSeconds(0);

        query.whereLessThanOrEqualTo("startDate", currentDate);
        query.whereGreaterThanOrEqualTo("endDate", currentDate);
        query.whereEqualTo("active",true);

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> adItemList, ParseException e) {
                if (e == null && adItemList.size() > 0) {
                    // choose a random ad
                    Random rand = new Random();
                    int index = rand.nextInt(adItemList.size());
                    final ParseObject adItem = adItemList.get(index);
                    ParseFile file = (ParseFile) adItem.get("image");
                    file.getDataInBackground(new GetDataCallback() {
                        public void done(byte[] data, ParseException e) {
                            if (e == null) {
                                // data has the bytes for the ad image
                                adImageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));

                                // create exposure record
                                Date startDate = new Date();
                                startDate.setHours(0);
                                startDate.setMinutes(0);
                                startDate.setSeconds(0);
                                Date endDate = new Date();
                                endDate.setHours(23);
                                endDate.setMinutes(59);
                                endDate.setSeconds(59);
                                ParseQuery<ParseObject> exposureQuery = ParseQuery.getQuery("Exposure");
                                exposureQuery.whereEqualTo("adItem",adItem);
                                exposureQuery.whereGreaterThanOrEqualTo("createdAt", startDate);
                                exposureQuery.whereLessThanOrEqualTo("createdAt", endDate);

                                exposureQuery.findInBackground(new FindCallback<ParseObject>() {
                                    @Override
                                    public void done(List<ParseObject> list, ParseException e) {
                                        if (e != null) {
                                            return;
                                        }

                                        if(list.size() == 0){
                                            // create a new exposure record for the adItem
                                            ParseObject exposure = new ParseObject("Exposure");
                                            exposure.put("count", 1);
                                            exposure.put("adItem",adItem);
                                            exposure.saveInBackground();
                                        }
                                        else{
                                            // update the exposure record
                                            ParseObject exposure = list.get(0);
                                            exposure.increment("count");
                                            exposure.saveInBackground();
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    Log.d("score", "Error: ");
                }
            }
        });

        photoImageView = (ImageView) mFloating.findViewById(R.id.imageView);

        wechatButton = (ImageButton) mFloating.findViewById(R.id.wechatButton);
        wechatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(appInstalledOrNot("com.tencent.mm")) {
                    kl.disableKeyguard();
                    mDismissed = true;
                    Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                    LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(LaunchIntent);
                    killCall();
                    stopSelf();
                }
            }
        });
        toggleButton(wechatButton,false); // disable button by default;

        skypeButton = (ImageButton) mFloating.findViewById(R.id.skypeButton);
        skypeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (appInstalledOrNot("com.skype.raider")) {
                    kl.disableKeyguard();
                    mDismissed = true;

                    if(!imData.get("skype").split(":")[1].equals("none")) {
                        // get skype id
                        String skypeId = imData.get("skype").split(":")[1];
                        String mySkypeUri = "skype:" + skypeId + "?chat";
                        Uri skypeUri = Uri.parse(mySkypeUri);
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);
                        myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(myIntent);
                    }
                    else{
                        Intent i = getPackageManager().getLaunchIntentForPackage("com.skype.raider");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                    killCall();
                    stopSelf();
                }
            }
        });
        toggleButton(skypeButton,true); // enable button by default;

        whatsappButton = (ImageButton) mFloating.findViewById(R.id.whatsappButton);
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(appInstalledOrNot("com.whatsapp")) {
                    kl.disableKeyguard();
                    mDismissed = true;
                    if(!imData.get("whatsapp").split(":")[1].equals("none")) {
                        Uri uri = Uri.parse("smsto:"+imData.get("whatsapp").split(":")[1]);
                        Intent i = new Intent( Intent.ACTION_SENDTO, uri );
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        i.setPackage("com.whatsapp");
                        startActivity(i);
                    }
                    else{
                        Intent i = getPackageManager().getLaunchIntentForPackage("com.whatsapp");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                    killCall();
                    stopSelf();
                }
            }
        });
        toggleButton(whatsappButton,false); // disable button by default;

        lineButton = (ImageButton) mFloating.findViewById(R.id.lineButton);
        lineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(appInstalledOrNot(PACKAGE_NAME)) {
                    kl.disableKeyguard();
                    mDismissed = true;
                    Intent intent = getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    killCall();
                    stopSelf();
                }
            }
        });
        toggleButton(lineButton,false); // disable button by default

        nameTextView = (TextView) mFloating.findViewById(R.id.textView);
        // set phone number by default
        nameTextView.setText(phoneNumber);

        // answer button listener
        answerButton = (Button) mFloating.findViewById(R.id.answerButton);
        answerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mark window as dismissed
                mDismissed = true;
                // answer the call
                answerCall();
                //kill service
                stopSelf();
            }
        });
        // decline button listener
        declineButton = (Button) mFloating.findViewById(R.id.declineButton);
        declineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mark window as dismissed
                mDismissed = true;
                // end the call
                killCall();
                //kill service
                stopSelf();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /***************** Broadcast Receiver to receive Intent from activity ***************/
    /********************************************************************************/
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //kill the service
            //so the floating window can be destroyed
            stopSelf();
        }
    };

    /********************* METHODS TO ANSWER OR KILL CALL ********************************/
    /**************************************************************************************/
    /* Answers the call by broadcasting a headset hook key event and a headset plug event. */
    /**************************************************************************************/
    public void answerCall() {

        // Send local "answer-call" broadcast
        Intent intent = new Intent("answer-call");
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

        Intent broadcastIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        broadcastIntent.putExtra(
                Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_HEADSETHOOK)
        );
        try {
            ctx.sendOrderedBroadcast(broadcastIntent, "android.permission.CALL_PRIVILEGED");
            Log.d(TAG, "ACTION_MEDIA_BUTTON broadcasted...");
        } catch (Exception e) {
            Log.d(TAG, "Catch block of ACTION_MEDIA_BUTTON broadcast !");
        }

        Intent headSetUnPluggedintent = new Intent(Intent.ACTION_HEADSET_PLUG);
        headSetUnPluggedintent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        headSetUnPluggedintent.putExtra("state", 1);
        headSetUnPluggedintent.putExtra("name", "Headset");
        try {
            ctx.sendOrderedBroadcast(headSetUnPluggedintent, null);
            Log.d(TAG, "ACTION_HEADSET_PLUG broadcasted ...");
        } catch (Exception e) {
            Log.d(TAG, "Catch block of ACTION_HEADSET_PLUG broadcast");
            Log.d(TAG, "Call Answered From Catch Block !!");
        }
    }

    /**********************************************************************************/
    /* Function to use ITelephony interface to kill a call via invoking its endCall() */
    /* method.                                                                        */
    /**********************************************************************************/
    public boolean killCall() {
        boolean bool = true;

        // Send local "answer-call" broadcast
        Intent intent = new Intent("answer-call");
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        try {
            // Get the boring old TelephonyManager.
            TelephonyManager telephonyManager =
                    (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

            // Get the getITelephony() method.
            Class classTelephony = Class.forName(telephonyManager.getClass().getName());
            Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");

            // Ignore that the method is supposed to be private.
            methodGetITelephony.setAccessible(true);

            // Invoke getITelephony() to get the ITelephony interface.
            Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);

            // Get the endCall method from ITelephony.
            Class telephonyInterfaceClass =
                    Class.forName(telephonyInterface.getClass().getName());
            Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");

            // Invoke endCall().
            methodEndCall.invoke(telephonyInterface);
        } catch (Exception ex) { // Many things can go wrong.
            Log.d(TAG, "PhoneStateReceiver **" + ex.toString());
            bool = false;
        }
        return bool;
    }
}
