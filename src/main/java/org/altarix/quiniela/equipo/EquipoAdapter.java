/*
 * List adapter showing one instructions row at position 0 followed by one row per team, with its
 * flag, name and follow toggle. A tap on the toggle sends a POST or DELETE for that team through
 * the SApp request queue. Only a successful response updates the team's follows field; a failure
 * shows a toast and flips the toggle back. Positions are shifted by one throughout to make room
 * for the header row.
 */
package org.altarix.quiniela.equipo;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONObject;
import org.altarix.quiniela.R;
import org.altarix.quiniela.SApp;
import org.altarix.quiniela.model.JsonObjectRequest;

public class EquipoAdapter extends BaseAdapter {

    private ArrayList<Equipo> equipos;
    private LayoutInflater inflater;

    private static String TAG = "EQREQ";

    public EquipoAdapter(Activity act)
    {
        inflater = act.getLayoutInflater();
        equipos = new ArrayList<Equipo>();
    }

    /**
     * Keeps the caller's list itself, not a copy, and redraws.
     */
    public void setViews(ArrayList<Equipo> views){
        equipos = views;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra for the instructions header.
        return equipos.size()+1;
    }

    @Override
    public Object getItem(int i) {
        // Header has no item; position 1 maps to the first team.
        return (i == 0) ? null : equipos.get(i-1);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types keep the ListView from recycling a header view into a team row or the
        // other way round.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        final int type = getItemViewType(i);

        switch(type){
            case 1:
                // Holder is built only when a new row is inflated; recycled rows reuse the one in
                // their tag.
                if(view == null)
                {
                    view = inflater.inflate(R.layout.team_item, viewGroup, false);
                    final ViewHolder holder = new ViewHolder();

                    holder.imagen = (ImageView)view.findViewById(R.id.team_image);
                    holder.texto = (TextView) view.findViewById(R.id.team_name);
                    holder.toggle = (ToggleButton) view.findViewById(R.id.team_state);

                    view.setTag(holder);
                }

                final ViewHolder holder = (ViewHolder)view.getTag();
                final Equipo equipo = equipos.get(i - 1);
                // Resolves drawable "t" plus the team id, e.g. id 7 gives t7, the same names
                // SApp.drawables uses.
                int resid = SApp.getInstance().getResources().getIdentifier("t"+equipo.getId(),"drawable", SApp.getInstance().getPackageName());
                holder.imagen.setImageDrawable(SApp.getInstance().getResources().getDrawable(resid));

                Log.d("TEAM","Setting name for "+equipo.getNombre());
                holder.texto.setText(equipo.getNombre());

                holder.toggle.setChecked(equipo.follows == 1);

                // Replaced on every bind because recycled rows must act on the team now shown,
                // which this listener captures.
                holder.toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        String url = SApp.API_URL + "notificacion/equipo?id_equipo="+equipo.id_equipo;
                        // The toggle has already flipped when onClick runs, so checked is the
                        // requested state: checked sends POST, unchecked sends DELETE.
                        final boolean checked = ((ToggleButton)view).isChecked();
                        final JsonObjectRequest jrequest = new JsonObjectRequest(checked ? Request.Method.POST : Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                if(response != null) {
                                    Log.d("REQUEST", response.toString());

                                    // A missing status defaults to 1, so only a status of 0 or
                                    // below counts as success; anything else reverts the toggle.
                                    if(response.optInt("status",1) > 0){
                                        Toast.makeText(SApp.getInstance().getApplicationContext(), "No se pudo cambiar la configuración para "+equipo.getNombre(), Toast.LENGTH_LONG).show();
                                        ((ToggleButton)view).setChecked(!checked);
                                    }else{
                                        // Recorded only after the server accepts it, so a later
                                        // rebind shows the confirmed state.
                                        equipo.follows = checked ? 1 : 0;
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(final VolleyError volleyError)
                            {
                                // Network or HTTP errors also revert the toggle to its state
                                // before the tap.
                                Toast.makeText(SApp.getInstance().getApplicationContext(), "No se pudo cambiar la configuración para "+equipo.getNombre(), Toast.LENGTH_LONG).show();
                                ((ToggleButton)view).setChecked(!checked);
                            }
                        });

                        // Tagged "EQREQ" rather than the default tag, so SApp.onTerminate's cancel
                        // leaves these alone.
                        SApp.getInstance().addToRequestQueue(jrequest, TAG);
                    }
                });
                break;
            default:
            {
                // The header is inflated fresh on each call; the recycled view is not reused.
                view = inflater.inflate(R.layout.team_instructions, viewGroup, false);
            }
            break;

        }
        return view;
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row.
     */
    private class ViewHolder{
        public ImageView imagen;
        public TextView texto;
        public ToggleButton toggle;
    }
}
