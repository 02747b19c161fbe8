/*
 * Shows three correction actions for a map point passed in by the caller and reports the chosen
 * action back as the activity result. onCreate reads the point and its type code from the
 * launching intent, builds the rows, styles the toolbar and binds the list through
 * CorrectionItemAdapter. Tapping change speed or change direction finishes at once with result
 * code 1 or 42. Tapping delete asks for confirmation, sends a deletion through SocialsMapTask,
 * shows a thank-you dialog and then finishes with RESULT_OK and two extras. onActivityResult also
 * passes on RESULT_OK from a child started with request code 30.
 */
package com.quatedor.radar.speedcam.CorrectDialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.quatedor.radar.speedcam.mapbox.R;

import java.util.ArrayList;
import java.util.List;

import app.radar.ParcelableLatLng;
import app.radar.vote.SocialsMapTask;
import cn.pedant.SweetAlert.SweetAlertDialog;

public class CorrectDialogActivity extends AppCompatActivity {

    /**
     * Filled by buildItems. Its order fixes which list position maps to which case in the item
     * click switch in onCreate.
     */
    private List<CorrectionItem> correctionItems;
    /**
     * Type code from the intent extra "typeitemcode", 0 when the extra is absent. It is only sent
     * along with a delete request.
     */
    private int itemType;
    /**
     * Point to correct, from the "resultitemcode" extra. Its coordinates are read only when a
     * delete is confirmed, so it must be set by then.
     */
    private ParcelableLatLng resultItem;

    /**
     * One list row: a label and an icon, both fixed at construction and handed to
     * CorrectionItemAdapter for display.
     */
    public class CorrectionItem {

        private final Drawable icon;
        private final String label;

        CorrectionItem(String label, Drawable icon) {
            this.label = label;
            this.icon = icon;
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getLabel() {
            return label;
        }

    }

    /**
     * Adds rows in the order change speed, change direction, delete, which matches cases 0, 1 and
     * 2 of the click switch, so reordering here changes what each tap does.
     * VectorDrawableCompat.create can return null, and that row then shows no icon.
     */
    private void buildItems() {
        correctionItems = new ArrayList<>();
        String correctTxt = getResources().getString(R.string.correction_change_speed);
        String deleteTxt = getResources().getString(R.string.correction_delete);
        String directionTxt = getResources().getString(R.string.direction_change);
        correctionItems.add(new CorrectionItem(correctTxt, VectorDrawableCompat.create(this.getResources(), R.drawable.ic_edit_black, null)));
        correctionItems.add(new CorrectionItem(directionTxt, VectorDrawableCompat.create(this.getResources(), R.drawable.ic_baseline_sync_alt_24, null)));
        correctionItems.add(new CorrectionItem(deleteTxt, VectorDrawableCompat.create(this.getResources(), R.drawable.ic_close_black_24dp, null)));
    }

    /**
     * Needs setContentView to have run, since it looks up the toolbar. The null check covers
     * VectorDrawableCompat.create returning null, and the toolbar then gets no navigation icon.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.correct_toolbar);
        Drawable toolBarBg = VectorDrawableCompat.create(this.getResources(), R.drawable.ic_edit_black, null);
        if (toolBarBg != null) {
            toolBarBg.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.activity_yellow), PorterDuff.Mode.SRC_ATOP);
        }
        toolbar.setNavigationIcon(toolBarBg);
        toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.activity_yellow));
        toolbar.setTitle(R.string.correction_title);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        // Only request code 30 with RESULT_OK is passed on, as RESULT_OK with no extras. Any other
        // code or result leaves this activity open.
        if(requestCode == 30 && result == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_correction_dialog);
        ListView listView = findViewById(R.id.correct_list);
        resultItem = getIntent().getParcelableExtra("resultitemcode");
        itemType = getIntent().getIntExtra("typeitemcode", 0);
        // This button only closes the activity, so the caller gets whatever result was last set,
        // RESULT_CANCELED by default.
        findViewById(R.id.angry_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        // buildItems has to run before the adapter is built, because the adapter receives this
        // list reference.
        buildItems();
        setupToolbar();
        CorrectionItemAdapter adapter = new CorrectionItemAdapter(this, correctionItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
                // which is the tapped row's position. Codes 1 and 42 are custom result codes with
                // no intent extras, which the caller tells apart by value.
                switch (which) {
                    case 0:
                        CorrectDialogActivity.this.setResult(1);
                        CorrectDialogActivity.this.finish();
                        return;
                    case 1:
                        CorrectDialogActivity.this.setResult(42);
                        CorrectDialogActivity.this.finish();
                        return;
                    case 2:
                        // Nothing is sent until the user confirms. Cancelling closes only the
                        // dialog and the activity stays open.
                        final SweetAlertDialog deleteConfirmationDialog = new SweetAlertDialog(CorrectDialogActivity.this, SweetAlertDialog.WARNING_TYPE);
                        deleteConfirmationDialog.setTitleText(CorrectDialogActivity.this.getString(R.string.correction_confirmation_title))
                                .setContentText(CorrectDialogActivity.this.getString(R.string.correction_confirmation_text))
                                .setCancelText(CorrectDialogActivity.this.getString(R.string.cancel))
                                .setConfirmText(CorrectDialogActivity.this.getString(R.string.yes)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    public void onClick(SweetAlertDialog dialog) {
                                        // The country is stored as a string preference and parsed
                                        // here. The default "0" gives 0, and a non-numeric stored
                                        // value makes parseInt throw NumberFormatException.
                                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CorrectDialogActivity.this.getApplicationContext());
                                        new SocialsMapTask(CorrectDialogActivity.this).sendCorrection(resultItem.getLatitude(),
                                                resultItem.getLongitude(),
                                                itemType,
                                                "Delete",
                                                Integer.parseInt(sharedPref.getString("country", "0")), 0, 0);
                                        final SweetAlertDialog confirmationThanks = new SweetAlertDialog(CorrectDialogActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                                        confirmationThanks.setTitleText(CorrectDialogActivity.this.getString(R.string.Suggestionsent))
                                                .setContentText(CorrectDialogActivity.this.getString(R.string.thankYou)).setConfirmText("OK")
                                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    public void onClick(SweetAlertDialog dialog) {
                                                        // This is the only path that returns extras: -5 and
                                                        // 0 under these two keys, together with RESULT_OK.
                                                        Intent i = new Intent();
                                                        i.putExtra("resultitadfadfsemco423de", -5);
                                                        i.putExtra("naspeedundle", 0);
                                                        CorrectDialogActivity.this.setResult(Activity.RESULT_OK, i);
                                                        CorrectDialogActivity.this.finish();
                                                    }
                                                }).show();
                                    }
                                }).show();
                }
            }
        });
    }
}
