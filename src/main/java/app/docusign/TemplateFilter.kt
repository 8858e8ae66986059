/*
 * Names the template list filters: own, shared, favourite or all templates.
 */
package app.docusign

enum class TemplateFilter {
    MY_TEMPLATES,
    SHARED_WITH_ME,
    FAVOURITES,
    ALL_TEMPLATES
}
