/*
 * Provides a Quick Settings tile that shows and toggles the "isWorked" flag in the shared
 * "ServiceStatus" preferences. onStartListening sets the tile from the flag each time the tile
 * becomes visible, and onClick flips the tile and writes the flag. NotificationListener checks the
 * flag per notification, so the tile turns matching on and off directly. MainActivity's switch
 * picks up the change in onResume.
 */
package zaki.specialfocusassistant;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.support.annotation.RequiresApi;
import android.util.Log;

/**
 * Tile services exist only from API 24.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class QSService extends TileService {
    private SharedPreferences mSP;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        mSP = getSharedPreferences("ServiceStatus", Context.MODE_PRIVATE);
        Log.d("++++++++","QSserviceStart");

        return START_STICKY;
    }

    @Override
    public void onStartListening() {
        Log.d("----------------","onStartListening");

        // Re-read on every listen, since MainActivity's switch may have changed the flag since the
        // tile was last shown.
        mSP = getSharedPreferences("ServiceStatus",Context.MODE_PRIVATE);


        if (mSP.getBoolean("isWorked",false)) {

            getQsTile().setState(Tile.STATE_ACTIVE);
        } else {
            getQsTile().setState(Tile.STATE_INACTIVE);
        }
        getQsTile().updateTile();
    }


    @Override
    public void onClick() {

        Log.d("----------------","onClick");
        int state = getQsTile().getState();

        mSP = getSharedPreferences("ServiceStatus", Context.MODE_PRIVATE);
        SharedPreferences.Editor meditor = mSP.edit();

        // Any state other than INACTIVE, including UNAVAILABLE, is treated as on and gets turned
        // off.
        if(state == Tile.STATE_INACTIVE) {
            getQsTile().setState(Tile.STATE_ACTIVE);
            meditor.putBoolean("isWorked",true);
        }else {
            getQsTile().setState(Tile.STATE_INACTIVE);
            meditor.putBoolean("isWorked",false);
        }
        meditor.apply();

        // The new state is only displayed after updateTile.
        getQsTile().updateTile();


    }



}
