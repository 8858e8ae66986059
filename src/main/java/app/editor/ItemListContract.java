package app.editor;

/** The presenter of the user search list. */
interface ItemListContract extends UserSearchPresenter {
}
