package invite;

public class InvitePresenterImpl implements InvitePresenter {
    private ContactSelectListener view;

    @Override
    public void attachView(ContactSelectListener view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }
}
