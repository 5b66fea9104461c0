/*
 * Feeds a navigation list with seven rows: a header, five entries that each pair a title, a
 * drawable and a fragment, and a footer. getItemViewType sorts rows into three kinds, and getView
 * inflates a separate layout for each kind, reusing recycled views and caching entry child views
 * in a ViewHolder tag.
 */
package org.altarix.quiniela.menu;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.altarix.quiniela.R;
import org.altarix.quiniela.SApp;
import org.altarix.quiniela.fragments.GameFragment;
import org.altarix.quiniela.fragments.NewsFragment;
import org.altarix.quiniela.fragments.RuleFragment;
import org.altarix.quiniela.fragments.TeamFragment;
import org.altarix.quiniela.fragments.UserFragment;

public class MenuAdapter extends BaseAdapter {

	/**
	 * Order matters: the non-item at index 0 becomes the header and the one at the end becomes the
	 * footer.
	 */
	private ArrayList<MenuItem> items = new ArrayList<MenuItem>() {
		{
			add(new MenuItem(null, 0, null, false));
			add(new MenuItem("Mis equipos", R.drawable.equipos, TeamFragment.getFragment(), true));
			add(new MenuItem("Resultados", R.drawable.resultados, GameFragment.getFragment(), true));
			add(new MenuItem("Reglas", R.drawable.quiniela, RuleFragment.getFragment(), true));
			add(new MenuItem("Tabla", R.drawable.tabla, UserFragment.getFragment(), true));
			add(new MenuItem("Noticias", R.drawable.noticias, NewsFragment.getFragment(), true));
			add(new MenuItem(null, 0, null, false));
		}
	};

	private LayoutInflater inflater;
	private Resources res;
	
	public MenuAdapter(Activity activity) {
		inflater = activity.getLayoutInflater();
		res = activity.getResources();
	}
	
	@Override
	public int getItemViewType(int position) {
		MenuItem item = items.get(position);
		
		if(item.isItem())
			return 2;
		
		// A non-item row is the header only at position 0; any other non-item, such as index 6,
		// gets type 1.
		return position == 0 ? 0 : 1;	}
	
	@Override
	public int getViewTypeCount() {
		// Must cover the three values getItemViewType returns (0, 1, 2), so the list keeps
		// recycled views apart by type.
		return 3;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup vgroup) {
		
		int type = getItemViewType(i);
		
		switch (type) {
		case 0:
			if (view == null)
				view = inflater.inflate(R.layout.menu_header, vgroup, false);
			
			TextView tview = (TextView) view;
			// Refreshed on every bind; when ROOM is 0 or less, the header text is cleared.
			tview.setText(SApp.ROOM > 0 ? "Tu grupo: " + SApp.ROOM : "");
			break;
		case 1:
			if (view == null)
				view = inflater.inflate(R.layout.menu_footer, vgroup, false);
			break;
		default:

			ViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.menu_item, vgroup, false);
				holder = new ViewHolder();
				holder.image = (ImageView) view.findViewById(R.id.item_image);
				holder.text = (TextView) view.findViewById(R.id.item_text);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			MenuItem item = items.get(i);
			holder.text.setText(item.getTitle());
			holder.image.setImageDrawable(res.getDrawable(item.getIcon()));
			break;
		}
		return view;
	}

	private class ViewHolder {
		public ImageView image;
		public TextView text;
	}

}
