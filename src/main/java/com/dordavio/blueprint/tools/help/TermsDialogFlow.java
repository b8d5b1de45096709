/*
 * Builds a non-cancelable alert over the current activity whose message shows the URL as a link,
 * and runs the accept or decline callback for the button pressed. The calls go in order: forTerms,
 * then with, then show. The buttons run the callbacks with no null check, so with must come before
 * any press. A static flag, shared by all instances, reports whether such a dialog is on screen.
 */
package com.dordavio.blueprint.tools.help;

import android.app.Activity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dordavio.blueprint.DordavioApp;
import com.dordavio.blueprint.R;

/**
 * Asks the user to accept the terms and conditions at a URL, in a dialog over the current activity
 * that only accepting or declining closes.
 */
public class TermsDialogFlow {

    /**
     * True from show until the dialog is dismissed. Both buttons dismiss it, which clears the
     * flag.
     */
    private static boolean dialogShowing;

    private final String url;
    private Runnable onAccept;
    private Runnable onDecline;

    private TermsDialogFlow(String url) {
        this.url = url;
    }

    public static boolean isDialogShowing() {
        return dialogShowing;
    }

    public static TermsDialogFlow forTerms(String url) {
        return new TermsDialogFlow(url);
    }

    public TermsDialogFlow with(Runnable onAccept, Runnable onDecline) {
        this.onAccept = onAccept;
        this.onDecline = onDecline;
        return this;
    }

    public void show() {
        // The current activity must be non-null at this point, or the getString call below throws.
        Activity activity = DordavioApp.getCurrentActivity();
        SpannableString message = new SpannableString(activity.getString(R.string.terms_dialog_message, url));
        // Linkify turns the URL in the formatted message into a clickable span.
        Linkify.addLinks(message, Linkify.WEB_URLS);
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog_Alert)
                .setTitle(R.string.terms_dialog_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.terms_accept, (d, which) -> onAccept.run())
                .setNegativeButton(R.string.terms_decline, (d, which) -> onDecline.run())
                .setOnDismissListener(d -> dialogShowing = false)
                .show();
        // The flag is set after show returns, so the dismiss listener cannot clear it first. The
        // message view exists only once the dialog is shown, which is why the link movement method
        // is set last; without it the link is drawn but does not respond to taps.
        dialogShowing = true;
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }
}
