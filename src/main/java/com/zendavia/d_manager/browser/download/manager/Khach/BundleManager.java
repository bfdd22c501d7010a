/*
 * Saves a Bundle across process restarts by writing it into a Parcel, marshalling the Parcel to
 * bytes, and storing the bytes Base64-encoded under "parcel" in the private "instance"
 * preferences. restoreFromPreferences reverses these steps. The activity is held only to reach
 * those preferences.
 */
package com.zendavia.d_manager.browser.download.manager.Khach;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;
import android.util.Log;

import com.zendavia.d_manager.browser.download.manager.Acti.MainActivity;


public class BundleManager
{
    MainActivity activity;

    public BundleManager(MainActivity activity) {
        this.activity = activity;
    }

    public void saveToPreferences(Bundle bundle)
    {
        String parcelAsString = null;
        // Parcels come from a pool, so each obtained one is recycled in finally even when writing
        // fails.
        Parcel parcel = Parcel.obtain();
        try
        {
            bundle.writeToParcel(parcel, 0);

            byte[] parcelBytes = parcel.marshall();

            // restoreFromPreferences decodes with the same flags.
            parcelAsString = Base64.encodeToString(parcelBytes, Base64.DEFAULT);
        }
        catch(Exception e)
        {
            // On failure nothing is written, so any string saved earlier stays in place.
            Log.e(getClass().getSimpleName(), e.toString(), e);
        }
        finally
        {
            parcel.recycle();
        }
        if (parcelAsString != null)
        {
            SharedPreferences prefs = activity.getSharedPreferences("instance", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("parcel", parcelAsString);
            // commit writes synchronously, so the string is on disk when this method returns.
            editor.commit();
        }
    }


    public Bundle restoreFromPreferences()
    {
        Bundle bundle = null;
        SharedPreferences prefs = activity.getSharedPreferences("instance", Context.MODE_PRIVATE);
        // Returns null when nothing has been saved yet.
        String parcelAsString = prefs.getString("parcel", null);
        if (parcelAsString != null)
        {
            Parcel parcel = Parcel.obtain();

            try
            {
                // Decode or unmarshall errors are not caught here and reach the caller, while
                // finally still recycles the parcel.
                byte[] bytes = Base64.decode(parcelAsString, Base64.DEFAULT);
                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the position at the end of the data, so it is rewound before
                // readBundle.
                parcel.setDataPosition(0);
                // Read the bundle out, from parcel
                bundle = parcel.readBundle();

            }
            finally
            {
                 parcel.recycle();
            }
        }
        return bundle;
    }

}
