/*
 * Binds each guide video to a grid cell with its name and a cover picture that the image loader
 * fetches asynchronously. Item lookup and layout helpers come from ItemListAdapter, and no click
 * handling is set here.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.info.Video;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import cn.m4399.recharge.utils.common.ResUtils;

import java.util.List;

/**
 * 游戏攻略列表的数据适配
 */
public class VideoAdapter extends ItemListAdapter {
	public VideoAdapter(Context context, List<Video> videos) {
		super(context, videos);
	}

	@Override
	public View getView(int position, View contentView, ViewGroup root) {
		// The cast requires every item in the list to be a Video.
		Video video = (Video) getItemAt(position);
		contentView = inflateLayout("m4399_ope_index_video_gv_item");
		ImageView pic = (ImageView) findViewByName(contentView, "index_video_pic");
		TextView name = (TextView) findViewByName(contentView, "index_video_name");
		name.setText(video.getName());

		// An empty URL or a failed load shows the video placeholder, and loaded covers are cached
		// in memory and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder().
				showImageForEmptyUri(ResUtils.getDrawableId("m4399_ope_default_img_video")).
				showImageOnFail(ResUtils.getDrawableId("m4399_ope_default_img_video")).
				cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().displayImage(video.getImageUrl(), pic, options);

		return contentView;
	}

}
