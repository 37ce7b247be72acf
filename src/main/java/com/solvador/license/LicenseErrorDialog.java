/*
 * A singleton that can show a license error alert with the exception's message; its OK button
 * finishes the activity that owns the dialog. All its members are private, and checkLicense has an
 * empty body.
 */
package com.solvador.license;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solvador.api.MxpActivity;
import com.solvador.exception.MXPCreCommonException;

final public class LicenseErrorDialog
{
    private static final LicenseErrorDialog instance = new LicenseErrorDialog();

    private String errorText;

    private LicenseErrorDialog()
    {
    }

    private static LicenseErrorDialog getInstance()
    {
        return instance;
    }

    private void showErrorDialog(final MxpActivity activityRef, Exception licenseException)
    {
        // The button label is looked up by resource name at run time. If the app has no string
        // named mxp_license_alertBtn_ok, getIdentifier returns 0 and getString throws
        // Resources.NotFoundException.
        String okBtnText = activityRef.getString(activityRef.getResources().getIdentifier("mxp_license_alertBtn_ok", "string", activityRef.getPackageName()));

        // The dialog is built on the activity passed in, so that activity must still be running
        // when this is called.
        new AlertDialog.Builder(activityRef)
                .setTitle("License Error")
                .setMessage(licenseException.getMessage())
                .setPositiveButton(okBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        activityRef.finish();
                    }

                }).show();
    }

    static private void checkLicense() throws MXPCreCommonException
    {
    }
}
