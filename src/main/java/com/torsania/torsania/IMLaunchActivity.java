package com.torsania.torsania;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

public class IMLaunchActivity extends Activity {
    private PowerManager.WakeLock wl;

    public static final int IMTYPE_WECHAT = 1;
    public static final int IMTYPE_SKYPE = 2;
    public static final int IMTYPE_WHATSAPP = 3;
    public static final int IMTYPE_LINE = 4;
    public static final String IMTYPE = "IMTYPE";
    public static final String IMACCOUNT = "IMACCOUNT";

    private boolean imIsOpen = false;
    public static final String PACKAGE_NAME = "jp.naver.line.android";



    @Override
    protected void onResume() {
        super.onResume();

        // set the ready flag to true;
        imIsOpen = true;


        Intent intent;
        // Get the info from the intent
        Bundle bundle = getIntent().getExtras();

        switch(bundle.getInt(IMTYPE)){
            case IMTYPE_WECHAT:
                Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(LaunchIntent);
                break;
            case IMTYPE_SKYPE: // start skype chat session
                // get skype name
                String skypeId = bundle.getString(IMACCOUNT);
                String mySkypeUri = "skype:"+skypeId+"?chat";
                Uri skypeUri = Uri.parse(mySkypeUri);
                Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);
                myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myIntent);
                break;
            case IMTYPE_WHATSAPP: // open the whatsapp contact entry
                // get whatsapp number
                String id = bundle.getString(IMACCOUNT);
                id = id + "@s.whatsapp.net";
                Cursor c = getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI,
                        new String[] { ContactsContract.Data._ID },
                        ContactsContract.CommonDataKinds.Phone.NUMBER + "=?",
                        new String[] { id }, null);

                c.moveToFirst();
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("content://com.android.contacts/data/" + c.getString(0)));
                i.setPackage("com.whatsapp");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                c.close();

                break;
            case IMTYPE_LINE:
                intent = getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
        }



    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imlaunch);

        Window wind = this.getWindow();
        wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        wind.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        //Unlock Phone and get WakeLock
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("My_App");
        kl.disableKeyguard();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "My_App");
        wl.acquire();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_imlaunch, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
