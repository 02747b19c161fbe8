package app.radar;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.geojson.Point;

import java.util.Collections;
import java.util.List;

import model.RouteItem;

public class Route implements Parcelable {

    private List<RouteItem> items;
    private Point point;
    private boolean selected;
    private boolean disabled;
    private String name;
    /**
     * There are three slots, so setValueAt accepts only indices 0 to 2.
     */
    private int[] values = {0, 0, 0};
    private boolean pinned;

    public Route(String[] disabledInfo, boolean selected, boolean pinned) {
        // disabled is true unless the first entry contains "true", so disabledInfo needs at least
        // one element. This constructor leaves items, point and name null, so getNames, getFirst
        // and moveToFront need the other constructor.
        this.disabled = !disabledInfo[0].contains("true");
        this.selected = selected;
        this.pinned = pinned;
    }

    public String getName() {
        return name;
    }

    public Point getPoint() {
        return point;
    }

    public int[] getValues() {
        return values;
    }

    public String[] getNames() {
        String[] names = new String[items.size()];
        for (int i=0; i<items.size(); i++) {
            names[i] = items.get(i).getName();
        }
        return names;
    }

    public RouteItem getFirst() {
        return items.get(0);
    }

    public List<RouteItem> getItems() {
        return items;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValueAt(int value, int index){
        this.values[index] = value;
    }

    // swaps the item and its value with the first ones
    public void moveToFront(RouteItem feature) {
        // The item must be in items and at index 0, 1 or 2; otherwise values[i] throws. For
        // example, moving index 2 turns values {5, 7, 9} into {9, 7, 5}.
        int i = items.indexOf(feature);
        int s = values[i];
        Collections.swap(items, 0, i);
        values[i] = values[0];
        values[0] = s;
    }

    public Route(List<RouteItem> items, Point point, boolean selected, boolean pinned) {
        this.items = items;
        this.point = point;
        this.selected = selected;
        this.pinned = pinned;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the three flags and values are written, so a route read back has null items, point
        // and name. The write order must match the Parcel constructor.
        dest.writeByte(this.disabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.pinned ? (byte) 1 : (byte) 0);
        dest.writeIntArray(this.values);
    }

    protected Route(Parcel in) {
        this.disabled = in.readByte() != 0;
        this.selected = in.readByte() != 0;
        this.pinned = in.readByte() != 0;
        // createIntArray restores whatever length was written, normally three.
        this.values = in.createIntArray();
    }

    public static final Parcelable.Creator<Route> CREATOR = new Parcelable.Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel source) {
            return new Route(source);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };
}
