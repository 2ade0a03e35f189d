/*
 * Provides the shared base for pay-page fragments: resource lookup by name, page validity checks,
 * click binding for the close and hotline views, and the hotline and instruction dialogs. The host
 * activity is taken as the FragmentCallback in onAttach, which runs before onCreate, so initData
 * there already sees the host's pay type. onCreate calls initData only when the SDK context and
 * settings are ready. onActivityCreated binds clicks only when checkPageValid has not ended the
 * page. Subclasses supply initViews and initData, and must set rootView before any name lookup
 * runs.
 */
package cn.m4399.recharge.ui.fragment.abs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.common.dialog.ActionDialog;
import cn.m4399.operate.common.SdkStateChecker;
import cn.m4399.operate.common.ToastUtils;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.core.SdkContext;
import cn.m4399.recharge.model.PayOrder;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.ResUtils;

/**
 * Fragment without type. Protocol of pay.
 */
@SuppressWarnings("deprecation")
public abstract class BaseFragment extends Fragment {

    public interface FragmentCallback {

        /**
         * Notifications to the host; the default callback below ignores all of them.
         */
        void onLoadStart(int type);

        void onLoadEnd(int type);

        void onFragmentShow(BaseFragment who, int type);

        void onPayResult(BaseFragment who, int type);

        /**
         * Supplies the pay type that getPayType forwards to subclasses.
         */
        int getPayType();

        boolean shouldIntercept();
    }

    // Time of the last accepted pay click
    protected long lastClickTime = 0;

    protected PayOrder payOrder;
    /**
     * Inflated page that findViewByName searches, so it must be set before bindClicks runs in
     * onActivityCreated.
     */
    protected View rootView;
    /**
     * A no-op default, so calls through callback never meet null when the host lacks the
     * interface. getPayType then returns 0.
     */
    protected FragmentCallback callback = new FragmentCallback() {

        @Override
        public void onLoadStart(int type) {
            // do nothing.
        }

        @Override
        public void onLoadEnd(int type) {
            // do nothing.
        }

        @Override
        public void onFragmentShow(BaseFragment who, int type) {
            // do nothing.
        }

        @Override
        public void onPayResult(BaseFragment who, int status) {
            // do nothing.
        }

        @Override
        public int getPayType() {
            return 0;
        }

        @Override
        public boolean shouldIntercept() {
            return false;
        }
    };
    protected RechargeNavBarView navBar;

    protected abstract void initViews();

    protected abstract void initData();

    protected View findViewByName(String elementName) {
        // Turns the name into an id through ResUtils and searches only rootView; a null rootView
        // fails here.
        return rootView.findViewById(getIdRes(elementName));
    }

    protected String getPayResultText(int resultCode) {
        return PayResult.describe(resultCode);
    }

    public static int getLayoutRes(String name) {
        return getResourceId(name, "layout");
    }

    public static int getStringRes(String name) {
        return getResourceId(name, "string");
    }

    public static int getStyleRes(String name) {
        return getResourceId(name, "style");
    }

    public static int getIdRes(String name) {
        return getResourceId(name, "id");
    }

    public static int getDrawableRes(String name) {
        return getResourceId(name, "drawable");
    }

    public static int getColorRes(String name) {
        return getResourceId(name, "color");
    }

    public static String getString(String key) {
        return ResUtils.getString(key);
    }

    /**
     * Each typed helper above goes through this one call and differs only in the resource type
     * string.
     */
    public static int getResourceId(String name, String type) {
        return ResUtils.getResourceId(name, type);
    }

    /**
     * Check whether SDK and payment are available.
     *
     * @return true when exiting.
     */
    protected boolean checkPageValid() {
        Activity activity = getActivity();

        // The config check runs first; readiness is tested only when SdkStateChecker has not
        // already ended the page.
        if (SdkStateChecker.exitIfNoConfig(activity)) {
            return true;
        }

        // When not ready, a toast is shown and the activity is finished, and returning true stops
        // onActivityCreated from binding clicks.
        if (!isPayReady()) {
            ToastUtils.show(activity, "\u9875\u9762\u5df2\u8fc7\u671f");

            activity.finish();
            return true;
        }

        return false;
    }

    /**
     * Is SDK and payment configured correctly?
     *
     * @return true if correct.
     */
    private boolean isPayReady() {
        SdkContext context = SdkContext.getInstance();
        RechargeSettings settings = RechargeSettings.getInstance();

        // Ready needs both singletons present and settings.isReady(); the && chain stops at the
        // first null, so isReady is never called on a null settings.
        return context != null && SdkContext.getInstance() != null && settings != null && settings
                .isReady();
    }

    protected void bindClicks() {
        // Both views are optional in a layout; a missing one is skipped.
        LinearLayout starterCloser = (LinearLayout) findViewByName("sdk_cancel");
        if (starterCloser != null) {
            starterCloser.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Close paying page
                    finishActivity();
                }
            });
        }

        TextView hotlineCaller = (TextView) findViewByName("sdk_telephone");
        if (hotlineCaller != null) {
            hotlineCaller.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The number dialed is the hotline view's own text, so what is shown is what
                    // gets called.
                    final String number = ((TextView) v).getText().toString();
                    showCallDialog(number);
                }
            });
        }
    }

    protected boolean hasSubject() {
        // Reads the PayOrder singleton rather than the payOrder field, so it does not depend on
        // initData having set that field.
        return !StringUtils.isEmpty(PayOrder.getInstance().getSubject());
    }

    protected boolean checkClickInterval() {
        boolean ok = false;
        long currentClickTime = System.currentTimeMillis();

        // Accepts the first click, or one more than 2500 ms after the last accepted click.
        // Example: accepted at 10000, a click at 12000 gives 2000, so it is refused with a toast
        // and lastClickTime stays 10000; a click at 12600 gives 2600 and is accepted. Refused
        // clicks never move the timer.
        if (lastClickTime == 0 || (currentClickTime - lastClickTime) > 2500) {
            ok = true;
            lastClickTime = currentClickTime;
        } else {
            Toast.makeText(getActivity(), getString("m4399_rec_too_frequent_pay"),
                    Toast.LENGTH_LONG).show();
        }

        return ok;
    }

    protected void showInstruction(String title, String content) {
        ViewGroup tutorialView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(
                ResUtils.getLayoutId("m4399_rec_dialog_instruction"), null);

        TextView instruction = (TextView) tutorialView.findViewById(getIdRes("instruction"));
        if (instruction != null) {
            // The content is parsed as HTML, so markup in the instruction text is rendered.
            instruction.setText(StringUtils.parseHtml(content));
        }

        // The tutorial dialog
        ActionDialog.ActionDialogBuilder builder = new ActionDialog.ActionDialogBuilder(getActivity());
        builder.setContentView(tutorialView).setTitle(title)
                .setNegativeButton(getString("m4399_rec_ins_close"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        ActionDialog tipIns = builder.create();
        tipIns.show();
    }

    protected void showCallDialog(final String number) {
        ViewGroup dialContent = (ViewGroup) LayoutInflater.from(getActivity()).inflate(
                ResUtils.getLayoutId("m4399_rec_dialog_ask_phone"), null);

        // Dial to hotline
        final ActionDialog.ActionDialogBuilder builder = new ActionDialog.ActionDialogBuilder(getActivity());
        builder.setContentView(dialContent).setNegativeButton(getString("m4399_rec_call_cancel"),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString("m4399_rec_call_ok"),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dials before dismissing; the number is the one passed in from the
                        // hotline view.
                        callPhone(number);
                        dialog.dismiss();
                    }
                });
        ActionDialog dialog = builder.create();
        dialog.show();
    }

    private void callPhone(String number) {
        Uri uri = Uri.parse("tel:" + number);
        // ACTION_CALL places the call directly rather than opening the dialer, which Android
        // allows only when the app holds the CALL_PHONE permission; the dialog above is the
        // confirmation step.
        Intent intent = new Intent(Intent.ACTION_CALL, uri);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Hosts that do not implement the interface keep the no-op default, so callback is never
        // null.
        if (activity instanceof FragmentCallback) {
            this.callback = (FragmentCallback) activity;
        }
    }

    /**
     * Get the pay type from the callback.
     *
     * @return The host's pay type.
     */
    public final int getPayType() {
        // With the default callback this returns 0.
        return callback.getPayType();
    }

    public void finishActivity() {
        // getActivity() returns null once the fragment is detached, so this must only run while
        // attached.
        getActivity().finish();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // checkPageValid returns true when it has ended the page, so clicks are bound only on a
        // live page.
        if (!checkPageValid()) {
            bindClicks();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When not ready, initData is skipped and its fields stay unset; onActivityCreated then
        // meets the same failure in checkPageValid and skips click binding.
        if (isPayReady()) {
            initData();
        }
    }
}
