/*
 * Feeds a ListView from a list of GameView rows, each of which is a title, a subtitle or a match.
 * getView inflates one of three layouts according to the row's type and caches its widgets in a
 * ViewHolder on the view's tag, so a recycled view is only rebound. A match row shows the real
 * score once pasado says kickoff is near or gone, otherwise the user's first guess, otherwise a
 * dash. setViews swaps in the whole list and triggers a redraw.
 */
package org.altarix.quiniela.game;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.altarix.quiniela.R;
import org.altarix.quiniela.SApp;

public class GameAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private ArrayList<GameView> views;
	
	public GameAdapter(Activity a) {
		views = new ArrayList<GameView>();
		inflater = a.getLayoutInflater();
	}

	public int getCount() {
		return views.size();
	}

	public Object getItem(int position) {
		return views.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int pos, View convertView, ViewGroup parent) {
		int type = getItemViewType(pos);
		View view = convertView;
		ViewHolder holder;
		GameView game = views.get(pos);
		
		// Only a fresh view is inflated; a recycled convertView already has this type because
		// ListView recycles views per getItemViewType, so its tag holds the matching holder.
		if (view == null) {
			//Nueva vista
			switch (type) {
			case GameView.TYPE_TITLE:
				view = inflater.inflate(R.layout.game_title, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) view.findViewById(R.id.game_title_text);
				view.setTag(holder);
				break;
			case GameView.TYPE_SUBTITLE:
				view = inflater.inflate(R.layout.game_subtitle, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) view.findViewById(R.id.game_title_text);
				view.setTag(holder);
				break;
			case GameView.TYPE_GAME:
				view = inflater.inflate(R.layout.game_game, parent, false);
				holder = new ViewHolder();
				holder.goles 				= (TextView) view.findViewById(R.id.game_marcador);
				holder.nombre_local 		= (TextView) view.findViewById(R.id.game_nombre_local);
				holder.nombre_visitante 	= (TextView) view.findViewById(R.id.game_nombre_visitante);
				holder.local 				= (ImageView) view.findViewById(R.id.game_local);
				holder.visitante 			= (ImageView) view.findViewById(R.id.game_visitante);
				view.setTag(holder);
				break;
			default:
				throw new RuntimeException("No deber\u00eda pasar");
			}
		}
		else {
			holder = (ViewHolder) view.getTag();
		}
		
        switch(type) {
	        case GameView.TYPE_GAME:
			    if(holder.goles == null) Log.e("ERROR","goles_local es null");
	    		// Team crest resource ids come from SApp.drawables, keyed by the team id as a
	    		// string; for example, id 7 is looked up as "7".
	    		int local = SApp.drawables.get(""+game.game.equipo_local.getId());
	    		int vis = SApp.drawables.get(""+game.game.equipo_visitante.getId());
	    		Crashlytics.log("Local es " + local + ". Visitante es " + vis);

	    		int color;

	    		// There are three states: near or past kickoff shows the real score in azulon, an
	    		// upcoming match with a guess shows guesses[0] in verde, and an upcoming match
	    		// with no guess shows "-" in rojo.
	    		if (pasado(game.game)) {
	    			color = SApp.getInstance().getResources().getColor(R.color.azulon); //Azul
	    			holder.goles.setText(game.game.goles_local + "-" + game.game.goles_visitante);
	    		}
	    		else if (game.game.guesses != null && game.game.guesses.length > 0){
	    			color = SApp.getInstance().getResources().getColor(R.color.verde); //Verde
	    			holder.goles.setText(game.game.guesses[0].goles_local + "-" + game.game.guesses[0].goles_visitante);
	    		}
	    		else {
	    			color = SApp.getInstance().getResources().getColor(R.color.rojo); //Rojo
	    			holder.goles.setText("-");
	    		}
	    		holder.goles.setTextColor(color);
	    		holder.local.setImageDrawable(SApp.getInstance().getResources().getDrawable(local));
	    		holder.visitante.setImageDrawable(SApp.getInstance().getResources().getDrawable(vis));
	    		holder.nombre_local.setText(game.game.equipo_local.getNombre());
	    		holder.nombre_visitante.setText(game.game.equipo_visitante.getNombre());
	        	break;
		    default:
        		holder.title.setText(game.title);
        		break;
	        
	}
		return view;
	}
	
	/**
	 * Returns true when kickoff is at most 15 minutes (900000 ms) ahead or already past; a match
	 * 10 minutes away gives a diff of 600000 and counts as played. fecha is parsed as yyyy-MM-dd
	 * HH:mm:ss in the device's default time zone, and a date that fails to parse ends in a
	 * RuntimeException.
	 */
	protected boolean pasado(Game game) {
		try {
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar partido = Calendar.getInstance();
			partido.setTime(sf.parse(game.fecha));
			Calendar hoy = Calendar.getInstance();
			long diff = partido.getTimeInMillis() - hoy.getTimeInMillis(); 
			return diff <= (1000 * 60 * 15);
		}
		catch(Exception e) {  }
		throw new RuntimeException();
	}
	
	public void setViews(ArrayList<GameView> views) {
		this.views = views;
		notifyDataSetChanged();
	}
	
	/**
	 * One list row: type picks the layout, title is used by title and subtitle rows, and game is
	 * used by match rows.
	 */
	public static class GameView {
		
		public static final int TYPE_TITLE = 0;
		public static final int TYPE_SUBTITLE = 1;
		public static final int TYPE_GAME = 2;
		
		public String title;
		public Game game;
		public int type;

		public GameView(int type, String title, Game game) {
			this.type = type;
			this.title = title;
			this.game = game;
		}
		
	}

	private class ViewHolder {
		public TextView title;
		public TextView goles;
		public TextView nombre_local;
		public TextView nombre_visitante;
		public ImageView local;
		public ImageView visitante;
	}

	@Override
	public int getItemViewType(int position) {
		return views.get(position).type;
	}

	/**
	 * This must stay 3 to match the TYPE_ constants 0 to 2, because ListView indexes its recycled
	 * views by type.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}
}
