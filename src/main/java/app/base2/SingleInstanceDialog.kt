/*
 * Lets dialogs that opt in show at most one instance per id, tracked in a process-wide SparseArray
 * keyed by getDialogId(). show() reads both hooks on every call and registers the dialog before
 * showing it. onStop frees the id again.
 */
package app.base2

import android.app.Dialog
import android.content.Context
import android.util.SparseArray

abstract class SingleInstanceDialog(ctx: Context, themeResId: Int) : Dialog(ctx, themeResId) {

    companion object {
        // singleton(dialog)
        private val shownDialogs = SparseArray<SingleInstanceDialog>()
    }

    private var singleInstance = false
    private var dialogId = 0

    protected abstract fun isSingleInstance(): Boolean

    protected abstract fun getDialogId(): Int


    override fun onStop() {
        super.onStop()
        if (singleInstance) {
            shownDialogs.remove(dialogId)
        }
    }


    override fun show() {
        singleInstance = isSingleInstance()
        dialogId = getDialogId()

        if (!singleInstance) {
            super.show()
            return
        }
        // A show() call for an id already registered is silently dropped; the visible dialog is
        // left as is.
        if (null != shownDialogs[dialogId]) {
            return
        }
        shownDialogs.append(dialogId, this)
        super.show()
    }
}
