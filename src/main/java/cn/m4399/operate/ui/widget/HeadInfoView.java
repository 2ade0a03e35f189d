/*
 * Builds the header of the index screen: avatar and name, a balance bar, an unread-message dot, a
 * customer service entry, gift and website entries and a ping badge. The constructor inflates and
 * wires the views and registers as the float ball's ping receiver. It then loads the current user
 * and starts an unread check and a user revalidation; their callbacks advance the LoadingProgress
 * given to setPgController, so that controller has to be set before they return. updateInfo
 * decides from GameAssistInfo which gift and site entries show. Clicks route to dialogs, fragments
 * or link pages through GameCenterLinks and AccountNavigator.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.User;
import cn.m4399.operate.common.SdkStateChecker;
import cn.m4399.operate.control.accountcenter.AccountNavigator;
import cn.m4399.operate.control.accountcenter.UserValidator;
import cn.m4399.operate.control.progress.LoadingProgress;
import cn.m4399.operate.info.CustomPopContent;
import cn.m4399.operate.info.GameAssistInfo;
import cn.m4399.operate.info.UserInfo;
import cn.m4399.operate.support.ApiUrls;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.StartupChecker;
import cn.m4399.operate.support.StatsReporter;
import cn.m4399.operate.ui.fragment.GameCenterLinks;
import cn.m4399.operate.ui.fragment.PersonalSettingFragment;
import cn.m4399.operate.ui.widget.ball.AssistView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtils;
import cn.m4399.recharge.utils.common.StringUtils;

public class HeadInfoView extends RelativeLayout implements View.OnClickListener,
        AssistView.PingReceiver {

    /**
     * Fetched from vipArrow's drawable in the pre-draw listener, so it stays null until the first
     * draw.
     */
    private AnimationDrawable vipAnimation;
    private ImageView vipArrow;
    private View rootView;
    private ImageView avatarView;
    private TextView userNameView;
    private LinearLayout msgView;
    private LinearLayout giftView;
    private LinearLayout clientQqView;
    private TextView siteView;
    private View lineOne;
    private View lineTwo;
    private LoadingProgress pgController;
    /**
     * Snapshot taken from SdkCore by refreshUserInfo; refreshCustomerService reads its VIP state,
     * so call refreshUserInfo again after the user changes.
     */
    private UserInfo user;
    private RelativeLayout headAvatarView;
    /**
     * Runs the unread-message check whose result sets msgDot.
     */
    private StartupChecker unreadChecker;
    private ImageView msgDot;

    private TextView customerServiceText;
    private ImageView customerServiceImg;
    private LinearLayout pingView;
    private TextView pingValueView;
    /**
     * Stored by updateInfo and read by the gift and site click handlers; they stay null until
     * updateInfo gets at least one non-empty action.
     */
    private String siteTitle;
    private String giftTitle;
    private String giftUrl;
    private InquiryBar inquiryBar = null;

    public HeadInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Order matters: listeners need the views from initViews, and refreshUserInfo uses
        // inquiryBar and unreadChecker created there.
        initViews(context);
        bindListeners();
        refreshUserInfo();
        revalidateUser();
    }

    private void bindListeners() {
        clientQqView.setOnClickListener(this);
        headAvatarView.setOnClickListener(this);
        msgView.setOnClickListener(this);
        giftView.setOnClickListener(this);
        siteView.setOnClickListener(this);
    }

    /**
     * True when the context activity is absent or finishing; async callbacks check it so they
     * don't update views of a closing screen.
     */
    private boolean isActivityGone() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            return false;
        }

        Logger.info("IndexFragment's activity is finished!");

        return true;
    }

    private void refreshCustomerService() {
        // A VIP state of 0 shows the common service entry only when the game enables customer
        // service; any other state shows the VIP icon and text regardless of that flag.
        if (user.getVipState() == 0) {
            if (SdkCore.getInstance().getGameInfo().isCustomerServiceEnabled()) {
                clientQqView.setVisibility(View.VISIBLE);
                customerServiceImg.setImageResource(ResUtils
                        .getDrawableId("m4399_ope_custmer_service_common"));
                customerServiceText
                        .setText(ResUtils.getString("m4399_ope_common_qq_client"));
            } else {
                clientQqView.setVisibility(View.GONE);
            }
        } else {
            clientQqView.setVisibility(View.VISIBLE);
            customerServiceImg.setImageResource(ResUtils
                    .getDrawableId("m4399_ope_custmer_service_vip"));
            customerServiceText.setText(ResUtils
                    .getString("m4399_ope_vip_qq_client"));
        }

    }

    private void revalidateUser() {

        // Either outcome advances the progress controller once, except that success skips it when
        // the activity is gone.
        new UserValidator().validate(getActivity(), true,
                new UserValidator.ValidateListener() {

                    @Override
                    public void onFailure(int code, String msg, String extra) {
                        pgController.advance();
                    }

                    @Override
                    public void onSuccess(User user) {
                        if (isActivityGone())
                            return;
                        pgController.advance();
                        Logger.info("reValidateUser finished");
                    }
                });
    }

    /**
     * Casts the view's context, so this view must be inflated with a FragmentActivity context or
     * the cast throws.
     */
    private FragmentActivity getActivity() {
        return (FragmentActivity) getContext();
    }

    private void initViews(Context context) {
        rootView = LayoutInflater.from(context).inflate(
                ResUtils.getLayoutId("m4399_ope_index_base_info"), this);
        vipArrow = (ImageView) rootView.findViewById(ResUtils
                .getId("index_vip_arrow"));
        userNameView = (TextView) rootView.findViewById(ResUtils
                .getId("index_user_name"));
        avatarView = (ImageView) rootView.findViewById(ResUtils
                .getId("index_user_avater"));

        msgView = (LinearLayout) rootView.findViewById(ResUtils
                .getId("index_msg_view"));
        giftView = (LinearLayout) rootView.findViewById(ResUtils
                .getId("index_gift"));
        clientQqView = (LinearLayout) rootView.findViewById(ResUtils
                .getId("index_client_qq"));

        customerServiceText = (TextView) rootView
                .findViewById(ResUtils.getId("customer_service"));
        // Looking up on this gives the same view as rootView, since the layout was inflated into
        // this view.
        customerServiceImg = (ImageView) findViewById(ResUtils
                .getId("customerServiceImg"));

        siteView = (TextView) rootView
                .findViewById(ResUtils.getId("index_site"));

        lineOne = rootView.findViewById(ResUtils
                .getId("index_line_one"));
        lineTwo = rootView.findViewById(ResUtils
                .getId("index_line_two"));

        headAvatarView = (RelativeLayout) rootView.findViewById(ResUtils
                .getId("index_head_avater_view"));

        msgDot = (ImageView) rootView.findViewById(ResUtils
                .getId("index_msg_dot"));

        // action_bar layout ping 相关资源初始化
        pingView = (LinearLayout) rootView
                .findViewById(ResUtils.getId("ping_view"));
        // The ping badge shows only when game info has a ping address; onPing still updates its
        // text while it is hidden.
        pingView.setVisibility(SdkCore.getInstance().getGameInfo().hasPingAddress() ? View.VISIBLE
                : View.GONE);
        pingValueView = (TextView) rootView.findViewById(ResUtils
                .getId("ping_value_tv"));

        // The listener is never removed, so it runs before every frame; returning true lets each
        // draw go ahead, and start() on an animation that is already running leaves it running.
        vipArrow.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        HeadInfoView.this.vipAnimation = (AnimationDrawable) HeadInfoView.this.vipArrow
                                .getDrawable();
                        vipAnimation.start();
                        return true;
                    }
                });

        unreadChecker = new StartupChecker();

        inquiryBar = (InquiryBar) rootView.findViewById(ResUtils.getId("inquiry_bar"));
        inquiryBar.setTextSize(12);

        // Registers this view with the float ball so onPing receives ping values; the float ball
        // then holds a reference to this view.
        SdkCore.getInstance().getFloatBall().setPingReceiver(this);
    }

    @Override
    public void onPing(int pingValue) {

        // Ignores pings while either view is unassigned.
        if (pingValueView == null || pingView == null) {
            return;
        }

        // Buckets the value against two thresholds from game info. With thresholds of 100 and 200,
        // a ping of 0 or less shows the no-value text on gray, 80 shows fluent on green, 150 shows
        // normal on orange, and 200 or more shows unsmooth on red; each bound is exclusive, so 100
        // already counts as normal.
        if (pingValue <= 0) {
            pingValueView.setText(ResUtils.getString("m4399_ope_ping_no_value"));
            pingView.setBackgroundResource(ResUtils
                    .getDrawableId("m4399_ope_ping_gray_bg"));
        } else if (pingValue < SdkCore.getInstance().getGameInfo().getPingNumOne()) {
            pingValueView.setText((String.format(
                    ResUtils.getString("m4399_ope_ping_fluent"),
                    pingValue)));
            pingView.setBackgroundResource(ResUtils
                    .getDrawableId("m4399_ope_ping_green_bg"));
        } else if (pingValue < SdkCore.getInstance().getGameInfo()
                .getPingNumTwo()) {
            pingValueView.setText((String.format(
                    ResUtils.getString("m4399_ope_ping_normal"),
                    pingValue)));

            pingView.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_ping_orange_bg"));
        } else {
            pingValueView.setText((String.format(
                    ResUtils.getString("m4399_ope_ping_unsmooth"),
                    pingValue)));

            pingView.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_ping_red_bg"));
        }
    }

    public void updateInfo(GameAssistInfo config) {
        // When both actions are empty, this returns before storing the titles, so values from an
        // earlier call stay. lineTwo, the divider before the site entry, shows and hides with it.
        if (TextUtils.isEmpty(config.getGiftAction())
                && TextUtils.isEmpty(config.getWebsiteAction())) {
            lineOne.setVisibility(View.GONE);
            return;
        }

        // These three values are what the gift and site clicks later pass to GameCenterLinks.
        this.siteTitle = config.getWebsiteAction();
        this.giftTitle = config.getGiftAction();
        this.giftUrl = config.getGiftWap();

        // From here at least one action is present; the gift entry follows the gift action alone.
        lineOne.setVisibility(View.VISIBLE);
        giftView.setVisibility(TextUtils.isEmpty(config.getGiftAction()) ? View.GONE
                : View.VISIBLE);
        if (!TextUtils.isEmpty(config.getWebsiteAction())) {
            siteView.setVisibility(View.VISIBLE);
            lineTwo.setVisibility(View.VISIBLE);
        } else {
            siteView.setVisibility(View.GONE);
            lineTwo.setVisibility(View.GONE);
        }

    }

    /**
     * Public so the host can reload after the account changes: it re-reads the user, refreshes the
     * balance bar with uid, access token and game key, starts the unread check, and redraws name,
     * avatar and service entry.
     */
    public void refreshUserInfo() {
        user = SdkCore.getInstance().getUserInfo();
        inquiryBar.refreshBalance(user.getUid(), user.getAccessToken(), SdkCore.getInstance().getGameInfo().getGameKey());
        unreadChecker.startConfigOnly(new StartupChecker.CheckCallback() {

            @Override
            public void onResult(boolean isSuccess, CustomPopContent content) {
                // The result is dropped once the activity is finishing; otherwise it advances
                // progress and shows msgDot only on success, using INVISIBLE so the dot keeps its
                // layout space.
                if (isActivityGone())
                    return;
                pgController.advance();
                msgDot.setVisibility(isSuccess ? View.VISIBLE : View.INVISIBLE);
            }
        });

        String nick = user.getNick();
        String name = user.getName();
        // Nick takes priority over name; when both are empty the label keeps its previous text.
        if (!StringUtils.isEmpty(nick)) {
            userNameView.setText(nick);
        } else if (!StringUtils.isEmpty(name)) {
            userNameView.setText(name);
        }

        // A 360-pixel corner radius rounds avatars up to 720 pixels across into circles; an empty
        // or failed URL shows the default avatar, and loaded images are cached in memory and on
        // disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(360))
                .showImageForEmptyUri(
                        ResUtils.getDrawableId("m4399_ope_avatar_default"))
                .showImageOnFail(
                        ResUtils.getDrawableId("m4399_ope_avatar_default"))
                .cacheInMemory(true).cacheOnDisk(true).build();

        ImageLoader.getInstance().displayImage(user.getAvatar(), avatarView,
                options);

        refreshCustomerService();
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // Opening the service dialog also hides the VIP arrow and marks that dot as shown on the
        // user info.
        if (vId == ResUtils.getId("index_client_qq")) {// 点击客服按钮

            StatsReporter.report(8);
            new ContactServiceDialog(getActivity()).show();
            vipArrow.setVisibility(View.GONE);

            SdkCore.getInstance().getUserInfo().setVipDotPercenterShown(true);

        } else if (vId == ResUtils.getId("index_head_avater_view")) {
            StatsReporter.report(6);
            // When exitIfNoConfig returns true the click goes no further.
            if (SdkStateChecker.exitIfNoConfig(getActivity()))
                return;
            AccountNavigator.pushFragment(getActivity(), new PersonalSettingFragment());

        } else if (vId == ResUtils.getId("index_msg_view")) {
            if (SdkStateChecker.exitIfNoConfig(getActivity()))
                return;
            // The unread dot is cleared as soon as the message center is requested, before its URL
            // is resolved.
            msgDot.setVisibility(View.INVISIBLE);
            // fetchUrl gets a primary and a secondary info-center address; the resolved url
            // arrives in onNavigate, which opens it as a link page titled as the information
            // center.
            AccountNavigator.fetchUrl(getActivity(),
                    ApiUrls.INFO_CENTER_PRIMARY,
                    ApiUrls.INFO_CENTER_SECONDARY,
                    new AccountNavigator.Callback() {

                        @Override
                        public void onNavigate(String url, String extra) {
                            new GameCenterLinks.Link(
                                    getActivity())
                                    .setSource(9)
                                    .setUrl(
                                            url)
                                    .setTitle(
                                            ResUtils
                                                    .getString("m4399_ope_usercenter_information_center"))
                                    .show();
                        }
                    });

        } else if (vId == ResUtils.getId("index_gift")) {
            // Uses the gift action and URL stored by updateInfo; both are null if updateInfo never
            // stored them.
            new GameCenterLinks.Link(getActivity())
                    .setSource(10)
                    .setAction(giftTitle)
                    .setUrl(giftUrl)
                    .setTitle(ResUtils.getString("m4399_ope_index_gift"))
                    .setImage(ResUtils.getDrawableId("m4399_ope_dialog_img_gift_bag"))
                    .setMessage(ResUtils
                            .getString("m4399_ope_pop_gift_bag_msg")).show();
        } else if (vId == ResUtils.getId("index_site")) {
            // The site link carries only the stored action and no URL.
            new GameCenterLinks.Link(getActivity())
                    .setSource(11).setAction(siteTitle)
                    .setTitle(ResUtils.getString("m4399_ope_index_website"))
                    .setImage(ResUtils.getDrawableId("m4399_ope_dialog_img_website"))
                    .setMessage(ResUtils
                            .getString("m4399_ope_pop_website_msg"))
                    .show();
        }

    }

    /**
     * Callbacks read this field when they run, so the most recently set controller is the one
     * advanced.
     */
    public void setPgController(LoadingProgress pgController) {
        this.pgController = pgController;
    }
}
