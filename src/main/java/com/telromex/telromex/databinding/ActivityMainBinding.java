/*
 * Wraps the activity_main layout so callers get each of its required views as a typed final field
 * instead of looking them up by id. The two inflate methods build the view tree from the layout,
 * attach it to a parent if asked, and pass the root to bind. bind then looks up every required
 * child in a fixed order and fails on the first one it cannot find. Only bind calls the private
 * constructor, so a binding exists only when every lookup has succeeded. mainContent and the value
 * getRoot returns are the same root object, not two separate views.
 */
package com.telromex.telromex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telromex.telromex.R;

import im.delight.android.webview.AdvancedWebView;

/**
 * Each public field is assigned once in the constructor and never reassigned, so a binding keeps
 * pointing at the views of the one tree it was built from; inflating again gives a new binding for
 * a new tree.
 */
public final class ActivityMainBinding implements ViewBinding {
    public final Button bCats;
    public final Button bHome;
    public final Button bInfos;
    public final Button bManu;
    public final Button btnBack;
    public final ImageView btnCart;
    public final Button btnHome;
    public final Button btnMenu;
    public final Button btnSearch;
    public final ImageButton iCats;
    public final ImageButton iHome;
    public final ImageButton iInfos;
    public final ImageButton iManu;
    public final TextView itemsCount;
    public final LinearLayout lCats;
    public final LinearLayout lHome;
    public final LinearLayout lInfos;
    public final LinearLayout lManu;
    /**
     * Holds the layout root itself, cast to ConstraintLayout, rather than the result of an id
     * lookup, so it is the same object that getRoot returns.
     */
    public final ConstraintLayout mainContent;
    public final ConstraintLayout maskView;
    public final LinearLayout navigationBottom;
    public final LinearLayout navigationTop;
    public final ImageView noNetworkImage;
    public final TextView noNetworkTitle;
    public final ConstraintLayout noNetworkView;
    public final ProgressBar progressBar;
    /**
     * Kept private and exposed only through getRoot, which satisfies the ViewBinding contract that
     * callers use to hand the tree to the activity.
     */
    private final ConstraintLayout rootView;
    public final SearchView searchView;
    public final Space sepBack;
    public final ProgressBar spinner;
    public final ProgressBar spinnerBar;
    /**
     * The only field typed to a third-party widget, so the layout must declare this exact class
     * for bind to succeed.
     */
    public final AdvancedWebView webView;

    /**
     * Takes arguments in the same order as the field declarations, and bind must pass them in that
     * order. There are no null checks here, because bind checks each looked-up view for null
     * before calling, and the root and mainContent arguments are the root bind was given.
     */
    private ActivityMainBinding(ConstraintLayout rootView, Button bCats, Button bHome, Button bInfos, Button bManu, Button btnBack, ImageView btnCart, Button btnHome, Button btnMenu, Button btnSearch, ImageButton iCats, ImageButton iHome, ImageButton iInfos, ImageButton iManu, TextView itemsCount, LinearLayout lCats, LinearLayout lHome, LinearLayout lInfos, LinearLayout lManu, ConstraintLayout mainContent, ConstraintLayout maskView, LinearLayout navigationBottom, LinearLayout navigationTop, ImageView noNetworkImage, TextView noNetworkTitle, ConstraintLayout noNetworkView, ProgressBar progressBar, SearchView searchView, Space sepBack, ProgressBar spinner, ProgressBar spinnerBar, AdvancedWebView webView) {
        this.rootView = rootView;
        this.bCats = bCats;
        this.bHome = bHome;
        this.bInfos = bInfos;
        this.bManu = bManu;
        this.btnBack = btnBack;
        this.btnCart = btnCart;
        this.btnHome = btnHome;
        this.btnMenu = btnMenu;
        this.btnSearch = btnSearch;
        this.iCats = iCats;
        this.iHome = iHome;
        this.iInfos = iInfos;
        this.iManu = iManu;
        this.itemsCount = itemsCount;
        this.lCats = lCats;
        this.lHome = lHome;
        this.lInfos = lInfos;
        this.lManu = lManu;
        this.mainContent = mainContent;
        this.maskView = maskView;
        this.navigationBottom = navigationBottom;
        this.navigationTop = navigationTop;
        this.noNetworkImage = noNetworkImage;
        this.noNetworkTitle = noNetworkTitle;
        this.noNetworkView = noNetworkView;
        this.progressBar = progressBar;
        this.searchView = searchView;
        this.sepBack = sepBack;
        this.spinner = spinner;
        this.spinnerBar = spinnerBar;
        this.webView = webView;
    }

    /**
     * Returns the ConstraintLayout that was passed in as the root, which is also the object held
     * in mainContent.
     */
    @Override // androidx.viewbinding.ViewBinding
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    /**
     * Passes no parent and no attach. The inflater therefore has no parent from which to build
     * layout params for the root, so the root's layout attributes in the XML are not applied until
     * some container sets its params.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * A true attachToParent requires a non-null parent, since parent.addView is called directly. A
     * false value with a parent still lets the inflater use that parent to generate the root's
     * layout params.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always inflates with attach set to false. With attach true, inflate would return the
        // parent instead of the layout root, and bind would then search the wrong tree and cast
        // the parent to ConstraintLayout.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // Adds the root as the parent's last child, using the layout params the inflater
            // produced from this parent in the previous call.
            parent.addView(root);
        }
        // Any missing required view makes bind throw here, after the root may already have been
        // added to the parent.
        return bind(root);
    }

    /**
     * Looks up the required views one at a time, nested so that any lookup returning null skips
     * the rest and falls through to the throw at the end. Before each lookup, id is set to the id
     * being searched, so when control reaches the throw it names the view that failed. Only the
     * first missing view is reported; later ones are never checked. For example, if every view up
     * to spinnerBar is found but spinner is absent, id holds R.id.spinner and the message names
     * spinner.
     */
    public static ActivityMainBinding bind(View rootView) {
        // Set before the first lookup so that a missing bCats is reported rather than some
        // leftover value.
        int id = R.id.bCats;
        // Each lookup assumes that a view with this id, if present, has the declared widget type. A
        // view with the right id but another type throws a ClassCastException here instead of the
        // missing-view exception below.
        Button bCats = ViewBindings.findChildViewById(rootView, R.id.bCats);
        // Each null check gates everything after it. A null result for a required view leaves id
        // at that view's value and jumps past all the nested blocks to the error path.
        if (bCats != null) {
            id = R.id.bHome;
            Button bHome = ViewBindings.findChildViewById(rootView, R.id.bHome);
            if (bHome != null) {
                id = R.id.bInfos;
                Button bInfos = ViewBindings.findChildViewById(rootView, R.id.bInfos);
                if (bInfos != null) {
                    id = R.id.bManu;
                    Button bManu = ViewBindings.findChildViewById(rootView, R.id.bManu);
                    if (bManu != null) {
                        id = R.id.btnBack;
                        Button btnBack = ViewBindings.findChildViewById(rootView, R.id.btnBack);
                        if (btnBack != null) {
                            id = R.id.btnCart;
                            ImageView btnCart = ViewBindings.findChildViewById(rootView, R.id.btnCart);
                            if (btnCart != null) {
                                id = R.id.btnHome;
                                Button btnHome = ViewBindings.findChildViewById(rootView, R.id.btnHome);
                                if (btnHome != null) {
                                    id = R.id.btnMenu;
                                    Button btnMenu = ViewBindings.findChildViewById(rootView, R.id.btnMenu);
                                    if (btnMenu != null) {
                                        id = R.id.btnSearch;
                                        Button btnSearch = ViewBindings.findChildViewById(rootView, R.id.btnSearch);
                                        if (btnSearch != null) {
                                            id = R.id.iCats;
                                            ImageButton iCats = ViewBindings.findChildViewById(rootView, R.id.iCats);
                                            if (iCats != null) {
                                                id = R.id.iHome;
                                                ImageButton iHome = ViewBindings.findChildViewById(rootView, R.id.iHome);
                                                if (iHome != null) {
                                                    id = R.id.iInfos;
                                                    ImageButton iInfos = ViewBindings.findChildViewById(rootView, R.id.iInfos);
                                                    if (iInfos != null) {
                                                        id = R.id.iManu;
                                                        ImageButton iManu = ViewBindings.findChildViewById(rootView, R.id.iManu);
                                                        if (iManu != null) {
                                                            id = R.id.itemsCount;
                                                            TextView itemsCount = ViewBindings.findChildViewById(rootView, R.id.itemsCount);
                                                            if (itemsCount != null) {
                                                                id = R.id.lCats;
                                                                LinearLayout lCats = ViewBindings.findChildViewById(rootView, R.id.lCats);
                                                                if (lCats != null) {
                                                                    id = R.id.lHome;
                                                                    LinearLayout lHome = ViewBindings.findChildViewById(rootView, R.id.lHome);
                                                                    if (lHome != null) {
                                                                        id = R.id.lInfos;
                                                                        LinearLayout lInfos = ViewBindings.findChildViewById(rootView, R.id.lInfos);
                                                                        if (lInfos != null) {
                                                                            id = R.id.lManu;
                                                                            LinearLayout lManu = ViewBindings.findChildViewById(rootView, R.id.lManu);
                                                                            if (lManu != null) {
                                                                                // A cast, not a lookup, so id is not updated for it.
                                                                                // If the root is not a ConstraintLayout, this throws
                                                                                // ClassCastException before maskView and the views
                                                                                // after it are searched.
                                                                                ConstraintLayout mainContent = (ConstraintLayout) rootView;
                                                                                id = R.id.maskView;
                                                                                // From here on the lookups resume updating id;
                                                                                // maskView is the first view checked after the root
                                                                                // cast.
                                                                                ConstraintLayout maskView = ViewBindings.findChildViewById(rootView, R.id.maskView);
                                                                                if (maskView != null) {
                                                                                    id = R.id.navigationBottom;
                                                                                    LinearLayout navigationBottom = ViewBindings.findChildViewById(rootView, R.id.navigationBottom);
                                                                                    if (navigationBottom != null) {
                                                                                        id = R.id.navigationTop;
                                                                                        LinearLayout navigationTop = ViewBindings.findChildViewById(rootView, R.id.navigationTop);
                                                                                        if (navigationTop != null) {
                                                                                            id = R.id.noNetworkImage;
                                                                                            ImageView noNetworkImage = ViewBindings.findChildViewById(rootView, R.id.noNetworkImage);
                                                                                            if (noNetworkImage != null) {
                                                                                                id = R.id.noNetworkTitle;
                                                                                                TextView noNetworkTitle = ViewBindings.findChildViewById(rootView, R.id.noNetworkTitle);
                                                                                                if (noNetworkTitle != null) {
                                                                                                    id = R.id.noNetworkView;
                                                                                                    // noNetworkView is one of the ConstraintLayout
                                                                                                    // children, so a view under this id must also be
                                                                                                    // that class or the lookup's type check fails.
                                                                                                    ConstraintLayout noNetworkView = ViewBindings.findChildViewById(rootView, R.id.noNetworkView);
                                                                                                    if (noNetworkView != null) {
                                                                                                        id = R.id.progressBar;
                                                                                                        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, R.id.progressBar);
                                                                                                        if (progressBar != null) {
                                                                                                            id = R.id.searchView;
                                                                                                            SearchView searchView = ViewBindings.findChildViewById(rootView, R.id.searchView);
                                                                                                            if (searchView != null) {
                                                                                                                id = R.id.sepBack;
                                                                                                                // Even this Space, which draws nothing, is required,
                                                                                                                // so removing it from the layout makes bind throw
                                                                                                                // just as a missing button would.
                                                                                                                Space sepBack = ViewBindings.findChildViewById(rootView, R.id.sepBack);
                                                                                                                if (sepBack != null) {
                                                                                                                    id = R.id.spinner;
                                                                                                                    ProgressBar spinner = ViewBindings.findChildViewById(rootView, R.id.spinner);
                                                                                                                    if (spinner != null) {
                                                                                                                        id = R.id.spinnerBar;
                                                                                                                        ProgressBar spinnerBar = ViewBindings.findChildViewById(rootView, R.id.spinnerBar);
                                                                                                                        if (spinnerBar != null) {
                                                                                                                            id = R.id.webView;
                                                                                                                            // webView is the last lookup. Its type,
                                                                                                                            // AdvancedWebView, must match the layout's element
                                                                                                                            // exactly, because a plain WebView under this id
                                                                                                                            // would fail the lookup's type check.
                                                                                                                            AdvancedWebView webView = ViewBindings.findChildViewById(rootView, R.id.webView);
                                                                                                                            if (webView != null) {
                                                                                                                                // Reached only when all lookups returned non-null.
                                                                                                                                // The root is cast again for the rootView parameter
                                                                                                                                // and also passed as mainContent, so both arguments
                                                                                                                                // are the same object.
                                                                                                                                return new ActivityMainBinding((ConstraintLayout) rootView, bCats, bHome, bInfos, bManu, btnBack, btnCart, btnHome, btnMenu, btnSearch, iCats, iHome, iInfos, iManu, itemsCount, lCats, lHome, lInfos, lManu, mainContent, maskView, navigationBottom, navigationTop, noNetworkImage, noNetworkTitle, noNetworkView, progressBar, searchView, sepBack, spinner, spinnerBar, webView);
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null, so id names that view. getResourceName returns
        // the full resource name, in the package:type/entry form, for the message. If the id is
        // not in the root's resources, this call throws its own not-found exception instead of the
        // one below.
        String missingId = rootView.getResources().getResourceName(id);
        // Uses NullPointerException so the failure looks like the null the missing view would
        // otherwise have caused. The message is the fixed prefix followed by the resolved name,
        // for example the package, then :id/spinner.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
