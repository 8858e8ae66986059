/*
 * View callbacks the join presenter uses to report a loaded meeting, join errors and a finished
 * screen.
 */
package login;

import app.model.UserBinder;

import app.mvp.BaseView;

interface JoinView extends BaseView {
  void onMeetingLoaded(UserBinder userBinder);
  void finishActivity();
  void showJoinError(int errorCode, String errorMsg);
  void showParticipantLimitError();
  void onJoinError(int errorCode);
  void showMeetingLocked();
  void showWrongPassword();
}
