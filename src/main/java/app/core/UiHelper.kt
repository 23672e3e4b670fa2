/*
 * Shared helpers for null-or-empty checks, long toasts and single-button alert dialogs. Every show
 * method builds the toast or dialog, shows it at once and returns it, so a caller can keep it to
 * cancel or dismiss later. The three dialog builders differ only in whether the message and button
 * text come from strings or from resource ids.
 */
package app.core

import android.content.Context
import android.content.DialogInterface
import android.database.Cursor
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

object UiHelper {
    fun isListEmpty(list: List<*>?): Boolean = list.isNullOrEmpty()
    fun isSetEmpty(set: Set<*>?): Boolean = set.isNullOrEmpty()
    fun nullToEmpty(s: String?): String = s ?: ""
    /**
     * Order matters here: the null check guards the count read, and moveToFirst runs only for a
     * non-empty cursor, which leaves the cursor on its first row.
     */
    fun isCursorEmpty(cursor: Cursor?): Boolean =
        cursor == null || cursor.count == 0 || !cursor.moveToFirst()

    fun showToast(
        context: Context,
        msg: String
    ): Toast = Toast.makeText(context, msg, Toast.LENGTH_LONG).apply {
        show()
    }

    fun showResToast(
        context: Context,
        messageResId: Int
    ): Toast = Toast.makeText(context, messageResId, Toast.LENGTH_LONG).apply {
        show()
    }

    fun showMessageDialog(
        context: Context,
        msg: String,
        buttonResId: Int,
        listener: DialogInterface.OnClickListener?
    ): AlertDialog =
        AlertDialog.Builder(context)
            .setMessage(msg)
            .setPositiveButton(buttonResId, listener)
            .create()
            .apply {
                show()
            }

    fun showMessageDialogWithButton(
        context: Context,
        msg: String,
        okBtnTitle: String,
        listener: DialogInterface.OnClickListener?
    ): AlertDialog =
        AlertDialog.Builder(context)
            .setMessage(msg)
            .setPositiveButton(okBtnTitle, listener)
            .create()
            .apply {
                show()
            }

    fun showResDialog(
        context: Context,
        messageResId: Int,
        buttonResId: Int,
        listener: DialogInterface.OnClickListener?
    ): AlertDialog =
        AlertDialog.Builder(context)
            .setMessage(messageResId)
            .setPositiveButton(buttonResId, listener)
            .create()
            .apply {
                show()
            }
}
