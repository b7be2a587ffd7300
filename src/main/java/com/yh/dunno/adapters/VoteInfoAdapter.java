/*
 * Renders each vote as a row with the voter's name and how long ago the vote was cast. It reuses a
 * recycled row view whenever the list offers one.
 */
package com.yh.dunno.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.yh.dunno.R;
import com.yh.dunno.helpers.TimeAgoHelper;
import com.yh.dunno.helpers.UserHelper;
import com.yh.dunno.serverObjects.VoteInfo;

import java.util.List;

public class VoteInfoAdapter extends ArrayAdapter<VoteInfo> {

	/**
	 * The same list passed to the ArrayAdapter base; getView reads items through getItem instead.
	 */
	private List<VoteInfo> voteInfoList;
	
	public VoteInfoAdapter(Context context, int textViewResourceId, List<VoteInfo> list) {
		super(context, textViewResourceId, list);
		this.voteInfoList = list;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final VoteInfo voteInfo = getItem(position);

		// Inflates the custom row only when no view is offered for recycling; the
		// textViewResourceId given to the constructor is not used for these rows.
		if (convertView == null) {
		    LayoutInflater inflater = LayoutInflater.from(getContext());
		    convertView = inflater.inflate(R.layout.user_vote_info_row, parent, false);
		}
		
		TextView time = (TextView) convertView.findViewById(R.id.user_vote_info_row_time);
		TextView username = (TextView) convertView.findViewById(R.id.user_vote_info_row_username);
		
		// The username text is set whenever there is a user, to the default one when it has none.
		if (voteInfo.user != null) {
			
			UserHelper.setDefaultUsernameIfMissing(voteInfo.user);
			
			username.setText(voteInfo.user.username);
		}
		
		// TimeAgoHelper turns voteInfo.time into relative text.
		time.setText(TimeAgoHelper.timeAgo(voteInfo.time));
		
		return convertView;
		
	}

}
