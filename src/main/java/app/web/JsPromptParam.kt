/*
 * Holds the texts and the cancelable flag for the prompt dialog, with value equality and
 * Parcelable support. writeToParcel and ParamCreator must keep the same field order: four strings,
 * the flag as an int, then two strings. Reordering one side without the other would put values
 * into the wrong fields on read.
 */
package app.web

import android.os.Parcel
import android.os.Parcelable

class JsPromptParam(
    val topTitle: String  = "",
    var message: String = "",
    var inputDefault: String = "",
    val inputHint: String = "",
    val dlgCancelable: Boolean = false,
    val cancelBtnTitle: String = "",
    val okBtnTitle: String = ""
) : Parcelable {

    /**
     * The !! checks hold because writeToParcel writes only non-null String properties.
     */
    class ParamCreator: Parcelable.Creator<JsPromptParam> {
        override fun createFromParcel(parcel: Parcel): JsPromptParam {
            return JsPromptParam(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<JsPromptParam?> {
            return arrayOfNulls(size)
        }
    }

    companion object{
        @JvmField
        val CREATOR = ParamCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JsPromptParam) return false

        if (topTitle != other.topTitle) return false
        if (message != other.message) return false
        if (inputDefault != other.inputDefault) return false
        if (inputHint != other.inputHint) return false
        if (dlgCancelable != other.dlgCancelable) return false
        if (cancelBtnTitle != other.cancelBtnTitle) return false
        if (okBtnTitle != other.okBtnTitle) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same seven fields that equals compares using a 31 multiplier, so equal
        // params give equal hashes.
        var result = topTitle.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + inputDefault.hashCode()
        result = 31 * result + inputHint.hashCode()
        result = 31 * result + dlgCancelable.hashCode()
        result = 31 * result + cancelBtnTitle.hashCode()
        result = 31 * result + okBtnTitle.hashCode()

        return result
    }

    override fun toString(): String {
        // The reported name is OthersJsPromptDlgParam, not this class's name, which matters when
        // searching logs.
        return "OthersJsPromptDlgParam(topTitle=$topTitle, " +
                "message=$message, " +
                "inputDefault=$inputDefault, " +
                "inputHint=$inputHint, " +
                "dlgCancelable=$dlgCancelable, " +
                "cancelBtnTitle=$cancelBtnTitle, " +
                "okBtnTitle=$okBtnTitle)"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(topTitle)
        out.writeString(message)
        out.writeString(inputDefault)
        out.writeString(inputHint)
        // The flag is stored as 1 or 0, and createFromParcel turns any nonzero value back into
        // true.
        out.writeInt(if (this.dlgCancelable) 1 else 0)
        out.writeString(cancelBtnTitle)
        out.writeString(okBtnTitle)
    }
}
