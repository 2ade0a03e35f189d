/*
 * Builds the personal center home page. onCreateView inflates the layout, looks up its views and
 * runs the init steps. initAdapters then sends one index request, and a successful result fills
 * the video grid, the game grid, the extra menu entries, the header and the circle view from a
 * shared GameAssistInfo. An offline or failed load replaces this fragment in the framelayout
 * container with a NetworkFragment that keeps this instance as its target and swaps it back in on
 * retry. Clicks are dispatched by view id, and the activity drives the loading bar and account
 * switching through the implemented callbacks.
 */
package cn.m4399.operate.ui.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.common.ActionResult;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.common.SdkStateChecker;
import cn.m4399.operate.control.accountcenter.AccountNavigator;
import cn.m4399.operate.control.progress.LoadingProgress;
import cn.m4399.operate.info.Game;
import cn.m4399.operate.info.GameAssistInfo;
import cn.m4399.operate.info.NameValue;
import cn.m4399.operate.info.Video;
import cn.m4399.operate.screenshot.ScreenshotHelper;
import cn.m4399.operate.screenshot.ShareDialog;
import cn.m4399.operate.support.ApiUrls;
import cn.m4399.operate.support.DataRequest;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.StatsReporter;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.operate.ui.widget.GameAdapter;
import cn.m4399.operate.ui.widget.GameCircleView;
import cn.m4399.operate.ui.widget.GridView4ScrollView;
import cn.m4399.operate.ui.widget.HeadInfoView;
import cn.m4399.operate.ui.widget.MenuAdapter;
import cn.m4399.operate.ui.widget.VideoAdapter;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.NetworkUtils;
import cn.m4399.recharge.utils.common.ResUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 封装的用户个人中心首页
 */
public class IndexFragment extends Fragment
        implements View.OnClickListener, AdapterView.OnItemClickListener,
        UserCenterActivity.SwitchUserView, UserCenterActivity.AccountChangeListener {

    /**
     * Grids for videos, recommended games and menu entries; onItemClick tells them apart by their
     * layout ids.
     */
    private GridView4ScrollView videoGridView, gameGridView, menuGridView;
    private VideoAdapter videoAdapter;
    private GameAdapter gameAdapter;
    private MenuAdapter menuAdapter;
    private LinearLayout moreVideoLayout, moreGameLayout;
    private RelativeLayout videoContainer, gameContainer;
    private TextView recommendReasonText;
    private LinearLayout dynamicLayout;
    private ImageView shareButton;
    private HeadInfoView headInfoView;
    private GameCircleView gameCircleView;
    /**
     * Menu entries in display order. initMenu replaces this list with three fixed entries, and
     * setupMenu appends up to two more after a successful load, so onMenuItemClick positions index
     * into it.
     */
    private List<NameValue> menuItems = new ArrayList<>();

    /**
     * Hold the lists last passed to the adapters. showVideos and showGames replace them on each
     * successful load, so click positions match what the grids show.
     */
    private List<Video> videos = new ArrayList<>();
    private List<Game> games = new ArrayList<>();
    private View rootView;
    /**
     * Parsed from the index response in showIndexData and null until the first successful load;
     * the menu handlers and the more-video and more-game handlers read it.
     */
    private GameAssistInfo circleInfo;
    /**
     * Set only on a successful index result. onCreateView reuses rootView only when it is true, so
     * after a failed or pending load the page is rebuilt and the request is sent again.
     */
    private boolean dataLoaded; // 标志是否已经获取过首页数据

    /**
     * Created with three steps in initHeadInfo, advanced by the index result and by hideLoading,
     * and reset by showLoading.
     */
    private LoadingProgress loadingProgress;// 顶部等待进度条

    /**
     * Attaches the adapters to the current lists, then loads the index data. When offline it opens
     * the error page with type 1 and sends no request. initHeadInfo must run first, because the
     * callback advances loadingProgress.
     */
    private void initAdapters() {
        videoAdapter = new VideoAdapter(getActivity(), videos);
        videoGridView.setAdapter(videoAdapter);

        gameAdapter = new GameAdapter(getActivity(), games);
        gameGridView.setAdapter(gameAdapter);

        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            showNetworkError(this, 1);
            return;
        }
        // Cleared before each request so a rebuilt page does not keep a loaded state while this
        // load is in flight.
        dataLoaded = false;

        DataRequest request = new DataRequest(getActivity(), new DataRequest.RequestCallback() {
            @Override
            public void onResult(ActionResult actionResult) {
                // The response can arrive after the host activity has finished, and touching views
                // or the fragment manager then would fail, so the result is dropped.
                if (isActivityGone()) {
                    return;
                }

                // Every delivered result advances the bar one step, whether it succeeded or not.
                loadingProgress.advance();
                int code = actionResult.getCode();
                // Code 0 shows the data. Code 5 opens the error page with type 2 and code 2 with
                // type 1, which NetworkFragment renders as timeout and no network. Any other code
                // leaves the page as it is.
                if (code == 0) {
                    dataLoaded = true;
                    showIndexData(actionResult.getData());
                } else if (code == 5) {
                    showNetworkError(IndexFragment.this, 2);
                } else if (code == 2) {
                    showNetworkError(IndexFragment.this, 1);
                }
            }
        });
        request.load(ApiUrls.INDEX, request.indexParams());
    }

    /**
     * Reads the configured orientation, not the current screen. Only the two portrait constants
     * count, so any other value, including unspecified, is treated as landscape.
     */
    private boolean isPortrait() {
        return OperateCenter.getInstance().getConfig().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || OperateCenter.getInstance().getConfig().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    /**
     * 设置菜单项
     */
    private void setupMenu() {
        // Runs after circleInfo is set. With no circle action, the circle title is hidden and no
        // circle entry is added.
        if (TextUtils.isEmpty(circleInfo.getGameCircleAction())) {
            gameCircleView.circleTitleView.setVisibility(View.GONE);
        } else {
            menuItems.add(new NameValue("m4399_ope_pop_circle", "m4399_ope_game_circle"));
        }
        if (!TextUtils.isEmpty(circleInfo.getStrategyAction())) {
            menuItems.add(new NameValue("m4399_ope_strategy", "m4399_ope_strategy"));
        }
        // In landscape the grid gets one column per entry; with both actions present that is 3 + 2
        // = 5 columns. In portrait it keeps the 3 columns set by initMenu.
        if (!isPortrait()) menuGridView.setNumColumns(menuItems.size());

        menuAdapter.setItems(menuItems);
    }

    private void showFeedback() {
        // Stops when the SDK has no config. Otherwise it fetches the customer service URL
        // asynchronously and opens it on the question tab as source 16.
        if (SdkStateChecker.exitIfNoConfig(getActivity())) {
            return;
        }

        AccountNavigator.fetchUrl(getActivity(),
                ApiUrls.CUSTOMER_SERVICE, ApiUrls.CUSTOMER_SERVICE_PARAM, new AccountNavigator.Callback() {
                    @Override
                    public void onNavigate(String url, String gameId) {
                        new GameCenterLinks.Link(getActivity())
                                .setSource(16)
                                .setUrl(url + "?tab=question")
                                .setTitle(ResUtils.getString("m4399_ope_feedback"))
                                .show();
                    }
                });
    }

    /**
     * Uses the same URL fetch as showFeedback but opens the plain URL as source 15, so the two
     * entries share one service page and differ only in query and title.
     */
    private void showCommonProblems() {
        if (SdkStateChecker.exitIfNoConfig(getActivity())) {
            return;
        }

        AccountNavigator.fetchUrl(getActivity(),
                ApiUrls.CUSTOMER_SERVICE, ApiUrls.CUSTOMER_SERVICE_PARAM, new AccountNavigator.Callback() {
                    @Override
                    public void onNavigate(String url, String gameId) {
                        new GameCenterLinks.Link(getActivity())
                                .setSource(15)
                                .setUrl(url)
                                .setTitle(ResUtils.getString("m4399_ope_common_problems"))
                                .show();
                    }
                });
    }

    /**
     * The caller has already reported the tap and checked the SDK config before this pushes the
     * fragment.
     */
    private void showCouponList() {
        CouponListFragment couponList = new CouponListFragment();
        AccountNavigator.pushFragment(getActivity(), couponList);
    }

    /**
     * Must run after initTopButtons, initMenu and the view lookups in onCreateView, since every
     * target view is assigned there. This fragment receives all of these clicks and splits them by
     * id.
     */
    private void bindListeners() {
        moreVideoLayout.setOnClickListener(this);
        moreGameLayout.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        dynamicLayout.setOnClickListener(this);
        menuGridView.setOnItemClickListener(this);
        videoGridView.setOnItemClickListener(this);
        gameGridView.setOnItemClickListener(this);
    }

    // 顶部小控件
    private void initTopButtons() {
        // The share button and the dynamic entry both follow the same isShowDynamic flag, so they
        // are shown or hidden together.
        shareButton = (ImageView) rootView.findViewById(ResUtils.getId("index_share"));
        // 配置为不显示时，隐藏分享
        shareButton.setVisibility(SdkCore.getInstance().getGameInfo().isShowDynamic() ? View.VISIBLE : View.GONE);
        dynamicLayout = (LinearLayout) rootView.findViewById(ResUtils.getId("index_dynamic"));
        // 配置为不显示时，隐藏动态
        dynamicLayout.setVisibility(
                SdkCore.getInstance().getGameInfo().isShowDynamic() ? View.VISIBLE : View.GONE);
    }

    private void initMenu() {
        menuGridView = (GridView4ScrollView) rootView.findViewById(ResUtils.getId("index_gv"));

        menuItems = new ArrayList<>();
        menuItems.add(new NameValue("m4399_ope_usercenter_coupon_center", "m4399_ope_coupon"));
        menuItems.add(new NameValue("m4399_ope_common_problems", "m4399_ope_problem"));
        menuItems.add(new NameValue("m4399_ope_feedback", "m4399_ope_complaint"));

        menuAdapter = new MenuAdapter(getActivity(), menuItems);
        menuGridView.setAdapter(menuAdapter);
        menuGridView.setNumColumns(menuItems.size());
    }

    private void initHeadInfo() {
        // The bar is built with three steps. The index result and hideLoading each advance it, and
        // showLoading resets it to the count the activity asks for.
        loadingProgress = new LoadingProgress(rootView, 3);
        headInfoView = (HeadInfoView) rootView.findViewById(ResUtils.getId("head_info_view"));
        headInfoView.setPgController(loadingProgress);
    }

    private void initNav() {
        CommonNavView navView = (CommonNavView) rootView.findViewById(ResUtils.getId("index_nav"));
        navView.setLeftText(ResUtils.getString("m4399_ope_index_title"));
        navView.setNavListener(new CommonNavView.NavListener() {
            @Override
            public void onLeftClick() {
                // The activity may already be detached; the float ball is shown either way.
                if (getActivity() != null) {
                    getActivity().finish();
                }
                SdkCore.getInstance().getFloatBall().show();
            }

            @Override
            public void onRightClick() {
                // The stat is reported before the config check, so the tap is counted even when
                // the SDK has no config.
                StatsReporter.report(7);
                if (SdkStateChecker.exitIfNoConfig(getActivity())) {
                    return;
                }
                new GameCenterLinks.Link(getActivity())
                        .setImage(ResUtils.getDrawableId("m4399_ope_dialog_img_user_account"))
                        .setMessage(ResUtils.getString("m4399_ope_pop_user_center_msg"))
                        .setAction("com.m4399.gamecenter.action.SWITCH_USER")
                        .show();
            }
        });
    }

    /**
     * True when the fragment is detached or its activity is finishing; both request callbacks use
     * it to drop late results.
     */
    private boolean isActivityGone() {
        if (getActivity() == null || getActivity().isFinishing()) {
            Logger.debug("IndexFragment's activity is finished!");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null data is ignored and leaves circleInfo as it was. circleInfo must be assigned before
     * setupMenu and the header and circle updates, because all of them read it.
     */
    private void showIndexData(JSONObject info) {
        if (info == null) {
            return;
        }

        circleInfo = new GameAssistInfo(info);

        showVideos(info);
        showGames(info);

        setupMenu();

        headInfoView.updateInfo(circleInfo);
        gameCircleView.setCircleInfo(circleInfo);
        gameCircleView.showCircleData(info);
    }

    private void showVideos(JSONObject data) {
        // The second argument is 2 in portrait and 4 otherwise. An empty result hides the whole
        // video section.
        videos = Video.parse(data.optJSONArray("vedio_list"), isPortrait() ? 2 : 4);
        videoAdapter.updateData(videos);
        videoContainer.setVisibility(videos.size() == 0 ? View.GONE : View.VISIBLE);
    }

    private void showGames(JSONObject data) {
        // Passes 4 in portrait and 10 otherwise. A missing recommend_reason becomes an empty
        // string through optString, and an empty list hides the section.
        games = Game.parse(data.optJSONArray("recommend_list"), isPortrait() ? 4 : 10);
        gameAdapter.updateData(games);
        String reason = data.optString("recommend_reason");
        recommendReasonText.setText(reason);
        gameContainer.setVisibility(games.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Dispatches by the entry's name key rather than its position, because the circle and strategy
     * entries exist only when their actions do. Only the coupon entry reports a stat and checks
     * the config here; problems and feedback check inside their helpers.
     */
    private void onMenuItemClick(int position) {
        NameValue menuItem = menuItems.get(position);
        GameCenterLinks.Link link;

        if (menuItem.getName().equals("m4399_ope_usercenter_coupon_center")) {
            StatsReporter.report(12);
            if (SdkStateChecker.exitIfNoConfig(getActivity())) return;
            showCouponList();
        } else if (menuItem.getName().equals("m4399_ope_common_problems")) {
            showCommonProblems();
        } else if (menuItem.getName().equals("m4399_ope_feedback")) {
            showFeedback();
        } else if (menuItem.getName().equals("m4399_ope_pop_circle")) { //游戏圈
            // The circle and strategy links both carry an action and a web URL taken from
            // circleInfo.
            link = new GameCenterLinks.Link(getActivity())
                    .setSource(13)
                    .setAction(circleInfo.getGameCircleAction()).setUrl(circleInfo.getGameCircleWap())
                    .setTitle(ResUtils.getString("m4399_ope_index_game_circle"))
                    .setImage(ResUtils.getDrawableId("m4399_ope_dialog_img_game_circle"));
            link
                    .setMessage(ResUtils.getString("m4399_ope_pop_game_circle_msg"))
                    .show();
        } else if (menuItem.getName().equals("m4399_ope_strategy")) { // 攻略
            link = new GameCenterLinks.Link(getActivity())
                    .setSource(14)
                    .setAction(circleInfo.getStrategyAction()).setUrl(circleInfo.getStrategyWap())
                    .setTitle(ResUtils.getString("m4399_ope_index_strategy"))
                    .setImage(ResUtils.getDrawableId("m4399_ope_dialog_raiders"));
            link.setMessage(ResUtils.getString("m4399_ope_pop_user_raiders_msg"))
                    .show();
        }
    }

    /**
     * Replaces whatever is in framelayout with a NetworkFragment that keeps target, so it can swap
     * the target back on retry. commitAllowingStateLoss lets the commit go through even from a
     * request callback after the activity state was saved. An attached activity is required.
     */
    public void showNetworkError(Fragment target, int type) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        NetworkFragment fragment = new NetworkFragment();
        fragment.setTargetFragment(target);

        Bundle args = new Bundle();
        args.putInt("error_type", type);
        args.putString("nav_title", ResUtils.getString("m4399_ope_index_title"));
        args.putInt("container_id", ResUtils.getId("framelayout"));
        fragment.setArguments(args);
        transaction.replace(ResUtils.getId("framelayout"), fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void hideLoading() {
        // Counts as one step of the same bar that the index load advances.
        loadingProgress.advance();
    }

    @Override
    public void onSwitchFailed() {
        // Completes the bar at once, whatever steps remain.
        loadingProgress.complete();
    }

    @Override
    public void onSwitchFinished() {
        // Refreshes the header user, then reloads only the circle data. Results with a nonzero
        // code are ignored and leave the old circle content.
        headInfoView.refreshUserInfo();
        // 切换账号后，刷新游戏圈
        DataRequest request = new DataRequest(getActivity(), new DataRequest.RequestCallback() {
            @Override
            public void onResult(ActionResult actionResult) {
                if (isActivityGone()) {
                    return;
                }

                if (actionResult.getCode() == 0) {
                    gameCircleView.refreshData(actionResult.getData());
                }
            }
        });
        request.load(ApiUrls.CIRCLE_REFRESH, request.circleParams());
    }

    @Override
    public void onClick(View v) {
        // The more-video and more-game branches read their URLs from circleInfo as filled by the
        // last successful load.
        GameCenterLinks.Link link;
        int id = v.getId();
        if (id == ResUtils.getId("index_more_video")) { // 更多视频
            if (SdkStateChecker.exitIfNoConfig(getActivity())) {
                return;
            }

            link = new GameCenterLinks.Link(getActivity())
                    .setSource(18)
                    .setTitle(ResUtils.getString("m4399_ope_index_more_videos"))
                    .setUrl(circleInfo.getVideo());

            link.show();
        } else if (id == ResUtils.getId("index_more_game")) { // 更多游戏
            if (SdkStateChecker.exitIfNoConfig(getActivity())) {
                return;
            }

            link = new GameCenterLinks.Link(getActivity())
                    .setSource(21)
                    .setTitle(ResUtils.getString("m4399_ope_index_more_games"))
                    .setUrl(circleInfo.getRecommend());

            link.show();
        } else if (id == ResUtils.getId("index_share")) {
            StatsReporter.report(28);
            // Clears any earlier screenshot first. From Lollipop on, it sets the static
            // needScreenshot flag and finishes the activity instead of showing the dialog; earlier
            // versions open ShareDialog directly.
            ScreenshotHelper.setScreenshot(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 5.0 以上截屏较为特殊
                // 标记需要截屏分享
                UserCenterActivity.needScreenshot = true;

                // 关闭自己回到 App
                getActivity().finish();
            } else {
                ShareDialog.show(getActivity(), true);
            }
        } else if (id == ResUtils.getId("index_dynamic")) { // 动态，进入游戏圈
            // Uses a fixed action instead of one from circleInfo and skips the config check.
            link = new GameCenterLinks.Link(getActivity())
                    .setSource(27)
                    .setAction("com.m4399.gamecenter.action.ZONE_TOPIC")
                    .setImage(ResUtils.getDrawableId("m4399_ope_dialog_img_game_circle"))
                    .setMessage(ResUtils.getString("m4399_ope_pop_game_circle_msg"));

            link.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without config it falls back to the base Fragment view, which is null, so nothing is
        // built.
        if (SdkStateChecker.exitIfNoConfig(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        // 首页已经加载过时，则不重复获取
        if (rootView != null && dataLoaded) {
            // Returning the cached view keeps the adapters, listeners and data from the earlier
            // successful load.
            return rootView;
        }

        rootView = inflater.inflate(ResUtils.getLayoutId("m4399_ope_fragment_personal_index"), container, false);
        videoGridView = (GridView4ScrollView) rootView.findViewById(ResUtils.getId("index_video_gv"));
        gameGridView = (GridView4ScrollView) rootView.findViewById(ResUtils.getId("index_game_gv"));
        recommendReasonText = (TextView) rootView.findViewById(ResUtils.getId("index_recommend_reason_tv"));
        moreVideoLayout = (LinearLayout) rootView.findViewById(ResUtils.getId("index_more_video"));
        moreGameLayout = (LinearLayout) rootView.findViewById(ResUtils.getId("index_more_game"));
        videoContainer = (RelativeLayout) rootView.findViewById(ResUtils.getId("index_video_re"));
        gameContainer = (RelativeLayout) rootView.findViewById(ResUtils.getId("index_game_re"));

        gameCircleView = (GameCircleView) rootView.findViewById(ResUtils.getId("circle_view"));
        // The circle view starts hidden; showIndexData hands it the data later.
        gameCircleView.setVisibility(View.GONE);

        // Order matters: bindListeners needs views found in the earlier steps, and initAdapters
        // may start a request whose callback uses loadingProgress from initHeadInfo and
        // menuAdapter from initMenu.
        initTopButtons();
        initHeadInfo();
        initNav();
        initMenu();
        initAdapters();
        bindListeners();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 通过反射将 mChildFragmentManager 置空
        try {
            // Clears the base Fragment's private child manager field after the view is destroyed.
            // The field is looked up by name, so if the support library lacks it, a
            // RuntimeException wrapping the reflection error is thrown.
            Field childFm = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFm.setAccessible(true);
            childFm.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tells the three grids apart by id. A video position opens CustomWebActivity with that
        // item's URL and title; a game position opens a link to the game's detail URL as source
        // 19.
        if (parent.getId() == ResUtils.getId("index_gv")) { // menu
            onMenuItemClick(position);
        } else if (parent.getId() == ResUtils.getId("index_video_gv")) { // video
            StatsReporter.report(17);
            String videoUrl = videos.get(position).getUrl();
            String name = videos.get(position).getName();
            Intent intent = new Intent(getActivity(), CustomWebActivity.class);
            intent.putExtra("custom.web.url", videoUrl);
            intent.putExtra("custom.web.title", name);
            startActivity(intent);
        } else if (parent.getId() == ResUtils.getId("index_game_gv")) { // game
            String url = games.get(position).getDetailUrl();
            String name = games.get(position).getName();
            new GameCenterLinks.Link(getActivity())
                    .setSource(19)
                    .setTitle(name).setUrl(url)
                    .show();
        }
    }

    @Override
    public void showLoading(int steps) {
        // Restarts the bar with the step count the activity passes in.
        loadingProgress.reset(steps);
    }
}
