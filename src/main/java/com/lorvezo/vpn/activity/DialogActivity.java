/*
 * Shows an AlertDialog described by intent extras and returns the pressed button as the activity
 * result code, with the launching intent as data. The static build methods create that intent; the
 * bitmask form maps bit 1 to the platform "yes" positive button and bit 2 to "no" negative.
 * Cancelling the dialog reports the negative button.
 */
package com.lorvezo.vpn.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.lorvezo.vpn.utils.StringUtil;

public class DialogActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, so only the dialog itself shows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The intent must carry extras; a missing key reads as null and that button or title is
        // left out.
        final Bundle args = getIntent().getExtras();
        final String message = args.getString("message");
        final String title = args.getString("title");
        final String negativeButton = args.getString("negative");
        final String neutralButton = args.getString("neutral");
        final String positiveButton = args.getString("positive");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);

        if (StringUtil.notEmpty(title))
            builder.setTitle(title);

        if (StringUtil.notEmpty(negativeButton))
            builder.setNegativeButton(negativeButton, this);

        if (StringUtil.notEmpty(neutralButton))
            builder.setNeutralButton(neutralButton, this);

        if (StringUtil.notEmpty(positiveButton))
            builder.setPositiveButton(positiveButton, this);

        builder.setOnCancelListener(this);
        builder.show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or an outside tap is reported like the negative button, so callers need not handle
        // cancel separately.
        setResult(DialogInterface.BUTTON_NEGATIVE, getIntent());
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is BUTTON_POSITIVE (-1), BUTTON_NEGATIVE (-2) or BUTTON_NEUTRAL (-3).
        setResult(which, getIntent());
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Later results carry the newest intent, though the dialog built in onCreate is not
        // rebuilt.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    public static Intent build(Context context, String message, int buttons) {

        return build(context, message, null, buttons);
    }

    // buttons: 1 = YES, 2 = NO
    public static Intent build(Context context, String message, String title, int buttons) {

        // buttons 3 gives both buttons, 1 only yes, 2 only no, 0 neither.
        String positiveButton = (buttons & 1) == 0 ? null : context.getResources().getString(android.R.string.yes);
        String negativeButton = (buttons & 2) == 0 ? null : context.getResources().getString(android.R.string.no);

        return build(context, message, title, negativeButton, null, positiveButton);
    }

    public static Intent build(Context context, String message, String title, String negative, String neutral, String positive) {
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("title", title);
        args.putString("negative", negative);
        args.putString("neutral", neutral);
        args.putString("positive", positive);

        return new Intent(context, DialogActivity.class)
                .putExtras(args);
    }

}
