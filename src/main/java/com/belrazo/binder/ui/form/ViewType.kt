package com.belrazo.binder.ui.form

/**
 * View types of a form.
 */
enum class ViewType {
    TEMPLATE_PREVIEW,
    FORM_PREVIEW,
    /**
     * The only type that loads fillFormUrl. All the others load viewUrl.
     */
    FORM_FILLING,
    RESPONSE,
}
