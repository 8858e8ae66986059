/*
 * Describes a form layout for Gson to fill from JSON by the SerializedName keys: a top-level
 * "data" object holds pages, each page holds a list of field maps, and each map keys a field type
 * to its specifics. The specifics list the field's placements, each with a name, a rectangle,
 * default and export values and flags, along with readonly, options, protection and required
 * settings.
 */
package app.pdfform

import com.google.gson.annotations.SerializedName
import java.util.HashMap

/**
 * The payload is private and read through getData; it is null when the JSON has no "data" key.
 */
data class PdfFormData(@SerializedName(value = "data") private val data: Data?) {

        fun getData(): Data? = data

        data class Data(@SerializedName(value = "pages") val pages: List<Fields>?)

        data class Fields(@SerializedName(value = "fields") val fields: List<FieldSpecificMap>?)

        /** One form field: its type ("SingleLineText", "DropdownList" ...) keys its specifics. */
        class FieldSpecificMap : HashMap<String, FieldSpecific>() {
            /**
             * Returns null for an empty map. HashMap iteration order is unspecified, so if a map
             * has more than one entry, which key comes first is not fixed.
             */
            val type: String? get() = keys.firstOrNull()
            val fieldSpecific: FieldSpecific? get() = values.firstOrNull()
        }

        data class FieldSpecific(
            @SerializedName(value = "pdfFormFieldSpecifics") val pdfFormFieldSpecifics: List<PdfFormFieldData>,
            @SerializedName(value = "readonly") val readonly: Boolean?,
            @SerializedName(value = "options") val options: List<String>?,
            @SerializedName(value = "isProtected") val isProtected: Boolean?,
            @SerializedName(value = "required") val required: Boolean?
        )

        /**
         * Gson does not enforce Kotlin nullability, so a missing "x", "y", "width" or "height" key
         * leaves that Float at 0f rather than failing.
         */
        data class PdfFormFieldData(
            @SerializedName(value = "name") val name: String?,
            @SerializedName(value = "uname") val uname: String?,
            @SerializedName(value = "x") val x: Float,
            @SerializedName(value = "y") val y: Float,
            @SerializedName(value = "width") val width: Float,
            @SerializedName(value = "height") val height: Float,
            @SerializedName(value = "exportValue") val exportValue: String?,
            @SerializedName(value = "defaultValue") val defaultValue: String?,
            @SerializedName(value = "flags") val formFieldFlags: Int?
        )
}
