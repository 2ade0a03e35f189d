package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.SdkCore;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * Ways between the user centre's pages: web pages of the user's session (service, messages, notices,
 * bind phone, change password) and fragments pushed onto the user centre's "framelayout".
 */
public class AccountNavigator {

    public interface Callback {
        void onNavigate(String url, String gameId);
    }

    public interface VerifyListener {
        void onVerify(String topUrl, String fallbackUrl);
    }

    /**
     * Static, so only one loading dialog exists at a time across all screens; openVerify closes
     * any previous one before showing its own.
     */
    private static FtnnProgressDialog loading;

    /**
     * The page url for the user's session: args, a format of the game key and the state, ends it (its
     * query, or its last path segments where the caller adds a query of its own).
     */
    public static void fetchUrl(Activity activity, String url, String args, Callback callback) {
        String gameKey = SdkCore.getInstance().getGameInfo().getGameKey();
        // args is a format string filled with the game key, then the state. For example
        // "?gamekey=%s&state=%s" with key k1 and state s1 yields url + "?gamekey=k1&state=s1".
        callback.onNavigate(url + String.format(args, gameKey, SdkCore.getInstance().getUserInfo().getState()), gameKey);
    }

    /** An account page (path on baseUrl) for the user's session, loading until the page reports. */
    public static void openVerify(Activity activity, String baseUrl, String path, VerifyListener listener) {
        dismissLoading(activity);
        loading = FtnnProgressDialog.showWithMessage(activity, ResUtils.getString("m4399_ope_loading_page"));
        String query = "?gamekey=" + SdkCore.getInstance().getGameInfo().getGameKey() + "&state="
                + SdkCore.getInstance().getUserInfo().getState();
        // The listener receives the same address as both the top and the fallback url.
        listener.onVerify(baseUrl + path + query, baseUrl + path + query);
    }

    public static void dismissLoading(Activity activity) {
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
        // The field is cleared even when the dialog had already closed, so a later call never
        // touches an old dialog.
        loading = null;
    }

    public static void pushFragment(FragmentActivity activity, Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(ResUtils.getId("framelayout"), fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    public static boolean isUrl(String text) {
        return text != null && (text.startsWith("http://") || text.startsWith("https://"));
    }

    /** Whether an installed app answers the intent action. */
    public static boolean isActionAvailable(String action) {
        // Uses the application context, so it works without an activity. The result is true when
        // at least one activity resolves the action.
        return !SdkCore.getInstance().getAppContext().getPackageManager()
                .queryIntentActivities(new Intent(action), 0).isEmpty();
    }
}
