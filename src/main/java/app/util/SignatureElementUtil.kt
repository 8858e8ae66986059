/*
 * Selects and loads the signature elements of a signing request. filterFilledElements keeps the
 * elements that are readonly or accessible to the signer. applyFieldValues hands elements to a
 * fresh DocumentListLoader, first resolving the text of text-area elements (svgTagType 90) through
 * FormVariables.helper. getSignatureElements and updateElements forward to these two.
 */
package app.util

import android.os.Build
import com.am.svg.SVGTextareaElement
import app.form.FormVariables
import app.meet.DocumentListLoader
import app.model.PageElement
import app.model.SignatureElement
import app.model.SigningRequest
import app.svgparse.ElementLoader
import java.util.ArrayList
import java.util.stream.Collectors

object SignatureElementUtil {

    @JvmStatic
    fun filterFilledElements(signee: SigningRequest): List<SignatureElement>? {
        val list = signee.elements
        // An empty element list returns null, while a non-empty list with nothing filled returns
        // an empty list.
        if (list.isEmpty()) {
            return null
        }

        // Streams need API 24 (N). Older devices take the loop, which keeps the same order and
        // gives the same result.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            list.stream().filter { isFilled(it) }.collect(Collectors.toList())
        } else {
            val es = arrayListOf<SignatureElement>()
            list.forEach {
                if (isFilled(it)) {
                    es.add(it)
                }
            }
            es
        }
    }

    /**
     * 文本框元素需要先解析字段值再加载
     */
    @JvmStatic
    fun applyFieldValues(elements: List<SignatureElement>) {
        val tmpElements = ArrayList<PageElement>()
        val documentListLoader = DocumentListLoader()
        elements.forEach {
            // Accessible non-text elements load with their tag unchanged, and non-accessible
            // non-text elements are skipped. Text areas load whether accessible or not.
            if (it.isAccessible && it.svgTagType != 90) {
                documentListLoader.loadElement(it, it.svgTag, true, null)
            } else if (it.svgTagType == 90) {
                val pageElement = PageElement().apply {
                    pageId = it.currentSignaturePage
                    elementId = it.id
                }
                try {
                    // The tag's first parsed element is expected to be an SVGTextareaElement. Its
                    // inner text is replaced with the value resolved for this element id, and the
                    // inner text element's SVG becomes the tag that is loaded.
                    val rootElement = ElementLoader.load(it.svgTag).elements[0]
                    val textAreaElement = rootElement as SVGTextareaElement
                    val textElement = textAreaElement.textElement
                    textElement.text = FormVariables.helper.resolveTextValue(textElement.id, textElement.text, it.id)
                    pageElement.svgTag = textElement.svg
                } catch (e: Exception) {
                    // Any parse or cast failure falls back to loading the original tag unchanged.
                    pageElement.svgTag = it.svgTag
                }
                pageElement.type = it.svgTagType
                tmpElements.add(pageElement)
                documentListLoader.loadElement(it, pageElement.svgTag, true, null)
            }
        }
    }

    /** The signer's elements that are filled in (readonly or open to the signer), or null. */
    @JvmStatic
    fun getSignatureElements(signee: SigningRequest): List<SignatureElement>? = filterFilledElements(signee)

    @JvmStatic
    fun updateElements(elements: List<SignatureElement>) = applyFieldValues(elements)

    private fun isFilled(element: SignatureElement) = element.isReadonly || element.isAccessible
}
