/*
 * Turns one PDF form field into SVG element strings, each tagged with an element type.
 * getFieldData dispatches on the field's type string. Text, multiline and dropdown fields become a
 * single textArea element of type 90, built by buildTextAreaSvg. Checkbox and radio fields become
 * one image element of type 100 per widget, built by buildCheckboxSvgs. Any other type, Signature
 * included, yields null. Both builders write geometry, flags, name and export value as attributes,
 * always with fromPDFForm="1".
 */
package app.util

import app.R
import com.google.gson.Gson
import com.belrazo.util.Log
import app.core.AppContext
import java.util.ArrayList
import java.util.Locale
import app.pdfform.PdfFormData.FieldSpecificMap
import app.pdfform.PdfFormData.FieldSpecific
import app.text.StringUtil
import xml.XmlEscaper

class FormFieldSvgConverter {

    /**
     * Pairs an element type code (90 for text areas, 100 for checkbox and radio images, as
     * getFieldData assigns them) with the markup of that element.
     */
    data class SignatureFieldData(val dataType: Int, val svgTag: String)

    /**
     * Each constant carries the type string found in FieldSpecificMap.type. getFieldData compares
     * against these strings with ==, so the form data must match them exactly, case included.
     */
    enum class FormFieldType(@get:JvmName("fieldType") val value: String) {
        FORM_FIELD_TYPE_RADIO_BUTTON("SingleSelection"),
        FORM_FIELD_TYPE_CHECKBOX("MultiSelection"),
        FORM_FIELD_TYPE_MULTILINE_TEXT("MultiLineText"),
        FORM_FIELD_TYPE_SINGLE_TEXT("SingleLineText"),
        FORM_FIELD_TYPE_CHOICE("DropdownList"),
        FORM_FIELD_TYPE_SIGNATURE("Signature");

        fun getValue() = value
    }

    companion object {
        /** The SVG elements of one form field, as getFieldData builds them. */
        fun convert(data: FieldSpecificMap): List<SignatureFieldData>? = getFieldData(data)

        /**
         * 根据类型，产生对应的svg标签
         */
        fun getFieldData(data: FieldSpecificMap): List<SignatureFieldData>? {
            var fieldDataList = ArrayList<SignatureFieldData>()
            val fieldType = data.type
            // Dropdowns share the text-area path. buildTextAreaSvg tells them apart only by a
            // non-null options list, not by this type.
            if (fieldType == FormFieldType.FORM_FIELD_TYPE_SINGLE_TEXT.getValue()
                || fieldType == FormFieldType.FORM_FIELD_TYPE_MULTILINE_TEXT.getValue()
                || fieldType == FormFieldType.FORM_FIELD_TYPE_CHOICE.getValue()
                ) {
                // 90: 文本框元素类型
                fieldDataList.add(
                    SignatureFieldData(
                        90,
                        buildTextAreaSvg(data)
                    )
                )
                return fieldDataList
            } else if (fieldType == FormFieldType.FORM_FIELD_TYPE_CHECKBOX.getValue()
                || fieldType == FormFieldType.FORM_FIELD_TYPE_RADIO_BUTTON.getValue()
            ) {
                // Every widget of a checkbox or radio group gets its own element, all of type 100.
                // With no FieldSpecific the result is an empty list rather than null.
                val svgs = buildCheckboxSvgs(data)
                for (svg in svgs) {
                    // 100: 单选复选元素类型
                    fieldDataList.add(SignatureFieldData(100, svg))
                }
                return fieldDataList
            }

            // Callers get null here (type not convertible), which differs from an empty list
            // (convertible, but no widgets).
            return null
        }

        /**
         * Builds one textArea tag from the first entry of pdfFormFieldSpecifics only, so that list
         * must not be empty. A null FieldSpecific gives an empty string, which getFieldData still
         * wraps as a type-90 element.
         */
        private fun buildTextAreaSvg(data: FieldSpecificMap): String {
            val fieldSpecific: FieldSpecific? = data.fieldSpecific
            if (fieldSpecific != null) {
                val element = StringBuffer()
                var checkboxTitle = ""
                if (!StringUtil.isEmpty(
                        fieldSpecific.pdfFormFieldSpecifics[0].uname
                    )
                ) {
                    checkboxTitle =
                        fieldSpecific.pdfFormFieldSpecifics[0].uname!!;
                }
                var placeholder: String
                // A non-null options list marks a dropdown, which gets the choice placeholder.
                // Every other text field gets the text placeholder.
                if (fieldSpecific.options == null) {
                    placeholder = AppContext.getString(R.string.text_field_placeholder)
                } else {
                    placeholder = AppContext.getString(R.string.choice_field_placeholder)
                }
                // Locale.US keeps a dot as the decimal separator whatever the device locale, and
                // %f prints six decimals: x = 12.5 becomes x="12.500000". The tag is left open so
                // later attributes can be appended.
                element.append(
                    String.format(
                        Locale.US,
                        "<textArea x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" placeholder=\"%s\" ",
                        fieldSpecific.pdfFormFieldSpecifics[0].x,
                        fieldSpecific.pdfFormFieldSpecifics[0].y,
                        fieldSpecific.pdfFormFieldSpecifics[0].width,
                        fieldSpecific.pdfFormFieldSpecifics[0].height,
                        placeholder
                    )
                )
                // Gson serializes the options to JSON, whose double quotes would otherwise sit
                // inside the double-quoted attribute. The JSON therefore goes through
                // XmlEscaper.escape first.
                if (fieldSpecific.options != null) {
                    val gson = Gson()
                    var json = gson.toJson(data.fieldSpecific!!.options)
                    json = XmlEscaper.escape(json)
                    element.append("options=\"" + json + "\" ")
                }
                // Flags are written only when present, converted with toInt so the attribute holds
                // a whole number.
                if (fieldSpecific.pdfFormFieldSpecifics[0].formFieldFlags != null) {
                    element.append("fieldFlags=\"" + fieldSpecific.pdfFormFieldSpecifics[0].formFieldFlags!!
                        .toInt() + "\" ")
                }
                element.append(
                    "fromPDFForm=\"1\" "
                )
                // Name and export value are each optional, and each is escaped before being
                // quoted, like the options.
                if (fieldSpecific.pdfFormFieldSpecifics[0].name != null) {
                    var name = fieldSpecific.pdfFormFieldSpecifics[0].name
                    name = XmlEscaper.escape(name)
                    element.append("fieldName=\"$name\" ")
                }
                if (fieldSpecific.pdfFormFieldSpecifics[0].exportValue != null) {
                    var title1 =
                        fieldSpecific.pdfFormFieldSpecifics[0].exportValue
                    title1 = XmlEscaper.escape(title1)
                    element.append("fieldExportValue=\"$title1\" ")
                }
                // The style is the same for every text field: black fill, no stroke, sans-serif at
                // font size 9.
                element.append(
                    "style=\"fill:rgb(0,0,0);stroke:none;stroke-width:0.0px;stroke-opacity:1.000000;font-family:sans-serif;font-weight:;font-style:;font-size:9;vertical-align:;text-align:\""
                )
                element.append(">")
                element.append("</textArea>")
                Log.d("Form2SignSvgUtil", "TextSvg=$element")
                return element.toString()
            }
            return ""
        }

        /**
         * Emits one self-closing image tag per entry of pdfFormFieldSpecifics, in list order, each
         * with its own geometry, flags, name and export value. A null FieldSpecific gives an empty
         * list.
         */
        private fun buildCheckboxSvgs(data: FieldSpecificMap): List<String> {
            var checkboxSvgList = ArrayList<String>();
            val fieldSpecific = data.fieldSpecific
            if (fieldSpecific != null) {
                for (pdfFormFieldSpecific in fieldSpecific.pdfFormFieldSpecifics) {
                    val element = StringBuffer()

                    // Uses the same Locale.US, six-decimal formatting as the text area. The rotate
                    // transform always gets 0, 0, 0, so no rotation is applied.
                    element.append(
                        String.format(
                            Locale.US,
                            "<image x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" preserveAspectRatio=\"none\" transform=\"rotate(%d, %d, %d)\" ",
                            pdfFormFieldSpecific.x,
                            pdfFormFieldSpecific.y,
                            pdfFormFieldSpecific.width,
                            pdfFormFieldSpecific.height,
                            0,
                            0,
                            0
                        )
                    )

                    if (pdfFormFieldSpecific.formFieldFlags != null) {
                        element.append("fieldFlags=\"" + pdfFormFieldSpecific.formFieldFlags!!
                            .toInt() + "\" ")
                    }
                    element.append(
                        "fromPDFForm=\"1\" "
                    )
                    if (pdfFormFieldSpecific.name != null) {
                        var title = XmlEscaper.escape(pdfFormFieldSpecific.name)
                        element.append("fieldName=\"" + title + "\" ")
                    }
                    if (pdfFormFieldSpecific.exportValue != null) {
                        var title1 = XmlEscaper.escape(pdfFormFieldSpecific.exportValue)
                        element.append("fieldExportValue=\"" + title1 + "\" ")
                    }
                    element.append("xlink:href=\"")
                    element.append("")
                    element.append("\" ")
                    // 单选复选节点新增 标识符
                    if (data.type == FormFieldType.FORM_FIELD_TYPE_CHECKBOX.getValue()
                        || data.type == FormFieldType.FORM_FIELD_TYPE_RADIO_BUTTON.getValue()
                    ) {
                        // Every image starts with sign-checkbox-value="0". When called from
                        // getFieldData, the check above always holds, since only checkbox and
                        // radio fields reach this method.
                        element.append("sign-checkbox-value=\"0\" ")
                    }
                    element.append("/>")
                    Log.d("Form2SignSvgUtil", "checkboxSvg=$element")
                    checkboxSvgList.add(element.toString())
                }
            }
            return checkboxSvgList
        }
    }
}
