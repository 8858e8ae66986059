package app.pdfform

import com.google.gson.annotations.SerializedName as c_2
import java.util.HashMap as m_2

data class PdfFormData(@c_2(value = "data") private val data: Data?) {

        fun getData(): Data? = data

        data class Data(@c_2(value = "pages") val pages: List<Fields>?)

        data class Fields(@c_2(value = "fields") val fields: List<FieldSpecificMap>?)

        /** One form field: its type ("SingleLineText", "DropdownList" ...) keys its specifics. */
        class FieldSpecificMap : m_2<String, FieldSpecific>() {
            val type: String? get() = keys.firstOrNull()
            val fieldSpecific: FieldSpecific? get() = values.firstOrNull()
        }

        /**
         * A field may carry several placements in pdfFormFieldSpecifics. The Boolean flags are
         * nullable, so null must be told apart from false.
         */
        data class FieldSpecific(
            @c_2(value = "pdfFormFieldSpecifics") val pdfFormFieldSpecifics: List<PdfFormFieldData>,
            @c_2(value = "readonly") val readonly: Boolean?,
            @c_2(value = "options") val options: List<String>?,
            @c_2(value = "isProtected") val isProtected: Boolean?,
            @c_2(value = "required") val required: Boolean?
        )

        /**
         * The geometry values are non-null, while the names, values and the Int read under "flags"
         * may be null.
         */
        data class PdfFormFieldData(
            @c_2(value = "name") val name: String?,
            @c_2(value = "uname") val uname: String?,
            @c_2(value = "x") val x: Float,
            @c_2(value = "y") val y: Float,
            @c_2(value = "width") val width: Float,
            @c_2(value = "height") val height: Float,
            @c_2(value = "exportValue") val exportValue: String?,
            @c_2(value = "defaultValue") val defaultValue: String?,
            @c_2(value = "flags") val formFieldFlags: Int?
        )
}
