/*
 * Packs a call to one of four ArticleWebView handlers into a Runnable, chosen by an integer id: 0
 * page finished, 1 page started, 2 scroll changed, and any other value content resized. Each
 * handler is called with the stored view.
 */
package ui;

import jp.talvolix.android.NewsReader.view.ArticleWebView;

public final class ArticleWebViewAction implements Runnable {
    public final int actionId;
    public final ArticleWebView webView;

    public ArticleWebViewAction(ArticleWebView articleWebView, int actionId) {
        this.actionId = actionId;
        this.webView = articleWebView;
    }

    @Override
    public final void run() {
        switch (this.actionId) {
            case 0:
                ArticleWebView.handlePageFinished(this.webView);
                return;
            case 1:
                ArticleWebView.handlePageStarted(this.webView);
                return;
            case 2:
                ArticleWebView.handleScrollChanged(this.webView);
                return;
            // Any id outside 0 to 2, including a negative one, falls through to the
            // content-resized handler.
            default:
                ArticleWebView.handleContentResized(this.webView);
                return;
        }
    }
}
