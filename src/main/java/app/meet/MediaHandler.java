package app.meet;

import app.model.Annotation;
import app.model.EmptyAnnotation;
import app.model.User;

/**
 * 媒体管理
 */
public interface MediaHandler {

    /**
     * Observer declares no methods, so any implementation can be passed. Upload results go to the
     * ResultCallback passed to upload.
     */
    void start(User user, Observer callback);

    /**
     * 上传媒体文件
     *
     * @param parent      父注释或session
     * @param annotation  当前注释对象
     * @param path        本地文件
     * @param callback    结果回调
     */
    void upload(EmptyAnnotation parent, Annotation annotation, String path, ResultCallback<Void> callback);

    /**
     * 取消当前会话
     */
    void cancel();

    /**
     * 媒体文件上传修改观察者
     */
    public static interface Observer {
    }

}
