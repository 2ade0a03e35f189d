/*
 * Wraps the launch of one user-centre entry in a builder: callers chain the setters and then call
 * show, which picks a single destination. The app's action wins over the URL, and the URL wins
 * over the prompt message. A link with none of the three does nothing beyond recording its
 * statistic.
 */
package cn.m4399.operate.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.m4399.operate.control.accountcenter.AccountNavigator;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.StatsReporter;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.widget.PictureDialogs;

/** The user centre's ways out to the game centre app's pages and to web pages. */
public class GameCenterLinks {

    /**
     * One entry (circle, gift, site, strategy, a game, ...): the game centre app's page when the app
     * answers the action, else the web page, else a prompt that offers the app.
     */
    public static class Link {
        private final Context context;
        private String url;
        private String title;
        /**
         * An int image handed to the prompt; it is 0 when never set.
         */
        private int image;
        private String message;
        private String action;
        /**
         * A statistics event id; the default of 0 reports nothing.
         */
        private int source;

        public Link(Context context) {
            this.context = context;
        }

        public Link setUrl(String url) {
            this.url = url;
            return this;
        }

        public Link setTitle(String title) {
            this.title = title;
            return this;
        }

        public Link setImage(int image) {
            this.image = image;
            return this;
        }

        public Link setMessage(String message) {
            this.message = message;
            return this;
        }

        public Link setAction(String action) {
            this.action = action;
            return this;
        }

        public Link setSource(int source) {
            this.source = source;
            return this;
        }

        public void show() {
            // The event is counted before any other check, so it is reported even when nothing
            // opens.
            if (source > 0) {
                StatsReporter.report(source);
            }
            // The action is used only when the app answers it; otherwise control falls to the URL,
            // so one entry can carry both.
            if (!TextUtils.isEmpty(action) && AccountNavigator.isActionAvailable(action)) {
                Intent intent = new Intent(action);
                // Only the switch-user action is started for a result, with code 6666, and only
                // from an activity context; from any other context it starts like the other
                // actions.
                if ("com.m4399.gamecenter.action.SWITCH_USER".equals(action) && context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, 6666);
                } else {
                    context.startActivity(intent);
                }
            } else if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(context, CustomWebActivity.class);
                // The page opens in CustomWebActivity with these two extras; a null title is
                // passed as it is.
                intent.putExtra("custom.web.url", url);
                intent.putExtra("custom.web.title", title);
                context.startActivity(intent);
            } else if (!TextUtils.isEmpty(message)) {
                PictureDialogs.showConfirm(context, image, message, new PictureDialogs.ChoiceCallback() {
                    @Override
                    public void onChoice(boolean choice) {
                        // Declining closes the prompt and nothing else happens.
                        if (choice) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(SdkCore.getInstance().getGameCenterPage())));
                        }
                    }
                });
            }
        }
    }
}
