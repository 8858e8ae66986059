/*
 * Shows a document for signing and lets the user pick signees, either to reassign selected
 * elements or to turn unfilled PDF form fields into signature elements. onViewCreated builds
 * signatureFile from the arguments. It offers conversion when no signee owns elements and an
 * editable field is empty. The conversion dialog and the reassign button both start a picker
 * through launcher, whose result is routed by its type and element id. Conversion chains two
 * loader calls: fields are uploaded as page elements, then the returned ids are assigned to the
 * signee. signatureFile is only set in onViewCreated, and reading it earlier throws.
 */
package app.binder.signee

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import annotation.AnnotationManager
import app.config.ArrayRes
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import contract.ContactPickContract
import app.core.AppContext
import dialog.AlertDialogBuilder
import app.util.FormFieldSvgConverter
import app.util.SignatureElementUtil
import app.util.SnackbarUtils
import app.util.UserNameUtil
import app.meet.DocumentListLoader
import app.meet.ResultCallback
import app.model.Document2
import app.model.PageElement
import app.model.SignatureElement
import app.model.SigneeElements
import app.model.SigningRequest
import parcel.ParcelUtils
import app.pdfform.PdfFormData
import app.pdfform.PdfFormData.FieldSpecific
import app.pdfform.PdfFormData.FieldSpecificMap
import app.pdfform.PdfFormData.PdfFormFieldData
import app.text.StringUtil
import com.google.gson.Gson
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.pageview.PageViewFragment2
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderSigneeVO
import com.belrazo.util.Log
import java.util.UUID

/**
 * Open so that subclasses can fill in setupUi, which runs once signatureFile is available.
 */
open class SigneeFragment2 : PageViewFragment2() {

    /**
     * Built in onViewCreated from the BinderFileVO argument; being lateinit, any read before that
     * throws UninitializedPropertyAccessException.
     */
    protected lateinit var signatureFile: Document2

    /**
     * Registered in the field initializer because registerForActivityResult must be called before
     * the fragment is created; results that are cancelled, missing or carry no data are ignored.
     */
    private val launcher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ContactPickContract()) { a: ActivityResult? ->
            if (a == null || a.resultCode != Activity.RESULT_OK || a.data == null) {
                return@registerForActivityResult
            }
            val data = a.data
            // API 33 and later use the typed getParcelableExtra, and older versions fall back to
            // the deprecated overload; the unwrapped signee may be null.
            @Suppress("DEPRECATION") val vo = ParcelUtils.unwrap<BinderSigneeVO>(if (Build.VERSION.SDK_INT >= 33) {
                data?.getParcelableExtra("BinderSigneeVO", Parcelable::class.java)
            } else {
                val it = data?.getParcelableExtra<Parcelable>("BinderSigneeVO")
                if (it is Parcelable) it else null
            })
            val signature = vo?.toBinderSignee()
            val elementId = data?.getStringExtra("element_id")
            // A conversion result takes priority. Otherwise an empty element id only makes the
            // picked signee the bar selection, and a non-empty one reassigns that element.
            if (data?.getStringExtra("type") == "type_pdf_convert_element") {
                prepareSignatureFile(signature)
            } else if (StringUtil.isEmpty(elementId)) {
                var pos = eventHandler.setSelectedItem(signature)
                // When setSelectedItem reports -1 the bar is still built, at position 0.
                if (pos == -1) pos = 0
                buildSignatureBar(signature, pos)
                primaryFragment2.updateSigneeSelection()
                eventHandler.refresh()
            } else {
                reassignSignee(signature, elementId)
            }
        }

    /**
     * Moves the selected elements from their current signer to signature in one loader call, or
     * the single element when there is no multi-selection; a null signature does nothing.
     */
    private fun reassignSignee(
        signature: SigningRequest?,
        elementId: String?
    ) {
        if (signature != null) {
            // The current owner is read back through a SignatureElement built from the document's
            // signer.
            val ele = SignatureElement()
            ele.setElementId(elementId)
            ele.setSigner(signatureFile.signer)
            val elements = primaryFragment2.selectedElements

            val signeeElements = ArrayList<SigneeElements>()
            val unsigned = SigneeElements()
            val unsignedSigner: SigningRequest? = ele.signer
            if (unsignedSigner != null) {
                // Picking the current owner again sends no request.
                if (unsignedSigner.id == signature.id) return
                unsigned.setSigneeId(unsignedSigner.id)
                unsigned.setUserId(unsignedSigner.actor?.userId)
                // Example: the owner holds a, b and c, and b is selected, so the owner keeps a and
                // c while the picked signee gets its own ids plus b.
                val ids = ArrayList<String>()
                ids.addAll(unsignedSigner.elements.map { it.id })
                if (elements != null) {
                    ids.removeAll(elements.map { it.elementId })
                } else {
                    ids.remove(ele.id)
                }
                unsigned.setElements(ids)
                unsigned.setOrderNumber(unsignedSigner.orderNumber)
                signeeElements.add(unsigned)
            }

            val signed = SigneeElements()
            signed.setSigneeId(signature.id)
            signed.setUserId(signature.actor?.userId)
            // Nullable because selected element ids may be null.
            val signedIds: MutableList<String?> = ArrayList()
            signedIds.addAll(signature.elements
                .map { it.id })

            if (elements != null) {
                signedIds.addAll(elements.map { it.elementId })
            } else {
                signedIds.add(ele.id)
            }
            signed.setElements(signedIds)
            signed.setOrderNumber(signature.orderNumber)
            signeeElements.add(signed)

            // The owner's entry, when present, is sent before the picked signee's; on failure only
            // a snackbar is shown and nothing is refreshed.
            DocumentListLoader().load(
                signatureFile,
                null,
                signeeElements,
                null,
                object : ResultCallback<Void> {
                    override fun onSuccess(data: Void?) {
                        primaryFragment2.showNoNetwork()
                        eventHandler.refresh()
                        Log.i("onSigneeChanged", "reassign success")
                    }

                    override fun onError3(i1: Int, s: String?) {
                        Log.i("onSigneeChanged", "reassign Failed")
                        SnackbarUtils.showSnackbarAbove(
                            dragContainer,
                            StringRes.signee_update_failed,
                            -1,
                            dragContainer.height
                        ).show()
                    }
                })
        }
    }

    /**
     * Assigns elements to signee and refreshes on success. When the annotation manager's state
     * equals 4, it also marks signee as pending save and applies any filled field values.
     */
    private fun sendRequests(
        file: Document2,
        requests: List<SigneeElements?>,
        signee: SigningRequest
    ) {
        DocumentListLoader().load(file, null, requests, null,
            object : ResultCallback<Void> {
                override fun onSuccess(data: Void?) {
                    SnackbarUtils.showSnackbarAbove(
                        dragContainer,
                        StringRes.signee_update_success,
                        -1,
                        dragContainer.height
                    ).show()
                    eventHandler.refresh()
                    if (AnnotationManager.getInstance().state == 4) {
                        AnnotationManager.getInstance()
                            .isPendingSave(signee)
                        // filterFilledElements may return null, in which case no values are
                        // applied and onDataChanged is not called.
                        val eles = SignatureElementUtil.filterFilledElements(signee)
                        if (eles != null) {
                            SignatureElementUtil.applyFieldValues(eles)
                            primaryFragment2.onDataChanged(true)
                        }
                    }
                }

                override fun onError3(i1: Int, s: String?) {
                    SnackbarUtils.showSnackbarAbove(
                        dragContainer,
                        StringRes.signee_update_failed,
                        -1,
                        dragContainer.height
                    ).show()
                }
            })
    }

    /**
     * Hook called from onViewCreated after signatureFile is set; the base does nothing.
     */
    open fun setupUi() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Same API 33 split as the result handler, here for the file passed in the arguments.
        val vo = ParcelUtils.unwrap<BinderFileVO>(if (Build.VERSION.SDK_INT >= 33) {
            arguments?.getParcelable("BinderFileVO", Parcelable::class.java)
        } else {
            val it = arguments?.getParcelable<Parcelable>("BinderFileVO")
            (if (it is Parcelable) it else null) as Parcelable?
        })
        // Assigned before setupUi and the form-field check, because the check reads it and
        // subclass setupUi code may too.
        signatureFile =  vo.toSignatureFile()
        setupUi()
        // Offer to convert unfilled PDF form fields into signature elements
        if (hasUnfilledFormFields(signatureFile)) {
            showConvertDialog(vo)
        }
    }

    /**
     * A null signee from the picker is ignored; elements are built on the signee's own signFile
     * rather than on signatureFile.
     */
    private fun prepareSignatureFile(signee: SigningRequest?) {
        if (signee == null) return
        val file = signee.signFile
        prepareSigneeElements(file, signee)
    }

    /**
     * Only the positive button acts: it opens the picker with the conversion type and no
     * preselected signee, so the result goes to prepareSignatureFile.
     */
    private fun showConvertDialog(vo: BinderFileVO) {
        AlertDialogBuilder(requireContext())
            .setTitle(StringRes.convert_form_dialog_title)
            .setMessage(StringRes.convert_form_dialog_message)
            .setNegativeButton(StringRes.convert_form_dialog_negative, null)
            .setPositiveButton(StringRes.convert_form_dialog_positive) { _: DialogInterface?, _: Int ->
                val k = currentBinder
                launcher.launch(
                    createSignatureIntent(
                        vo,
                        "",
                        null,
                        "type_pdf_convert_element",
                        k?.boardId
                    )
                )
            }
            .show()
    }

    /**
     * For the reassign button, the current signee comes from the selected element when there is
     * one, else from the annotation manager. The picker result then goes to reassignSignee or to
     * the signee bar.
     */
    override fun onClick(view: View?) {
        super.onClick(view)
        if (view != null && view.id == IdRes.btn_reassign_signee) {
            val vo = BinderFileVO()
            vo.copyFrom(signatureFile)
            val elementId = primaryFragment2.selectedElementId
            var signee: SigningRequest? = null
            if (elementId != null) {
                val ele = SignatureElement()
                ele.setElementId(primaryFragment2.selectedElementId)
                ele.setSigner(signatureFile.signer)
                signee = ele.signer
            } else {
                signee = AnnotationManager.getInstance().signee
            }
            val k = currentBinder
            launcher.launch(
                createSignatureIntent(
                    vo,
                    elementId,
                    signee,
                    "type_reassign_signee",
                    k?.boardId
                )
            )
        }
    }

    /**
     * Builds an intent for MXStackActivity naming SigneeFragment, with the file, type and board id
     * as fragment arguments. element_id and the signee are added only when present, the signee
     * wrapped as a BinderSigneeVO.
     */
    private fun createSignatureIntent(
        vo: BinderFileVO,
        elementId: String?,
        signee: SigningRequest?,
        type: String,
        scope: String?
    ): Intent {
        val intent = Intent(requireActivity(), MXStackActivity::class.java)
        val cls = SigneeFragment::class.java
        intent.putExtra("primary_fragment_clazz", cls.name)
        val args = Bundle()
        args.putParcelable("BinderFileVO", ParcelUtils.wrap(vo))
        if (!StringUtil.isEmpty(elementId)) {
            args.putString("element_id", elementId)
        }
        args.putString("type", type)
        if (signee != null) {
            val signeeVO = BinderSigneeVO()
            signeeVO.copyFrom(signee)
            args.putParcelable("BinderSigneeVO", ParcelUtils.wrap(signeeVO))
        }
        args.putString("original_binder_id", scope)
        intent.putExtra("primary_fragment_args", args)
        return intent
    }

    /**
     * Example: one ordered signee gives false, two give true.
     */
    override fun isQuickActionEnabled(): Boolean {
        return signatureFile.orderedSignees.size > 1
    }

    /**
     * True only when not in edit mode, no signee yet owns an element, and some page's first
     * form-data entry has an editable input field with no filled value.
     */
    private fun hasUnfilledFormFields(it: Document2?): Boolean {
        val bundle = arguments
        if (bundle != null && bundle.getBoolean("e_sign_is_edit", false)) {
            // Not offered while editing
            return false
        }
        // Has requests
        val hasRequests = it?.orderedSignees?.any { it.elementsCount > 0 } == true
        if (hasRequests) return false
        val pages = it?.pages
        pages?.forEach {
            // Parse form field data
            val formData = Gson().fromJson(it.formFields, PdfFormData::class.java)
            // Only the first page entry of each parsed form data is examined; null parse results
            // or missing fields make the page contribute nothing.
            val fields =  formData?.getData()?.pages?.get(0)?.fields
            // Example: a page with a read-only checkbox and an empty single-line text field
            // matches on the text field, so the method returns true.
            val unfilled = fields?.firstOrNull { field: FieldSpecificMap? ->
                val isInputType = field?.type == FormFieldSvgConverter.FormFieldType.FORM_FIELD_TYPE_SINGLE_TEXT.value ||
                        field?.type == FormFieldSvgConverter.FormFieldType.FORM_FIELD_TYPE_MULTILINE_TEXT.value ||
                        field?.type == FormFieldSvgConverter.FormFieldType.FORM_FIELD_TYPE_CHOICE.value ||
                        field?.type == FormFieldSvgConverter.FormFieldType.FORM_FIELD_TYPE_CHECKBOX.value ||
                        field?.type == FormFieldSvgConverter.FormFieldType.FORM_FIELD_TYPE_RADIO_BUTTON.value
                (isInputType && field?.fieldSpecific?.readonly != true) && !hasFilledValue(field?.fieldSpecific)
            }
            if (unfilled != null) return true
        }
        return false
    }

    /**
     * True as soon as any widget spec has a non-empty defaultValue; a null spec or list counts as
     * unfilled.
     */
    private fun hasFilledValue(fieldSpec: FieldSpecific?): Boolean {
        fieldSpec?.pdfFormFieldSpecifics?.forEach {
            if (!StringUtil.isEmpty(it.defaultValue)) return true
        }
        return false
    }

    /**
     * Selects and colours the signee and registers it with the annotation manager. Then it
     * converts every editable, unfilled field on pages with a card into PageElements in reading
     * order and uploads them.
     */
    private fun prepareSigneeElements(
        file: Document2,
        signee: SigningRequest
    ) {
        eventHandler.setSelectedPosition(file.orderedSignees.indexOf(signee))
        // The colour list is loaded once and reused.
        if (colorStrings == null) {
            colorStrings =
                AppContext.getInstance().resources.getStringArray(ArrayRes.signee_colors)
        }
        // Colours cycle through the list: with four colours, the signee at index 5 gets
        // colorStrings[1]. signee must be in orderedSignees for the index to be valid.
        val color: Int = Color.parseColor(
            colorStrings!![file.orderedSignees.indexOf(signee) % colorStrings!!.size]
        )
        signee.setStrokeColor(color)
        signee.setNote(UserNameUtil.getInitials(signee.actor))

        AnnotationManager.getInstance()
            .addSignee(signee)
        AnnotationManager.getInstance().color = color
        val vw = layoutInflater.inflate(LayoutRes.signee_assignment_snackbar_layout, null)
        SnackbarUtils.showSnackbarWithView(dragContainer, 0, dragContainer.height, vw)

        val allElements: MutableList<PageElement> = ArrayList()
        file.pages.forEach {
            if (it.hasCard()) {
                // Parse form field data
                val formData = Gson().fromJson(it.formFields, PdfFormData::class.java)
                val fields = formData?.getData()?.pages?.get(0)?.fields

                // Sorting by position makes the uploaded elements follow top-to-bottom,
                // left-to-right order.
                val sortedFields = fields?.sortedWith { field1: FieldSpecificMap?, field2: FieldSpecificMap? ->
                    compareFieldPositions(field1!!, field2!!)
                }

                // Convert Fields to Elements
                sortedFields?.forEach { field ->
                    if (field.fieldSpecific!!.readonly == true || hasFilledValue(field.fieldSpecific)) return@forEach
                    // Unlike hasUnfilledFormFields, any field type is converted here; a field may
                    // yield several elements or none.
                    val elements = FormFieldSvgConverter.convert(field)
                    elements?.forEach { ele ->
                        val pageElement = PageElement()
                        pageElement.setPageId(it.id)
                        pageElement.setSvgTag(ele.svgTag)
                        pageElement.setType(ele.dataType)
                        // Each element gets a fresh random client UUID.
                        pageElement.setClientUuid(UUID.randomUUID().toString())
                        allElements.add(pageElement)
                    }
                }
            }
        }
        sendElementRequests(file, allElements, signee)
    }

    /**
     * Orders fields by their first widget rectangle. Fields whose vertical bands share a y or
     * overlap count as one row and are ordered by x; all others are ordered by y.
     */
    private fun compareFieldPositions(
        first: FieldSpecificMap,
        second: FieldSpecificMap
    ): Int {
        val firstRect = first.fieldSpecific?.pdfFormFieldSpecifics?.get(0)
        val secondRect = second.fieldSpecific?.pdfFormFieldSpecifics?.get(0)
        firstRect as PdfFormFieldData
        secondRect as PdfFormFieldData
        // The x range is a fixed 0 to 100, so only vertical overlap matters. RectF.intersect uses
        // strict comparisons, so bands that merely touch are separate rows.
        val f1 = RectF(0f, firstRect.y.toFloat(), 100f, (firstRect.y + firstRect.height).toFloat())
        val f2 = RectF(0f, secondRect.y.toFloat(), 100f, (secondRect.y + secondRect.height).toFloat())
        // Example: A at y 10, height 20, x 50 and B at y 25, height 10, x 5 overlap between 25 and
        // 30, so they share a row and A sorts after B.
        return if (firstRect.y == secondRect.y || f1.intersect(f2)) {
            if (firstRect.x > secondRect.x) {
                1
            } else if (firstRect.x < secondRect.x) {
                -1
            } else {
                0
            }
        } else if (firstRect.y > secondRect.y) {
            1
        } else {
            -1
        }
    }

    /**
     * Uploads the elements first, because their ids only come back from this call; those ids are
     * then assigned to signee through sendRequests.
     */
    private fun sendElementRequests(
        file: Document2,
        allElements: List<PageElement>?,
        signee: SigningRequest
    ) {
        DocumentListLoader().loadElements(file, allElements, null, null,
            object : ResultCallback<List<PageElement>?> {
                override fun onSuccess(data: List<PageElement>?) {
                    val signeeElements = ArrayList<SigneeElements>()
                    val signed = SigneeElements()
                    signed.setOrderNumber(signee.orderNumber)
                    signed.setUserId(signee.actor?.userId)
                    signed.setSigneeId(signee.id)
                    signed.setElements(data?.map { it.elementId })
                    signeeElements.add(signed)
                    sendRequests(file, signeeElements, signee)
                }

                // On failure nothing is assigned and only the failure snackbar appears.
                override fun onError3(i1: Int, s: String?) {
                    SnackbarUtils.showSnackbarAbove(
                        dragContainer,
                        StringRes.signee_update_failed,
                        -1,
                        dragContainer.height
                    ).show()
                }
            })
    }
}
