/*
 * Opens the follow-up screens after an account change. The ID-check and activation pages both go
 * through open(), which starts CommonActivity with a fragment type and arguments. The VIP prompt
 * is a dialog shown over the game's activity.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.m4399.operate.support.FragmentFactory;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.widget.ContactServiceDialog;

/**
 * What follows an account change: the prompts (ID check, activation, the VIP's own service), and the mark
 * that the user must log in again (a switch of account from the ID-bind page failed); nothing reads the mark.
 */
public class AccountCenterHelper {

    public static void setReloginPending(boolean pending) {
    }

    /** The ID-bind page, which the user can't close, with activation after it. */
    public static void showIdCheck(Activity activity) {
        Bundle args = new Bundle();
        args.putBoolean("is_ban_close", true);
        args.putBoolean("show_cancel", false);
        args.putBoolean("should_activate", true);
        open(activity, FragmentFactory.ID_BIND, args);
    }

    public static void showActivation(Activity activity) {
        open(activity, FragmentFactory.ACTIVATION, new Bundle());
    }

    /** A VIP gets the contacts of the VIP service (shown over the game: the caller's page is closing). */
    public static void showVipPrompt(Activity activity) {
        // Falls back to the caller's activity when SdkCore holds no game activity.
        Activity game = SdkCore.getInstance().getActivity();
        new ContactServiceDialog(game != null ? game : activity).show();
    }

    /**
     * The fragment type is added to the caller's Bundle, so the page arguments and the type arrive
     * together as the intent's extras; the start uses the caller's activity, so no new-task flag
     * is needed.
     */
    private static void open(Activity activity, int type, Bundle args) {
        args.putInt("fragment_type", type);
        Intent intent = new Intent(activity, CommonActivity.class);
        intent.putExtras(args);
        activity.startActivity(intent);
    }
}
