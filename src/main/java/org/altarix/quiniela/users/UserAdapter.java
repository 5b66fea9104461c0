/*
 * Shows one page of a user ranking. Position 0 is an instructions row, followed by one row per
 * user, with the current user in its own layout. A previous link appears past page 1, and a next
 * link appears unless the page is the last. setViews stores the page data, recomputes both flags
 * and redraws; getCount and getItemViewType derive row positions from those flags.
 */
package org.altarix.quiniela.users;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.altarix.quiniela.R;
import org.altarix.quiniela.SApp;

public class UserAdapter extends BaseAdapter {

	public ArrayList<User> users;
	private int me;
	private boolean firstPage;
	private boolean lastPage;
	private int page;
	private int size;
	private LayoutInflater inflater;
	
	@Override
	public int getItemViewType(int position) {
		
		if(position == 0)
			return 0;
		
		// Position 0 is the instructions row, so user rows shift by one.
		int p = position - 1;
		
		if(users.size() > p)
			return me == users.get(p).id_usuario ? 2 : 1;
		
		// Extra rows count from p = 1. The first extra row is the previous link only when a
		// previous page exists; otherwise it is the next link. Example: with 10 users on page 2,
		// position 11 gives type 3 and position 12 gives type 4.
		p = position - users.size();
		
		if(p == 1 && !firstPage)
			return 3;
		else
			return 4;
		
	}
	
	@Override
	public int getViewTypeCount() {
		return 5;
	}
	
	public UserAdapter(Activity activity) {
		inflater = activity.getLayoutInflater();
		users = new ArrayList<User>();
	}

	@Override
	public int getCount() {
		// One instructions row, the users, and one row per link; 10 users on page 1, not last,
		// gives 12.
		int proposedSize = 1 + users.size();
		if(!firstPage)
			proposedSize++;
		if(!lastPage)
			proposedSize++;
		return proposedSize;
	}

	@Override
	public Object getItem(int i) {
		return users.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup vgroup) {
		
		int type = getItemViewType(i);
		
		switch(type) {
		case 1:
			ViewHolder holder;
			
			if(view == null) {
				view = inflater.inflate(R.layout.user_item, vgroup, false);
				holder = new ViewHolder();
				holder.nombre = (TextView)view.findViewById(R.id.user_name);
				holder.numero = (TextView)view.findViewById(R.id.user_number);
				holder.puntos = (TextView)view.findViewById(R.id.user_points);
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}
		
			User user = users.get(i - 1);
			holder.nombre.setText(user.nombre);
			// Rank continues across pages: page 3, size 10, i 4 shows (3-1)*10+4 = 24.
			holder.numero.setText((page - 1) * size + i + "");
			holder.puntos.setText(user.puntos + "");
			break;
			
		case 2:
			if(view == null) {
				view = inflater.inflate(R.layout.user_item_me, vgroup, false);
				holder = new ViewHolder();
				holder.nombre = (TextView)view.findViewById(R.id.user_name);
				holder.numero = (TextView)view.findViewById(R.id.user_number);
				holder.puntos = (TextView)view.findViewById(R.id.user_points);
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}
			
			user = users.get(i - 1);
			holder.nombre.setText(SApp.getInstance().getString(R.string.team_you));
			holder.numero.setText((page - 1) * size + i + "");
			holder.puntos.setText(user.puntos + "");
			break;
			
		case 3:
		case 4:
			
			String tag = "before";
			String title;
			
			if(type == 4) {
				tag = "after";
				title = SApp.getInstance().getResources().getString(R.string.siguiente);
			} else {
				title = SApp.getInstance().getResources().getString(R.string.anterior);
			}
			
			if(view == null) {
				view = inflater.inflate(R.layout.user_pagination, vgroup, false);				
			}
			TextView tview = (TextView)view;
			tview.setText(title);
			// The tag holds a string naming the link rather than a ViewHolder.
			view.setTag(tag);
			break;
			
		default:
			if(view == null)
				view = inflater.inflate(R.layout.user_instructions, vgroup, false);
			break;
		}
		
		return view;
	}

	public void setViews(ArrayList<User> users, int me, int page, int size) {
		this.users = users;
		this.me = me;
		this.page = page;
		this.size = size;
		
		firstPage = true;
		if(this.page > 1)
			firstPage = false;
		
		// A page shorter than size counts as last; a full page always gets a next link. With null
		// users, lastPage stays false.
		lastPage = false;
		if(users != null) {
			if(users.size() < this.size)
				lastPage = true;
		}
		
		Log.d("USUARIOS", "First page" + (firstPage ? "true" : "false") + ". Last Page: " + (lastPage ? "true" : "false"));
		
		notifyDataSetChanged();
	}
	
	private class ViewHolder {
		public TextView nombre;
		public TextView numero;
		public TextView puntos;
	}
	
}
