/*
 * Base for More-menu pages: launchActivity starts an activity with CLEAR_TOP, and onResponse is an
 * empty hook for server responses.
 */
package com.pelverel.nvideo.ui.more;

import android.app.Fragment;
import android.content.Intent;

import com.pelverel.nvideo.service.ServerMessage;

public class MenuMoreSubFragment extends Fragment {
	
	protected void launchActivity(Class<?> clazz, String[] extra) {
		Intent i = new Intent(getActivity(), clazz);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A non-null extra is read as {key, value}, and only those two elements are used.
		if (extra != null) {
			i.putExtra(extra[0], extra[1]);
		}
		startActivity(i);
	}
	
	public void onResponse(int method, ServerMessage message) {
		
	}
}
