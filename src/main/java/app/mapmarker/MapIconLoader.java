/*
 * Maps a CameraPoint's type, speed and new flag to a style image name, and registers matching
 * bitmaps in a Mapbox style. getIconName picks the name, checking the app's drawables through the
 * context for speed-specific variants. addMapImages walks camera types -2 to 12 with a dummy point
 * and adds images under the names getIconName gives for those types at the speeds it loops over,
 * plus the fixed marker names. Where no drawable matches a name, a generic drawable is registered
 * instead, so the name still has an image. getDrawableId turns the same name into a resource id.
 */
package app.mapmarker;

import android.content.Context;
import android.graphics.Bitmap;

import app.radar2.CameraPoint;

import com.quatedor.radar.speedcam.mapbox.R;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.utils.BitmapUtils;

public class MapIconLoader {

    private final Context context;

    public MapIconLoader(Context context) {
        this.context = context;
    }

    /**
     * Resolves the icon name to a drawable id in the app package. getIdentifier returns 0 when no
     * drawable has that name.
     */
    public static int getDrawableId(CameraPoint point, Context context) {
        String name = new MapIconLoader(context).getIconName(point);
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public void addMapImages(Style style, boolean darkertheme) {
        // Without a context no resources can be read, so nothing is added.
        if (context == null || context.getResources() == null) {
            return;
        }

        // Basic static icons
        style.addImage("semaforo_n", BitmapUtils.getBitmapFromDrawable(context.getResources().getDrawable(R.drawable.semaforo_n)), false);
        style.addImage("semaforo", BitmapUtils.getBitmapFromDrawable(context.getResources().getDrawable(R.drawable.semaforo)), false);
        style.addImage("ic_marker_car", BitmapUtils.getBitmapFromDrawable(context.getResources().getDrawable(R.drawable.ic_marker_car)), false);
        style.addImage("ic_mark", BitmapUtils.getBitmapFromDrawable(context.getResources().getDrawable(R.drawable.ic_mark)), false);
        // The style name "ic_home" is backed by the home2xx drawable, matching the name
        // getIconName returns for type 300.
        style.addImage("ic_home", BitmapUtils.getBitmapFromDrawable(context.getResources().getDrawable(R.drawable.home2xx)), false);

        Bitmap light_arrow = BitmapUtils.getBitmapFromDrawable(context.getResources().getDrawable(R.drawable.ic_arrow));
        // In the darker theme the "ic_arrow" name gets the ic_arrow_light bitmap; otherwise it
        // gets the regular ic_arrow bitmap held in light_arrow.
        style.addImage("ic_arrow", darkertheme ? BitmapUtils.getBitmapFromDrawable(context.getResources().getDrawable(R.drawable.ic_arrow_light)) : light_arrow, false);

        for (int cameratype = -2; cameratype <= 12; cameratype++) {
            // A throwaway point lets getIconName compute names exactly as it will for real
            // markers. Its speed and new flag are changed below as needed.
            CameraPoint point = new CameraPoint(0, 0, "", cameratype, 0, 0);

            // Type 4 registers one image per speed limit. Each image uses the name getIconName
            // returns, so speed 30 is named speed_30r when that drawable exists and otherwise
            // falls back to ic_autovelox_color.
            if (cameratype == 4) {
                style.addImage("ic_autovelox_color", BitmapUtils.getBitmapFromDrawable(context.getResources().getDrawable(R.drawable.ic_autovelox_color)), false);
                style.addImage("ic_variable", BitmapUtils.getBitmapFromDrawable(context.getResources().getDrawable(R.drawable.ic_variable)), false);
                style.addImage("ic_variable_n", BitmapUtils.getBitmapFromDrawable(context.getResources().getDrawable(R.drawable.ic_variable_n)), false);
                // load standard limits
                for (int i = 10; i <= 140; i += 10) {
                    point.setSpeed(i);
                    int drawable = context.getResources().getIdentifier("speed_" + i + "r", "drawable", context.getPackageName());
                    if (drawable == 0) {
                        drawable = R.drawable.ic_autovelox_color;
                    }
                    style.addImage(getIconName(point), BitmapUtils.getBitmapFromDrawable(context.getResources().getDrawable(drawable)), false);
                }
                // load odd limits
                for (int i = 25; i <= 75; i += 10) {
                    point.setSpeed(i);
                    int drawable = context.getResources().getIdentifier("speed_" + i + "r", "drawable", context.getPackageName());
                    if (drawable == 0) {
                        drawable = R.drawable.ic_autovelox_color;
                    }
                    style.addImage(getIconName(point), BitmapUtils.getBitmapFromDrawable(context.getResources().getDrawable(drawable)), false);
                }
            } else if (cameratype == 1) {
                for (int pass = 0; pass <= 1; pass++) {
                    // pass 0 loads the regular icons, pass 1 the "_n" variants
                    for (int j = 10; j <= 140; j += 10) {
                        point.setSpeed(j);
                        // Setting the new flag in pass 1 makes getIconName add the _n suffix, for
                        // example speed_50_n, or give ic_variable_n when that drawable is missing.
                        if (pass == 1) {
                            point.setNew(true);
                        }
                        // The drawable choice mirrors getIconName: speed_<n> or speed_<n>_n,
                        // falling back to ic_variable or ic_variable_n, so the name and the bitmap
                        // agree.
                        int drawable = pass == 0 ? context.getResources().getIdentifier("speed_" + j, "drawable", context.getPackageName()) : context.getResources().getIdentifier("speed_" + j + "_n", "drawable", context.getPackageName());
                        if (drawable == 0) {
                            drawable = pass == 0 ? R.drawable.ic_variable : R.drawable.ic_variable_n;
                        }
                        style.addImage(getIconName(point), BitmapUtils.getBitmapFromDrawable(context.getResources().getDrawable(drawable)), false);
                    }
                    // load odd limits
                    for (int j = 25; j <= 75; j += 10) {
                        point.setSpeed(j);
                        if (pass == 1) {
                            point.setNew(true);
                        }
                        int drawable = pass == 0 ? context.getResources().getIdentifier("speed_" + j, "drawable", context.getPackageName()) : context.getResources().getIdentifier("speed_" + j + "_n", "drawable", context.getPackageName());
                        if (drawable == 0) {
                            drawable = pass == 0 ? R.drawable.ic_variable : R.drawable.ic_variable_n;
                        }
                        style.addImage(getIconName(point), BitmapUtils.getBitmapFromDrawable(context.getResources().getDrawable(drawable)), false);
                    }

                }
            } else {
                // Other types use one fixed name. If no drawable has that name, the caution
                // drawable is registered under it so the marker still shows.
                String icontype = getIconName(point);
                int drawable = context.getResources().getIdentifier(icontype, "drawable", context.getPackageName());
                if (drawable == 0) {
                    drawable = R.drawable.caution;
                }
                style.addImage(icontype, BitmapUtils.getBitmapFromDrawable(context.getResources().getDrawable(drawable)), false);
            }
        }
    }

    public String getIconName(CameraPoint point) {
        // returns the style image name for the point
        String value;
        // Types -2 and 10 share "ic_tutorend". Unknown types get "caution", which addMapImages
        // registers when its loop reaches type 0.
        switch (point.getType()) {
            case -2:
                value = "ic_tutorend";
                break;
            case -1:
                value = "ic_tutorstart";
                break;
            case 1:
                value = "ic_variable";
                // Speed variants need the context to check resources; without it the generic name
                // stays. A speed of 0 or a missing drawable keeps ic_variable or ic_variable_n.
                // For example, a new point at speed 50 gives speed_50_n if that drawable exists.
                if (context != null && context.getResources() != null) {
                    String speedIcon = "speed_" + point.getSpeed();
                    if (point.isNew()) {
                        speedIcon += "_n";
                        value = "ic_variable_n";
                    }
                    int drawable = context.getResources().getIdentifier(speedIcon, "drawable", context.getPackageName());
                    if (point.getSpeed() != 0 && drawable != 0) {
                        value = speedIcon;
                    }
                }
                break;
            case 2:
                value = "mobi";
                break;
            case 3:
                value = "semaforo";
                // Besides type 1, this is the only type with a separate icon for new points.
                if (point.isNew()) {
                    value = "semaforo_n";
                }
                break;
            case 4:
                value = "ic_autovelox_color";
                // Same rule with an "r" suffix: speed 80 gives speed_80r if that drawable exists,
                // otherwise ic_autovelox_color.
                if (context != null && context.getResources() != null) {
                    value = "speed_" + point.getSpeed() + "r";
                    int drawable = context.getResources().getIdentifier(value, "drawable", context.getPackageName());
                    if (point.getSpeed() == 0 || drawable == 0) {
                        value = "ic_autovelox_color";
                    }
                }
                break;
            case 5:
                value = "ic_mobil";
                break;
            case 6:
                value = "ic_semaforo_color";
                break;
            case 7:
                value = "ic_police_color";
                break;
            case 8:
                value = "scontro";
                break;
            case 9:
                value = "ic_tutor_color";
                break;
            case 10:
                value = "ic_tutorend";
                break;
            case 11:
                value = "ic_alcohol";
                break;
            case 12:
                value = "ic_deny";
                break;
            case 100:
                value = "ic_marker_car";
                break;
            case 200:
                value = "ic_mark";
                break;
            case 300:
                value = "ic_home";
                break;
            default:
                value = "caution";
        }
        return value;
    }
}
