package com.pelverel.nvideo.ui.call;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.ui.widget.AbstractBaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * Grid adapter over the filtered member list. Each getView rebinds the surface and reapplies that
 * member's audio and video state, so redraws repeat SDK calls.
 */
class MultiVideoAdapter extends AbstractBaseAdapter {

	public MultiVideoAdapter(Context context, List<?> list) {
		super(context, list);
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache mCache;
		if (convertView == null) {
			convertView = mInflater.inflate(
							ResourceManager.getLayout("os_multi_video_activity_item"), null);
			mCache = new ViewCache(convertView);
			convertView.setTag(mCache);
		} else {
			mCache = (ViewCache) convertView.getTag();
		}

		// Ids may be stored as String or Integer, so they are converted through String.valueOf
		// before parsing.
		Map<String, Object> map = (Map<String, Object>) mDataList.get(position);
		TextView name = mCache.getName();
		name.setText(String.valueOf(map.get("relative_nickname")));

		SurfaceView relative_suface_view = mCache.getRelativeSurfaceView();
		// The context must be a MultiVideoActivityAbstract; the casts throw otherwise.
		relative_suface_view
				.setLayoutParams(new LinearLayout.LayoutParams(
						((MultiVideoActivityAbstract) mContext).itemWidth,
						((MultiVideoActivityAbstract) mContext).itemHeight));
		((MultiVideoActivityAbstract) mContext).bindSurfaceView(
				relative_suface_view,
				Integer.valueOf(String.valueOf(map.get("relative_id"))));
		((MultiVideoActivityAbstract) mContext).refreshAV(
				Integer.valueOf(String.valueOf(map.get("remote_id_for_video"))),
				Integer.valueOf(String.valueOf(map.get("remote_id_for_audio"))),
				(Boolean) map.get("is_audio_open"),
				(Boolean) map.get("is_video_open"));
		return convertView;
	}

	static class ViewCache {
		private View baseView;

		private TextView name;
		private SurfaceView relative_suface_view;

		public ViewCache(View baseView) {
			this.baseView = baseView;
		}

		/**
		 * Lazy lookup, done once per cell. The cell surface is drawn on top so it stays visible
		 * over the full-screen background surface.
		 */
		public SurfaceView getRelativeSurfaceView() {
			if (relative_suface_view == null) {
				relative_suface_view = (SurfaceView) baseView
						.findViewById(ResourceManager
								.getId("relative_suface_view"));
				relative_suface_view.setZOrderOnTop(true);
			}
			return relative_suface_view;
		}

		public TextView getName() {
			if (name == null) {
				name = (TextView) baseView.findViewById(ResourceManager
						.getId("name"));
			}
			return name;
		}
	}

}
