/*
 * Handles the OK button of the permission description dialog. It closes the dialog first, and only
 * then asks the user for the storage permission through the dialog's delegator.
 */
package com.solvador.command;

import android.content.DialogInterface;

import com.solvador.permission.PluginPermission;

final class PermissionDescriptionOkListener implements DialogInterface.OnClickListener {
    private PermissionDescriptionDialog descriptionDialog;

    PermissionDescriptionOkListener(PermissionDescriptionDialog descriptionDialog) {
        this.descriptionDialog = descriptionDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        descriptionDialog.delegator.requestUserPermission(PluginPermission.STORAGE);
    }
}
