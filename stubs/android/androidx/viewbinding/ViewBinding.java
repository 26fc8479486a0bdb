/*
 * Stand-in for androidx.viewbinding (not served here): only what ActivityMainBinding calls.
 */
package androidx.viewbinding;

import android.view.View;

/** A generated binding of a layout: gives the root view it was bound to. */
public interface ViewBinding {
    View getRoot();
}
