package library;

import contentlibrary.ContentLibraryListFragment;

/**
 * The content library opened from a meet ("REQUEST_FROM" MEET): the library list, with e-sign,
 * transactions and to-dos switched off by the meet's arguments.
 */
public class ContentLibraryFragment extends ContentLibraryListFragment {
}
