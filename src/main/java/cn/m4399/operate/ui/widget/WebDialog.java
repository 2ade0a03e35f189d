package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.m4399.common.dialog.ActionDialog;
import cn.m4399.operate.OperateCenter;
import cn.m4399.recharge.utils.common.ResUtils;

/***
 * 在对话框中显示网页
 *
 */
public class WebDialog {

  /**
   * Kept so the browser activity can be started when a link is tapped.
   */
  private Context mContext = null;  //绑定的上下文

  private ActionDialog.ActionDialogBuilder dialogBuilder = null;

  private ActionDialog dialog = null;

  /**
   * Created in code and added to contentLayout only after a page load finishes.
   */
  private WebView webView = null;  //承载web的webview

  private LinearLayout contentLayout = null;

  /***
   * 构造函数
   *
   * @param context
   * @param title
   * @param url
   * @param cancelable
   */

  public WebDialog(Context context, String title, String url, boolean cancelable) {
    this.mContext = context;
    LayoutInflater inflater = LayoutInflater.from(context);
    // The inflated root is cast to LinearLayout, so the layout's root element must be one.
    contentLayout = (LinearLayout) inflater.inflate(ResUtils.getLayoutId("m4399_ope_dialog_contain_web_page"), null);
    webView = new WebView(context);
    webView.setLayoutParams(new ViewGroup.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    WebSettings settings = webView.getSettings();
    settings.setDomStorageEnabled(true);
    settings.setUseWideViewPort(true);
    /**
     *  LOAD_CACHE_ONLY: 不使用网络，只读取本地缓存数据<br>
     *  LOAD_DEFAULT: 根据cache-control决定是否从网络上取数据。<br>
     *  LOAD_NO_CACHE: 不使用缓存，只从网络获取数据.<br>
     *  LOAD_CACHE_ELSE_NETWORK，只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据。<br>
     */
    settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    // With the wide viewport enabled, this zooms out so the page's full width fits the view.
    settings.setLoadWithOverviewMode(true);

    //加载Url
    webView.loadUrl("https://" + url);

    //设置WebviewClient
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The parent check keeps the WebView from being added a second time when onPageFinished
        // runs again, since addView fails for a view that already has a parent.
        if (contentLayout != null && webView != null && webView.getParent() == null) {
          contentLayout.addView(webView);
        }
        // dialog stays null until showDialog has run.
        if (dialog != null) {
          dialog.show();
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // 调起系统默认的浏览器加载网页
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mContext.startActivity(intent);

        // Returning true keeps every navigation out of the WebView, so the dialog only ever shows
        // the first page.
        return true;
      }
    });

    // Title and cancel behavior go to the builder now, while the size waits for showDialog.
    dialogBuilder = new ActionDialog.ActionDialogBuilder(context);
    dialogBuilder
        .setTitle(title, cancelable)
        .setCancelable(cancelable)
        .setContentView(contentLayout);
  }


  /***
   * 设置对话框尺寸并创建对话框，页面加载完成后显示
   */
  public void showDialog() {
    Pair<Integer, Integer> size;
    // The width comes from a dimension resource read through the app context held in the
    // OperateCenter config, and the height wraps the content.
    int pageWidth =
        OperateCenter.getInstance().getConfig().getAppContext().getResources().
            getDimensionPixelSize(ResUtils.getResourceId("m4399_rec_page_width", "dimen"));

    size = new Pair<Integer, Integer>(pageWidth, WindowManager.LayoutParams.WRAP_CONTENT);
    dialogBuilder.setSize(size);
    // The dialog is only created here; onPageFinished shows it.
    dialog = dialogBuilder.create();

  }

}
