/*
 * Presenter contract for the contact form, adding one submit call.
 */
package app.contactus;

import app.mvp.Presenter;

public interface ContactUsContract extends Presenter<ContactUsView, Void> {
    void submit(String domain, String email, String name, String message);
}
