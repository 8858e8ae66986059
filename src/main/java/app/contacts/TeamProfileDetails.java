/*
 * Team profile presenter that adds nothing to the inherited user profile presenter.
 */
package app.contacts;

import com.belrazo.mepsdk.profile.UserProfileContract;

public class TeamProfileDetails extends UserProfileContract.UserProfilePresenter {
}
