/*
 * Shows a game-circle block with two lists of topic items, one parsed from the response's
 * "forums_list" array and one from "qa_list", plus a clickable title row. The caller first passes
 * the circle action and wap URL through setCircleInfo, then hands the JSON to showCircleData.
 * showCircleData builds both adapters, attaches each only to a non-empty list, and hides the whole
 * view when no circle action is set. Later, refreshData swaps new lists into the same adapters.
 * Tapping a row reports a stat, clears its red dot, opens the post through the game center router
 * or a link dialog, and sends a click record to the server.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.common.http.HttpClient;
import cn.m4399.operate.control.accountcenter.AccountNavigator;
import cn.m4399.operate.info.GameAssistInfo;
import cn.m4399.operate.info.TopicItem;
import cn.m4399.operate.support.ApiUrls;
import cn.m4399.operate.support.RequestSigner;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.StatsReporter;
import cn.m4399.operate.ui.fragment.GameCenterLinks;
import com.loopj.android.http.JsonHttpResponseHandler;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.ResUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameCircleView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Title row taken from the inflated layout; clicking it opens the circle link when either
     * circleTitle or circleUrl is set.
     */
    public LinearLayout circleTitleView;

    /**
     * Copied from GameAssistInfo by setCircleInfo and null until then, which leaves the title row
     * inert and makes showCircleData hide the view.
     */
    private String circleTitle;
    private String circleUrl;
    private View rootView;
    /**
     * Replaced wholesale by setData; onItemClick indexes them by the clicked row position, so they
     * must match the lists the adapters were last given.
     */
    private List<TopicItem> dynamicItems;
    private List<TopicItem> questionItems;
    private ListView4ScrollView dynamicListView;
    private ListView4ScrollView questionListView;
    /**
     * Null until showCircleData runs, so both refresh methods do nothing before that first call.
     */
    private CircleItemAdapter questionAdapter;
    private CircleItemAdapter dynamicAdapter;

    public GameCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Views must be found before listeners are bound, because bindListeners dereferences them.
        initViews(context);
        bindListeners();
    }

    /**
     * Opens one topic and then, whichever way it opened, sends a signed GET that records the
     * click.
     */
    private void openItem(TopicItem item) {
        // When the router action is reported available, an Intent carrying the route, the item id
        // and the game's forum id opens the post; otherwise the item's own URL is offered in a
        // link dialog.
        if (AccountNavigator.isActionAvailable("com.m4399.gamecenter.action.ROUTER")) {
            // 先跳转
            Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
            intent.putExtra("routerUrl",
                    "gamehub/post_detail");
            intent.putExtra("intent.extra.gamehub.post.id",
                    item.getId());
            // The forum id is held as a string in game info and is parsed to an int, with 0 passed
            // as the fallback.
            intent.putExtra(
                    "intent.extra.gamehub.forums.id",
                    StringUtils.parseInt(
                            SdkCore.getInstance().getGameInfo().getGameForumsId(), 0));

            getContext().startActivity(intent);

        } else {
            showItemDialog(item);
        }

        // 记录圈子问答与话题的内容打开统计
        HttpClient client = new HttpClient();
        // The request carries the current uid and the item id under forum_id, signed over those
        // params and the endpoint by RequestSigner; the response only drives debug logging, so a
        // failed record never changes the UI.
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", SdkCore.getInstance().getUserInfo().getUid());
        params.put("forum_id", item.getId() + "");
        client.get(ApiUrls.ITEM_CLICK_RECORD,
                RequestSigner.sign(params, ApiUrls.ITEM_CLICK_RECORD),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        Logger.debug("record item click dynamic or question failure");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        Logger.debug("record item click dynamic or question failure");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONObject response) {
                        // A successful HTTP response is still logged as a failure unless the JSON
                        // body's code is 200; optInt gives 0 when the field is absent.
                        int code = response.optInt("code");
                        if (code == 200) {
                            Logger.debug("record item click dynamic or question successfully");
                        } else {
                            Logger.debug("record item click dynamic or question failure");
                        }
                    }
                });
    }

    /**
     * Used when the router can't open the post: the dialog gets the item's URL with the shared
     * circle title, image and message.
     */
    private void showItemDialog(TopicItem item) {
        new GameCenterLinks.Link(getContext())
                .setUrl(item.getUrl())
                .setTitle(
                        ResUtils.getString("m4399_ope_index_game_circle"))
                .setImage(ResUtils.getDrawableId("m4399_ope_dialog_img_game_circle"))
                .setMessage(ResUtils
                        .getString("m4399_ope_pop_game_circle_msg"))
                .show();
    }

    private void bindListeners() {
        circleTitleView.setOnClickListener(this);
        dynamicListView.setOnItemClickListener(this);
        questionListView.setOnItemClickListener(this);
    }

    /**
     * Pushes the current dynamicItems into the adapter and redraws; needed after a row's red dot
     * is cleared or new data arrives.
     */
    private void refreshDynamicAdapter() {
        if (dynamicAdapter != null) {
            dynamicAdapter.setItems(dynamicItems);
            dynamicAdapter.notifyDataSetChanged();
        }
    }

    private void refreshQuestionAdapter() {
        if (questionAdapter != null) {
            questionAdapter.setItems(questionItems);
            questionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Overwrites both lists from the response; the adapters keep their previous list until a
     * refresh method calls setItems.
     */
    private void setData(JSONObject object) {
        dynamicItems = TopicItem.parseList(object.optJSONArray("forums_list"));
        questionItems = TopicItem.parseList(object.optJSONArray("qa_list"));
    }

    /**
     * Inflates the layout into this view itself, so lookups through rootView find this view's
     * children.
     */
    private void initViews(Context context) {
        rootView = LayoutInflater.from(context).inflate(
                ResUtils.getLayoutId("m4399_ope_game_circle"),
                this);

        dynamicListView = (ListView4ScrollView) rootView
                .findViewById(ResUtils.getId("dynamic_lv"));
        questionListView = (ListView4ScrollView) rootView
                .findViewById(ResUtils.getId("question_lv"));

        this.circleTitleView = (LinearLayout) rootView
                .findViewById(ResUtils.getId("circle_title"));

    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();

        // Only the title row is bound to this listener; the circle link opens when either value is
        // present, and with both empty the click is ignored.
        if (vId == ResUtils.getId("circle_title")) {
            if (!TextUtils.isEmpty(circleTitle) || !TextUtils.isEmpty(circleUrl)) {
                new GameCenterLinks.Link(getContext()).setAction(circleTitle)
                        .setUrl(circleUrl)
                        .setTitle(ResUtils.getString("m4399_ope_index_game_circle"))
                        .setImage(ResUtils.getDrawableId("m4399_ope_dialog_img_game_circle")).setMessage(ResUtils
                                .getString("m4399_ope_pop_game_circle_msg"))
                        .setSource(29)
                        .show();
            }
        }

    }

    /**
     * 子项的点击监听
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Both lists share this handler, so the parent's id picks the list, stat event and
        // adapter; any other parent is ignored. Example: tapping row 2 of dynamic_lv reports 33,
        // clears the red dot of dynamicItems item 2, redraws so the dot disappears, then opens
        // that item.
        TopicItem item = null;
        int listId = parent.getId();
        if (listId == ResUtils.getId("dynamic_lv")) {
            StatsReporter.report(33);
            dynamicItems.get(position).setRedDot(false);
            refreshDynamicAdapter();
            item = dynamicItems.get(position);
        } else if (listId == ResUtils.getId("question_lv")) {
            StatsReporter.report(34);
            questionItems.get(position).setRedDot(false);
            refreshQuestionAdapter();
            item = questionItems.get(position);
        } else {
            return;
        }

        openItem(item);
    }

    /**
     * Call after setCircleInfo, because visibility is decided from circleTitle alone. New adapters
     * are built on every call, but a list gets one attached only when it has at least one item; an
     * empty list keeps whatever adapter it had before, if any.
     */
    public void showCircleData(JSONObject object) {
        setData(object);
        dynamicAdapter = new DynamicAdapter(dynamicItems);
        questionAdapter = new QuestionAdapter(questionItems);
        if (dynamicItems.size() > 0) {
            dynamicListView.setAdapter(dynamicAdapter);
        }
        if (questionItems.size() > 0) {
            questionListView.setAdapter(questionAdapter);
        }

        setVisibility(TextUtils.isEmpty(circleTitle) ? View.GONE
                : View.VISIBLE);
    }

    /**
     * Only stores the two strings; nothing is redrawn, so the view's visibility changes only on
     * the next showCircleData call.
     */
    public void setCircleInfo(GameAssistInfo config) {
        circleTitle = config.getGameCircleAction();
        circleUrl = config.getGameCircleWap();
    }

    /**
     * Keeps the existing adapters and hands them the new lists; before showCircleData has run, the
     * adapters are null and the lists are only stored.
     */
    public void refreshData(JSONObject object) {
        setData(object);
        refreshDynamicAdapter();
        refreshQuestionAdapter();
    }

    /**
     * Row style for the forums_list entries: a fixed one-character label over its drawable
     * background.
     */
    public class DynamicAdapter extends CircleItemAdapter {

        public DynamicAdapter(List<TopicItem> items) {
            super(items);
        }

        @Override
        protected int getLabelBackgroundRes() {
            return ResUtils
                    .getDrawableId("m4399_ope_question_item_label_bg");
        }

        @Override
        protected String getLabelText() {
            return "荐";
        }

    }

    /**
     * Row style for the qa_list entries, differing from DynamicAdapter only in label text and
     * background.
     */
    private class QuestionAdapter extends CircleItemAdapter {

        public QuestionAdapter(List<TopicItem> items) {
            super(items);
        }

        @Override
        protected int getLabelBackgroundRes() {
            return ResUtils
                    .getDrawableId("m4399_ope_dynamic_item_label_bg");
        }

        @Override
        protected String getLabelText() {
            return "问";
        }

    }

    /**
     * Shared row adapter; subclasses supply only the label text and background, so both lists
     * otherwise render identical rows. items is assigned, not copied, so the adapter reads
     * whatever list the view last handed it.
     */
    private abstract class CircleItemAdapter extends BaseAdapter {

        private List<TopicItem> items;

        public CircleItemAdapter(List<TopicItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row instead of reusing convertView, so the dot, title and
            // label are always set from this item alone.
            TopicItem topicItem = items.get(position);
            View root = LayoutInflater
                    .from(GameCircleView.this.getContext())
                    .inflate(ResUtils.getLayoutId("m4399_ope_dynamic_question_item"),
                            null);

            TextView labelView = (TextView) root.findViewById(ResUtils
                    .getId("label_tv"));
            TextView titleView = (TextView) root.findViewById(ResUtils
                    .getId("title_tv"));
            LinearLayout circleRedDot = (LinearLayout) root
                    .findViewById(ResUtils.getId("index_circle_dot"));

            // The dot follows the item's red-dot flag, which onItemClick clears before refreshing,
            // so a tapped row redraws without it.
            circleRedDot.setVisibility(topicItem.isRedDot() ? View.VISIBLE
: View.GONE);

            titleView.setText(topicItem.getTitle());
            // 设置 label 背景
            labelView.setBackgroundResource(getLabelBackgroundRes());
            // 设置 label 文字
            labelView.setText(getLabelText());
            return root;
        }

        protected abstract String getLabelText();

        protected abstract int getLabelBackgroundRes();

        protected void setItems(List<TopicItem> items) {
            this.items = items;
        }

    }

}
