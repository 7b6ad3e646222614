/*
 * Gathers the views of the activity_main layout into one object with typed final fields, so
 * callers reach them without repeated lookups. Callers get an instance from inflate, which builds
 * the layout and passes it to bind, or from bind directly on an existing view tree. bind finds
 * each child by id and stops with a NullPointerException naming the first id it cannot find. It
 * then hands all references to the private constructor. The root FrameLayout is stored twice: as
 * the private rootView returned by getRoot, and as the public rootFrame.
 */
package com.solrenia.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solrenia.player.R;

public final class ActivityMainBinding implements ViewBinding {

    /**
     * Returned by getRoot; bind passes the same object here and to rootFrame, so both fields refer
     * to one view.
     */
    private final FrameLayout rootView;

    /**
     * Each public field is set once in the constructor from the lookups in bind, and is non-null
     * whenever bind returns.
     */
    public final FrameLayout rootFrame;
    public final LinearLayout pairingContainer;
    public final TextView titleText;
    public final LinearLayout manualUrlContainer;
    public final EditText urlInput;
    public final Button saveUrlButton;
    public final Button enterUrlButton;
    public final TextView rotationLabel;
    public final Button rotation270Button;
    public final Button rotation90Button;
    public final Button rotationNormalButton;
    public final WebView webView;

    /**
     * Private, so instances come only through bind, which has already checked every reference for
     * null.
     */
    private ActivityMainBinding(
            FrameLayout rootView,
            FrameLayout rootFrame,
            LinearLayout pairingContainer,
            TextView titleText,
            LinearLayout manualUrlContainer,
            EditText urlInput,
            Button saveUrlButton,
            Button enterUrlButton,
            TextView rotationLabel,
            Button rotation270Button,
            Button rotation90Button,
            Button rotationNormalButton,
            WebView webView) {
        this.rootView = rootView;
        this.rootFrame = rootFrame;
        this.pairingContainer = pairingContainer;
        this.titleText = titleText;
        this.manualUrlContainer = manualUrlContainer;
        this.urlInput = urlInput;
        this.saveUrlButton = saveUrlButton;
        this.enterUrlButton = enterUrlButton;
        this.rotationLabel = rotationLabel;
        this.rotation270Button = rotation270Button;
        this.rotation90Button = rotation90Button;
        this.rotationNormalButton = rotationNormalButton;
        this.webView = webView;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the layout root gets no layout params from a container and is not
        // attached anywhere; the caller must add it to the screen itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Inflates with attachToRoot false even when attaching, so the returned view is the layout
        // root rather than the parent; here parent only supplies layout params.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it
        // directly.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View view) {
        // Reused for every lookup so the exception message can name the id that failed.
        int id;

        id = R.id.enterUrlButton;
        // Searches the children of view for the id; the first missing id throws, so the later ids
        // are not checked.
        Button enterUrlButton = ViewBindings.findChildViewById(view, id);
        if (enterUrlButton == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.manualUrlContainer;
        LinearLayout manualUrlContainer = ViewBindings.findChildViewById(view, id);
        if (manualUrlContainer == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.pairingContainer;
        LinearLayout pairingContainer = ViewBindings.findChildViewById(view, id);
        if (pairingContainer == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        // The root is the view passed in and is not looked up by id; the cast throws
        // ClassCastException if the layout root is not a FrameLayout.
        FrameLayout rootFrame = (FrameLayout) view;

        id = R.id.rotation270Button;
        Button rotation270Button = ViewBindings.findChildViewById(view, id);
        if (rotation270Button == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.rotation90Button;
        Button rotation90Button = ViewBindings.findChildViewById(view, id);
        if (rotation90Button == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.rotationLabel;
        TextView rotationLabel = ViewBindings.findChildViewById(view, id);
        if (rotationLabel == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.rotationNormalButton;
        Button rotationNormalButton = ViewBindings.findChildViewById(view, id);
        if (rotationNormalButton == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.saveUrlButton;
        Button saveUrlButton = ViewBindings.findChildViewById(view, id);
        if (saveUrlButton == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.titleText;
        TextView titleText = ViewBindings.findChildViewById(view, id);
        if (titleText == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.urlInput;
        EditText urlInput = ViewBindings.findChildViewById(view, id);
        if (urlInput == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        id = R.id.webView;
        WebView webView = ViewBindings.findChildViewById(view, id);
        if (webView == null) throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));

        // rootFrame is passed twice, filling both the private rootView and the public rootFrame
        // field.
        return new ActivityMainBinding(rootFrame, rootFrame, pairingContainer, titleText,
                manualUrlContainer, urlInput, saveUrlButton, enterUrlButton,
                rotationLabel, rotation270Button, rotation90Button,
                rotationNormalButton, webView);
    }
}
