/*
 * Shows a list of nine radar types built from two string arrays and a fixed set of icons, and
 * returns the user's choice to the activity that started it. onCreate fills the list and gives it
 * to RadarListAdapter. A tap calls selectType, which turns the list position into a type number
 * kept in resultType, and then the activity finishes. Position 0 sets its own result with code
 * 2232 and marks resultSet, while the other positions set code 232. onDestroy sets RESULT_CANCELED
 * when resultSet is still false and the screen is not being rebuilt.
 */
package com.quatedor.radar.speedcam.Dialog;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.quatedor.radar.speedcam.mapbox.R;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to get the selection of the user when submitting a new radar
 */
public class SendPointDialogActivity extends AppCompatActivity {

    private String[]           values;
    private LatLng             location;
    private List<RadarItem>    radarItems;

    /**
     * Holds the type number of the last selection; it is 0 before any tap and for any position
     * outside 0 to 8.
     */
    private int resultType = 0;
    /**
     * Only selectType sets this, for position 0, and onDestroy reads it to decide whether to
     * cancel.
     */
    private boolean resultSet=false;

    /**
     * Holds the display name and icon of one row, which RadarListAdapter reads.
     */
    public class RadarItem {

        private final String   name;
        private final Drawable icon;

        RadarItem(String name, String value, Drawable icon) {
            this.name = name;
            this.icon = icon;
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }
    }


    // Maps the selected list position to the radar type; position 0 returns its result immediately
    private void selectType (int option){
        // For positions 0 to 8 the type is the position plus 4; for example, position 3 gives 7.
        // Any other position gives 0.
        switch (option){
            case 0: {
                // This is set before finishing, so the check in onDestroy skips its cancel path
                // for this selection.
                resultSet = true;
                resultType = 4;
                Intent intent = new Intent();
                intent.putExtra("resultspeed", 0);
                intent.putExtra("resulttpye", 4);
                // The caller can tell this result apart by code 2232, which comes with speed 0 and
                // type 4.
                setResult(2232, intent);
                finish();
                break;
            }
            case 1:
                resultType = 5;
                break;
            case 2:
                resultType = 6;
                break;
            case 3:
                resultType = 7;
                break;
            case 4:
                resultType = 8;
                break;
            case 5:
                resultType = 9;
                break;
            case 6:
                resultType = 10;
                break;
            case 7:
                resultType = 11;
                break;
            case 8:
                resultType = 12;
                break;
            default:
                resultType = 0;
                break;
        }
    };

    private void populateList(){
        radarItems = new ArrayList<>();
        // Both arrays are indexed 0 to 8 below, so each must hold at least nine entries, or an
        // ArrayIndexOutOfBoundsException is thrown.
        String[]rads=getResources().getStringArray(R.array.radars_array2);
        values=getResources().getStringArray(R.array.radars_array2values);


        // The order of these adds sets the list positions that selectType maps to types. If the
        // rows are reordered, selectType must be changed to match.
        radarItems.add(new RadarItem(rads[0],values[0],ContextCompat.getDrawable(this,R.drawable.ic_autovelox_color) ));
        radarItems.add(new RadarItem(rads[1],values[1],ContextCompat.getDrawable(this,R.drawable.ic_mobil)));
        radarItems.add(new RadarItem(rads[2],values[2],ContextCompat.getDrawable(this,R.drawable.ic_semaforo_color)));
        radarItems.add(new RadarItem(rads[3],values[3],ContextCompat.getDrawable(this,R.drawable.ic_police_color)));
        radarItems.add(new RadarItem(rads[4],values[4],ContextCompat.getDrawable(this,R.drawable.scontro)));
        radarItems.add(new RadarItem(rads[5],values[5],ContextCompat.getDrawable(this,R.drawable.ic_tutor_color)));
        radarItems.add(new RadarItem(rads[6],values[6],ContextCompat.getDrawable(this,R.drawable.ic_tutorend)));
        radarItems.add(new RadarItem(rads[7],values[7],ContextCompat.getDrawable(this,R.drawable.ic_alcohol)));
        radarItems.add(new RadarItem(rads[8],values[8],ContextCompat.getDrawable(this,R.drawable.ic_deny)));
    }

    private void setupToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.correct_toolbar);
        // The vector icon is tinted yellow with SRC_ATOP, which keeps its shape and replaces its
        // colours.
        Drawable icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_edit_black, null);
        icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.activity_yellow), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(icon);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.activity_yellow));
        toolbar.setTitle(R.string.title_alertdialog);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_correction_dialog);
        final ListView listView = findViewById(R.id.correct_list);
        Button angryButton= findViewById(R.id.angry_btn);

        angryButton.setVisibility(View.GONE);

        setupToolbar();



        Intent in = getIntent();
        // This is the location sent by the caller, or null if the extra is absent.
        location           = in.getParcelableExtra("resultlocation");
        // populateList must run before the adapter is built, because the adapter takes radarItems,
        // which is still null until this call.
        populateList();
        // Create instances.
        final RadarListAdapter adapter = new RadarListAdapter(this, radarItems);

        // Assign adapter to ListView.
        listView.setAdapter(adapter);

        // ListView item click listener.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A new intent is made for each tap, so no extras carry over between selections.
                Intent intResult = new Intent();

                // Position 0 returns the result selectType sets for it (code 2232). Positions 1 to 8
                // return code 232 with the mapped type.
                if (position==0) {
                    selectType(position);
                }else {

                    selectType(position);
                    // This result code applies to positions 1 to 8, whatever type selectType
                    // mapped them to.
                    setResult(232, intResult);
                }
                // This puts the mapped type on the same intent given to setResult; for example, a
                // tap on position 2 sends type 6 with code 232.
                intResult.putExtra("resulttpye",resultType);
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Only position 0 sets resultSet. When it is false here, RESULT_CANCELED is set; a
        // configuration change only rebuilds the screen.
        if(!resultSet && !isChangingConfigurations()){
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
        super.onDestroy();
    }
}
