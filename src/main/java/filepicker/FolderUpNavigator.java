package filepicker;

/** A picker screen that walks folders: navigateUp goes to the parent folder, false at the root. */
public interface FolderUpNavigator {
    boolean navigateUp();
}
