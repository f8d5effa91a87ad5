package com.sonyericsson.organizer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.FrameLayout;

import com.sonyericsson.alarm.AbstractSubFragment;
import com.sonyericsson.alarm.Alarm;
import com.sonyericsson.alarm.SetAlarm;
import com.sonyericsson.organizer.worldclock.DeleteCityFragment;
import com.sonyericsson.organizer.worldclock.EditCityListFragment;
import com.sonyericsson.organizer.worldclock.SearchCityFragment;

/**
 * An activity intended to host a single fragment given appropriate intent extras.
 */
public class FragmentWrapperActivity extends AppCompatActivity
        implements AbstractSubFragment.LifecycleListener {
    private static final String TAG = "FragmentWrapperActivity";

    /**
     * Key for the int extra passed to the hosted fragment and returned from
     * the search city fragment.
     */
    public static final String KEY_FRAGMENT_DATA = "keyFragmentData";

    /**
     * Key for the city name returned from the search city fragment.
     */
    public static final String KEY_FRAGMENT_DATA_CITY_NAME = "keyFragmentDataCityName";

    /**
     * Key for the text returned from the set alarm fragment.
     */
    public static final String KEY_FRAGMENT_DATA_SAVED = "keyFragmentDataSaved";

    /**
     * Identifies the tag to lookup fragments.
     * This is the key for the string extra.
     */
    public static final String KEY_FRAGMENT_TAG = "keyFragmentTag";

    /**
     * RequestCode for set alarm intents
     */
    public static final int REQ_CODE_SET_ALARM = 1;

    /**
     * RequestCode for del alarm intents
     */
    public static final int REQ_CODE_DEL_ALARMS = 2;

    /**
     * RequestCode for add worldclock intents
     */
    public static final int REQ_CODE_ADD_WORLDCLOCK = 3;

    /**
     * RequestCode for del worldclock intents
     */
    public static final int REQ_CODE_DEL_WORLDCLOCK = 4;

    /**
     * RequestCode for set home worldclock intents
     */
    public static final int REQ_CODE_SET_HOME_WORLDCLOCK = 5;

    /**
     * RequestCode for rearrange worldclock intents
     */
    public static final int REQ_CODE_REARRANGE_WORLDCLOCK = 6;

    private Toolbar mToolbar;
    private String mFragmentTag;

    /**
     * -1 is returned to the caller when setReturnData was never called.
     */
    private int mReturnData = -1;
    private String mCityName;
    private String mReturnText;

    @Override
    public void finish() {
        // The result intent's action is the fragment tag, which tells the caller which fragment
        // finished. A missing tag gives a null action.
        Intent returnIntent = new Intent(mFragmentTag);
        // Only the search city and set alarm tags attach extras. Other tags return just the
        // action.
        if (SearchCityFragment.TAG.equals(mFragmentTag)) {
            returnIntent.putExtra(KEY_FRAGMENT_DATA, mReturnData);
            returnIntent.putExtra(KEY_FRAGMENT_DATA_CITY_NAME, mCityName);
        } else if (SetAlarm.TAG.equals(mFragmentTag)) {
            returnIntent.putExtra(KEY_FRAGMENT_DATA_SAVED, mReturnText);
        }
        // When embedded in a parent activity, the result goes to the parent instead.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, returnIntent);
        } else {
            getParent().setResult(Activity.RESULT_OK, returnIntent);
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_wrapper_activity);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        final FrameLayout fragmentFrame = (FrameLayout) findViewById(R.id.fragment_frame);
        // On a missing frame or tag the activity stays open with no content. finish() still
        // returns RESULT_OK.
        if (fragmentFrame == null) {
            Log.e(TAG, "Couldn't find fragment frame in layout!");
            return;
        }

        final Intent intent = getIntent();
        mFragmentTag = intent.getStringExtra(KEY_FRAGMENT_TAG);
        if (mFragmentTag == null) {
            Log.e(TAG, "Couldn't get intent extra specifying fragment class!");
            return;
        }

        FragmentManager fragManager = getSupportFragmentManager();
        // After recreation, such as rotation, the fragment manager restores the fragment under the
        // same tag. That one is reused rather than built again from extras.
        Fragment fragment = fragManager.findFragmentByTag(mFragmentTag);

        if (fragment == null) {
            // The alarm extra may be absent. It is passed through as null.
            final Alarm alarm = intent.getParcelableExtra(SetAlarm.ALARM_KEY);
            if (mFragmentTag.equals(SetAlarm.TAG)) {
                // Defaults differ per fragment: 0 for set alarm, 1 for search city.
                final int fragmentData = intent.getIntExtra(KEY_FRAGMENT_DATA, 0);
                fragment = SetAlarm.newInstance(fragmentData, true, alarm);
            } else if (mFragmentTag.equals(SearchCityFragment.TAG)) {
                final int fragmentData = intent.getIntExtra(KEY_FRAGMENT_DATA, 1);
                fragment = SearchCityFragment.newInstance(fragmentData, true);
            } else if (mFragmentTag.equals(DeleteCityFragment.TAG)) {
                fragment = DeleteCityFragment.newInstance(true);
            } else if (mFragmentTag.equals(EditCityListFragment.TAG)) {
                fragment = EditCityListFragment.newInstance(true);
            }
            FragmentTransaction fragTrans = fragManager.beginTransaction();
            fragTrans.replace(R.id.fragment_frame, fragment, mFragmentTag);
            fragTrans.commit();
        } else {
            FragmentTransaction fragTrans = fragManager.beginTransaction();
            fragTrans.replace(R.id.fragment_frame, fragment, mFragmentTag);
            fragTrans.commit();
        }
    }

    @Override
    public void onPostCreateView(AbstractSubFragment fragment) {
        // The hosted fragment sets up its own action bar, with null passed in.
        fragment.setupActionBar(null);
    }

    /**
     * Sets the data returned to the calling activity when finishing.
     *
     * @param returnDataText the city name to send back
     * @param returnFlags int data to send back
     */
    public void setReturnData(String returnDataText, int returnFlags) {
        mReturnData = returnFlags;
        mCityName = returnDataText;
    }

    /**
     * Sets the text returned to the calling activity when finishing.
     *
     * @param returnDataText string data to send back
     */
    public void setReturnText(String returnDataText) {
        mReturnText = returnDataText;
    }
}
