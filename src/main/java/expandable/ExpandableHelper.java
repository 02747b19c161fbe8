/*
 * Holds an expandable widget's expanded flag and component id hint, and carries them through a
 * Bundle across instance-state save and restore. After restoring an expanded state, it asks a
 * CoordinatorLayout parent to recheck the views that depend on this one.
 */
package expandable;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.expandable.ExpandableWidget;

public final class ExpandableHelper {
    private final View view;
    private boolean expanded = false;
    private int expandedComponentIdHint = 0;

    /**
     * The widget must itself be a View, or the cast throws ClassCastException.
     */
    public ExpandableHelper(ExpandableWidget expandable) {
        this.view = (View) expandable;
    }

    private void notifyParentLayout() {
        ViewParent parent = this.view.getParent();
        if (parent instanceof CoordinatorLayout) {
            ((CoordinatorLayout) parent).dispatchDependentViewsChanged(this.view);
        }
    }

    public int getExpandedComponentIdHint() {
        return this.expandedComponentIdHint;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    /**
     * Missing keys restore as collapsed with hint 0; the key strings must match those written in
     * onSaveInstanceState.
     */
    public void onRestoreInstanceState(Bundle bundle) {
        this.expanded = bundle.getBoolean("expanded", false);
        this.expandedComponentIdHint = bundle.getInt("expandedComponentIdHint", 0);
        if (this.expanded) {
            notifyParentLayout();
        }
    }

    public Bundle onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("expanded", this.expanded);
        bundle.putInt("expandedComponentIdHint", this.expandedComponentIdHint);
        return bundle;
    }

    public void setExpandedComponentIdHint(int expandedComponentIdHint) {
        this.expandedComponentIdHint = expandedComponentIdHint;
    }
}
