package app.workspace.template

/** The kinds of step groups a workspace template is built from. */
enum class SectionType { FILE_REQUESTS, MORE_ACTIONS }

/** One group of a template's steps, as the user edits them before the workspace is created. */
class Section(val type: SectionType, val items: MutableList<StepRequest> = ArrayList())
