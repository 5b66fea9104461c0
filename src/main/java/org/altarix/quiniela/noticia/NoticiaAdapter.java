/*
 * Feeds a list view with news rows. setViews swaps in a whole list and triggers a redraw. getView
 * inflates noticia_item only when no recycled row is given, keeping its three text views in a
 * ViewHolder tag so later binds skip the lookups. The date column passes each item's created_at
 * through SApp.getTimestamp.
 */
package org.altarix.quiniela.noticia;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.altarix.quiniela.R;
import org.altarix.quiniela.SApp;

/**
 * One row per news item: title, description and its date.
 */
public class NoticiaAdapter extends BaseAdapter {

	private ArrayList<Noticia> noticias;
	private LayoutInflater inflater;

	public NoticiaAdapter(Activity activity) {
		inflater = activity.getLayoutInflater();
		// Starts empty, so getCount returns 0 until the first setViews call.
		noticias = new ArrayList<Noticia>();
	}

	public void setViews(ArrayList<Noticia> views) {
		// The list is kept by reference, and a null argument would make getCount throw.
		noticias = views;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return noticias.size();
	}

	@Override
	public Object getItem(int i) {
		return noticias.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Positions double as ids, so an id names a different item after setViews replaces the
		// list.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup vgroup) {
		ViewHolder holder;
		// A null view means no row can be recycled; otherwise the holder stored in the tag below
		// is reused.
		if (view == null) {
			view = inflater.inflate(R.layout.noticia_item, vgroup, false);
			holder = new ViewHolder();
			holder.titulo = (TextView) view.findViewById(R.id.noticia_titulo);
			holder.descripcion = (TextView) view.findViewById(R.id.noticia_descripcion);
			holder.fecha = (TextView) view.findViewById(R.id.noticia_fecha);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Noticia noticia = noticias.get(i);
		holder.titulo.setText(noticia.titulo);
		holder.descripcion.setText(noticia.descripcion);
		holder.fecha.setText(SApp.getTimestamp(noticia.created_at));
		return view;
	}

	private class ViewHolder {
		public TextView titulo;
		public TextView descripcion;
		public TextView fecha;
	}
}
