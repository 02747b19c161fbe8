/*
 * Exercises RadarsActivity as the map launches it. The intent carries one boolean per camera kind
 * under isSelected, plus extras saying which kinds the country has, and the activity lists only
 * some of them in R.id.correct_list. Rows are built straight from the adapter, so the test can
 * read and click them without laying out the list. Pressing the OK button finishes with RESULT_OK
 * after writing each touched kind to default SharedPreferences, keyed by the kind's index.
 */
package com.quatedor.radar.speedcam.Radars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.AppTestRunner;
import com.quatedor.radar.speedcam.mapbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The camera-kind filter, opened as the map opens it (request 6) */
@RunWith(AppTestRunner.class)
public class RadarsActivityTest {

    private static ListView open(Intent fromMap) {
        return Robolectric.buildActivity(RadarsActivity.class, fromMap).setup().get().findViewById(R.id.correct_list);
    }

    private static View row(ListView list, int position) {
        // Passing null as the convert view makes the adapter build a new row on every call, so
        // each call returns a separate view for that position.
        return list.getAdapter().getView(position, null, list);
    }

    private static boolean checked(View row) {
        return ((CheckBox) row.findViewById(R.id.check)).isChecked();
    }

    /** Kinds the country has no camera of are left out; a touched kind is saved under its own key, the others are not written */
    @Test
    public void filterSavesTheTouchedKinds() {
        // Five kinds are indexed 0 to 4. Here fixed, tl and tramo are false while mobile and route
        // are true, and the map passes route true, which gives the insideroute subtitle checked
        // below.
        Intent fromMap = new Intent().putExtra("isSelected", new boolean[]{true, false, true, false, true})
                .putExtra("fixed", false).putExtra("mobile", true).putExtra("tl", false).putExtra("tramo", false).putExtra("route", true);
        ListView list = open(fromMap);
        Activity filter = (Activity) list.getContext();
        assertEquals(filter.getString(R.string.insideroute), ((Toolbar) filter.findViewById(R.id.correct_toolbar)).getSubtitle());
        // Four of the five kinds are listed, and row 1 holds kind 2 (radars_array[2]), so list
        // positions are not kind indexes.
        assertEquals(4, list.getCount());
        View lights = row(list, 1);
        assertEquals(filter.getResources().getStringArray(R.array.radars_array)[2], ((TextView) lights.findViewById(R.id.name)).getText());
        assertTrue(checked(lights));
        // Row 1 (kind 2, checked) is toggled through its layout and row 2 through its checkbox.
        // After OK, kind 2 is false and kind 3 is true, so row 2 holds kind 3, which started
        // unchecked from isSelected[3] being false.
        lights.findViewById(R.id.layout).performClick();
        row(list, 2).findViewById(R.id.check).performClick();
        filter.findViewById(R.id.angry_btn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(filter);
        assertFalse(prefs.getBoolean("2", true));
        assertTrue(prefs.getBoolean("3", false));
        // Kinds 0, 1 and 4 were never touched, so they get no key at all, not even their shown
        // value.
        assertFalse(prefs.contains("0") || prefs.contains("1") || prefs.contains("4"));
    }

    /** With only the new cameras shown, every kind starts unchecked; average-speed sections are left out unless the map says it has some */
    @Test
    public void onlyNewStartsUnchecked() {
        // isSelected is all true, yet every row starts unchecked because showonlynew is set. With
        // no tramo extra, 4 of the 5 kinds are listed.
        ListView list = open(new Intent().putExtra("isSelected", new boolean[]{true, true, true, true, true}).putExtra("showonlynew", true));
        assertEquals(4, list.getCount());
        for (int i = 0; i < 4; i++) assertFalse(checked(row(list, i)));
    }
}
