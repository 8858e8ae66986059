/*
 * Resolves the display text of form fields whose stored values contain ${name} placeholders.
 * loadElementVariables looks up an element through the AnnotationManager singleton and returns
 * key/value pairs for it. resolveText and getVariables take the pair whose key matches a field id,
 * parse its placeholders with parseVariableNames and match each name against the manager's
 * variables. Depending on the manager's isEnabled flag and mode, each known placeholder is
 * removed, replaced by formatVariableValue's output or, in getVariables, left in place and
 * returned as a variable still to fill in. Placeholders with no matching variable stay as written.
 */
package app.form

import annotation.AnnotationManager
import app.meet.FormVariable
import app.model.DdrPair
import app.model.Element2
import app.model.Page
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class FormVariables {
    companion object {
        @JvmStatic
        fun containsVariable(id: String?, elementId: String?): Boolean {
            var found = false
            if (elementId != null && id != null) {
                val mockElement = loadElementVariables(elementId)
                if (mockElement != null) {
                    found = mockElement.any { id == it.key }
                }
            }
            return found
        }

        /** The resolver of field texts, for callers that reach it as FormVariables.helper. */
        val helper get() = this

        /**
         * Gives the same result as resolveText, for callers that use this name.
         */
        fun resolveTextValue(id: String, content: String?, elementId: String?): String = resolveText(id, content, elementId)

        @JvmStatic
        fun resolveText(id: String, content: String?, elementId: String?): String {
            // Non-empty content is returned unchanged unless it is the literal text null, which
            // counts as missing.
            if (!content.isNullOrEmpty() && content != "null") {
                return content
            }
            if (elementId == null) {
                return ""
            }

            var ddrValue = ""
            // Only the first pair whose key equals id is used, because of the break below. When no
            // pair matches or its value is empty, the result is an empty string.
            val mockElement = loadElementVariables(elementId)

            if (mockElement != null) {
                for (ddr in mockElement) {
                    if (ddr.key == id) {
                        var ddrValueDefault = ddr.value
                        if (!ddrValueDefault.isNullOrEmpty()) {
                            val variableNames = parseVariableNames(ddrValueDefault)
                            if (variableNames.isNotEmpty()) {
                                val annotationVarList = AnnotationManager.getInstance().variables
                                for (varName in variableNames) {
                                    // A name with no matching variable, or a null variable list,
                                    // keeps its placeholder text unchanged.
                                    val currentFormVar = annotationVarList?.find { it.name == varName }

                                    if (currentFormVar != null) {
                                        val placeholder = "\${$varName}"
                                        // When the manager is disabled, every known placeholder is
                                        // dropped.
                                        if (!AnnotationManager.getInstance().isEnabled) {
                                            ddrValueDefault = ddrValueDefault.replace(placeholder, "")
                                        } else {
                                            // When it is enabled, a formatted variable with a
                                            // value is substituted and anything else is dropped.
                                            // Example: Hi ${name} with a formatted variable name
                                            // of plain type and value Ann gives Hi Ann.
                                            if (!currentFormVar.value.isNullOrEmpty() && currentFormVar.isFormatted()) {
                                                val formattedValue = formatVariableValue(currentFormVar)
                                                // replace swaps every occurrence of the placeholder,
                                                // so a repeated name is already handled on its first
                                                // pass.
                                                ddrValueDefault = ddrValueDefault.replace(placeholder, formattedValue)
                                            } else {
                                                ddrValueDefault = ddrValueDefault.replace(placeholder, "")
                                            }
                                        }
                                    }
                                }
                            }
                            ddrValue = ddrValueDefault
                        }
                        break
                    }
                }
            }
            return ddrValue
        }

        @JvmStatic
        fun getVariables(id: String, originalLabel: String, elementId: String?, content: String?): Map<String, List<FormVariable>> {
            val result = mutableMapOf<String, List<FormVariable>>()

            if (id.isEmpty()) {
                result[originalLabel] = ArrayList()
                return result
            }

            val ddrs = elementId?.let { loadElementVariables(it) }
            if (ddrs.isNullOrEmpty()) {
                result[originalLabel] = ArrayList()
                return result
            }

            val targetDdr = ddrs.find { it.key == id }
            if (targetDdr == null) {
                result[originalLabel] = ArrayList()
                return result
            }

            // mode 3: the content is shown as it is
            if (!content.isNullOrEmpty() && AnnotationManager.getInstance().mode == 3) {
                result[content] = ArrayList()
                return result
            }

            val rawText = targetDdr.value
            if (rawText.isNullOrEmpty()) {
                result[originalLabel] = ArrayList()
                return result
            }

            var finalString = rawText
            val foundNames = parseVariableNames(rawText)
            val annotationVarList = AnnotationManager.getInstance().variables
            val collectedVariables = mutableListOf<FormVariable>()

            for (varName in foundNames) {
                val currentFormVar = annotationVarList?.find { it.name == varName }
                if (currentFormVar != null) {
                    val placeholder = "\${$varName}"

                    // The first rule that applies decides each known variable: disabled drops it,
                    // mode 3 with a formatted variable substitutes it, and mode 2 substitutes
                    // formatted ones and drops the rest.
                    if (!AnnotationManager.getInstance().isEnabled) {
                        finalString = finalString.replace(placeholder, "")
                        continue
                    }

                    if (AnnotationManager.getInstance().mode == 3 && currentFormVar.isFormatted()) {
                        val formattedValue = formatVariableValue(currentFormVar)
                        finalString = finalString.replace(placeholder, formattedValue)
                        continue
                    }

                    if (AnnotationManager.getInstance().mode == 2) {
                        if (currentFormVar.isFormatted()) {
                            val formattedValue = formatVariableValue(currentFormVar)
                            finalString = finalString.replace(placeholder, formattedValue)
                        } else {
                            finalString = finalString.replace(placeholder, "")
                        }
                        continue
                    }

                    // Otherwise the placeholder stays in the text and the variable is returned for
                    // input. This also covers a variable that is not formatted in mode 3, and a
                    // name that appears twice is added twice. Example: Dear ${a} with an enabled
                    // manager in a mode other than 2 or 3 gives Dear ${a} mapped to [a].
                    collectedVariables.add(currentFormVar)
                }
            }

            result[finalString] = collectedVariables
            return result
        }

        /**
         * Returns names in the order they appear, duplicates kept; a name cannot contain a closing
         * brace. Example: A ${x} B ${y} gives x, y; ${} gives an empty name, and an unclosed ${x
         * matches nothing.
         */
        fun parseVariableNames(ddrValue: String): List<String> {
            val variableRegex = Regex("\\$\\{([^}]*)\\}")
            return variableRegex.findAll(ddrValue).map { matchResult ->
                matchResult.value
                    .removePrefix("\${")
                    .removeSuffix("}")
            }.toList()
        }

        private fun loadElementVariables(elementId: String): List<DdrPair>? {
            // Returns null when the manager has no element for elementId. Otherwise it builds an
            // Element2 and a Page from the found element's id and binderId, sets the page's
            // elementId from the element's currentSignaturePage, and returns the page's ddrs.
            val element =
                AnnotationManager.getInstance().findElement(elementId) ?: return null

            val mockElement = Element2()
            mockElement.elementId = elementId
            mockElement.id = element.id
            mockElement.binderId = element.binderId

            val mockPage = Page()
            mockPage.elementId = mockElement.currentSignaturePage
            mockPage.id = mockElement.id
            mockPage.binderId = element.binderId
            return mockPage.ddrs
        }

        private fun formatVariableValue(formVariable: FormVariable): String {
            // Starts from the raw value, which is returned for unlisted types and whenever parsing
            // throws.
            var formattedValue: String = formVariable.value

            if (formVariable.type == "form.Date") {
                // A date is formatted only when format is non-empty; with no format the raw value
                // is returned.
                if (!formVariable.format.isNullOrEmpty()) {
                    try {
                        val dateObj = JSONObject(formVariable.value)
                        // optLong gives 0 for a missing timestamp, and that gives an empty string
                        // rather than a date.
                        val timestampValue = dateObj.optLong("timestamp")

                        if (timestampValue != 0L) {
                            val format = JSONObject(formVariable.format)
                            val dateTimeFormat = format.optString("dateFormat")
                            // The pattern ll becomes MMM dd,yyyy, and any other pattern has DD
                            // changed to dd. Example: MM/DD/yyyy becomes MM/dd/yyyy. The timestamp
                            // is read as milliseconds since the epoch and formatted in the default
                            // locale and time zone.
                            val javaFormat = if (dateTimeFormat == "ll") "MMM dd,yyyy" else dateTimeFormat.replace("DD", "dd")

                            val dateFormat = SimpleDateFormat(javaFormat)
                            formattedValue = dateFormat.format(Date(timestampValue))
                        } else {
                            formattedValue = ""
                        }
                    } catch (e: Exception) {
                        // Bad JSON or an invalid pattern leads here and returns the raw value.
                        formattedValue = formVariable.value
                    }
                }
            } else if (formVariable.type == "form.PhoneNumber") {
                try {
                    val phoneObj = JSONObject(formVariable.value)
                    val phoneNumber = phoneObj.optString("number")
                    val phoneExt = phoneObj.optString("phoneNumber")
                    // Formatted only when phoneNumber is present and is not the text null: the
                    // first character of number is dropped and the rest is joined with # and a
                    // space. Example: number x123 and phoneNumber 45 give 123# 45. An empty number
                    // makes substring throw, which returns the raw value.
                    if (phoneExt.isNotEmpty() && phoneExt != "null") {
                        formattedValue = "${phoneNumber.substring(1)}# $phoneExt"
                    } else {
                        formattedValue = ""
                    }
                } catch (e: Exception) {
                    formattedValue = formVariable.value
                }
            } else if (formVariable.type == "form.Currency") {
                try {
                    val currencyObj = JSONObject(formVariable.value)
                    // optString gives an empty string when amount is missing.
                    formattedValue = currencyObj.optString("amount")
                } catch (e: Exception) {
                    formattedValue = formVariable.value
                }
            } else if (formVariable.type == "form.Address.countryCode") {
                val countryCode = formVariable.value
                // An empty or null code gives an empty string. Otherwise the country name is shown
                // in the default display language, so FR gives France in English.
                formattedValue = ""
                if (!countryCode.isNullOrEmpty()) {
                    val currentLang: String = Locale.getDefault().language
                    formattedValue = Locale(currentLang, countryCode).displayCountry
                }
            }

            return formattedValue
        }
    }
}
