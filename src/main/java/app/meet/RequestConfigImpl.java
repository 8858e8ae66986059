package app.meet;

/**
 * The requests a signee's file screen (FilePresenter) makes on its document's first page.
 */
public class RequestConfigImpl extends RequestConfig {
}
