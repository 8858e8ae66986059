package app.sign.decline;

import com.belrazo.binder.ui.vo.BinderObjectVO;

import app.model.Document2;

import app.mvp.Presenter;

/**
 * Presenter contract for the decline screen: it receives the sign file and the binder object.
 */
public interface DeclineSignRequestPresenter extends Presenter<DeclineSignRequestView, BinderObjectVO> {
    void setSignFile(Document2 signFile);

    void loadBinderObject(BinderObjectVO binderObjectVO);
}
