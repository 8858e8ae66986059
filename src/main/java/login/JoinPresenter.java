/*
 * Presenter contract that loads a meeting by session key and password, then joins it.
 */
package login;

import app.model.Room;

import app.mvp.Presenter;

interface JoinPresenter extends Presenter<JoinView, Room> {
  void loadMeeting(String sessionKey, String password);
  void joinMeeting(String email, String name, String password, String sessionKey);
}
