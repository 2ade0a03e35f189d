/*
 * Binds each game to a grid cell showing its name and picture, with a download button. A tap on
 * the button reports a stats event and then hands the game's download URL to SystemDownloader.
 * Item lookup, layout inflation and view lookup by name come from ItemListAdapter.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.common.SystemDownloader;
import cn.m4399.operate.info.Game;
import cn.m4399.operate.support.StatsReporter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import cn.m4399.recharge.utils.common.ResUtils;

import java.util.List;

/**
 * 首页 热门游戏列表的适配器
 */
public class GameAdapter extends ItemListAdapter {

	public GameAdapter(Context context, List<Game> games) {
        super(context, games);
	}

	@Override
	public View getView(int position, View contentView, ViewGroup root) {
		// game is final so the click listener created below can capture it, giving each cell a
		// listener for its own game.
		final Game game = (Game) getItemAt(position);
		contentView = inflateLayout("m4399_ope_index_game_gv_item");
		ImageView pic = (ImageView) findViewByName(contentView, "index_game_pic");
		TextView name = (TextView) findViewByName(contentView, "index_game_name");
		TextView download = (TextView) findViewByName(contentView, "index_download");
		name.setText(game.getName());

		// An empty URL or a failed load shows the default picture, and loaded images are cached in
		// memory and on disk; ImageLoader must be initialized before displayImage is called.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(ResUtils.getDrawableId("m4399_ope_img_default"))
				.showImageOnFail(ResUtils.getDrawableId("m4399_ope_img_default"))
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		ImageLoader.getInstance().displayImage(game.getImageUrl(), pic, options);

		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 统计
				StatsReporter.report(20);
				// The stats report is sent before the download starts, once per tap.
				SystemDownloader.download(mContext, game.getDownloadUrl());
			}
		});

		return contentView;
	}

}
