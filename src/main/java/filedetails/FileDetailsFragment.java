package filedetails;

import app.binder.files.BinderFileFragment;

/** The file details screen under the name its fragments are tagged with (BinderFileFragment.TAG). */
public class FileDetailsFragment extends BinderFileFragment {
}
