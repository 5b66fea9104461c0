/*
 * Shows one match from SApp.currentGame either as an editable prediction form or as a read-only
 * comparison of result and prediction, choosing by whether kickoff is more than 15 minutes away.
 * In edit mode a text watcher on the two score fields derives and locks the winner and first-goal
 * spinners from the scores, and onResume refills the form from the user's first stored guess and
 * reruns that watcher. The send button posts the form as JSON through the app's request queue and,
 * on success, asks GameFragment to reload. In detail mode, helper methods each compare the game
 * with the guess and return a display string. One instance is shared through getFragment, so
 * onCreateView resets the view references each time it runs.
 */
package org.altarix.quiniela.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.altarix.quiniela.MainActivity;
import org.altarix.quiniela.R;
import org.altarix.quiniela.SApp;
import org.altarix.quiniela.game.Game;
import org.altarix.quiniela.guess.Guess;
import org.altarix.quiniela.model.JsonObjectRequest;

public class SingleGameFragment extends Fragment implements View.OnClickListener{
    private static final String TAG = "SingleFragment";

    private static final int PUNTOS_GANADOR = 3;
    private static final int PUNTOS_LOCAL = 3;
    private static final int PUNTOS_VISITANTE = 3;
    private static final int PUNTOS_MARCADOR = 3;
    private static final int PUNTOS_EQUIPO_GOL = 1;
    private static final int PUNTOS_TIEMPO_GOL = 1;

    /**
     * game is read from SApp.currentGame on each onCreateView; guess is the game's first guess or
     * null when it has none, and every point helper turns a null guess into "0 puntos".
     */
    private Game game;
    private Guess guess;

    /**
     * These input views are found only in the edit layout; in detail mode they stay null, and
     * onResume uses a non-null local as its sign that the form is showing.
     */
    private EditText local;
    private EditText visitante;
    private Spinner ganador;
    private Spinner equipoPrimero;
    private Spinner tiempoPrimero;
    /**
     * One watcher serves both score fields and ignores its Editable argument, reading both fields
     * directly, which is why onResume can call it with null.
     */
    private TextWatcher tw;

    /**
     * Shared instance handed out by getFragment, so the same object is reused across navigations.
     */
    private static SingleGameFragment fragment;

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = ((MainActivity) getActivity());
        // Only the edit layout sets local, so the title change and the form refill run only in
        // edit mode.
        if(local != null){
            int title = local != null ? R.string.title_edit:R.string.title_detail;
            activity.changeTitle(getResources().getString(title));
        }
        // The setText calls already fire the watcher, then the saved spinner choices are restored;
        // the final explicit watcher call makes the locked spinners and forced selections agree
        // with the restored scores.
        if(guess != null && local != null){
            local.setText(guess.goles_local);
            visitante.setText(guess.goles_visitante);
            ganador.setSelection(guess.ganador);
            equipoPrimero.setSelection(guess.primer_gol);
            tiempoPrimero.setSelection(guess.tiempo_primer_gol);
            tw.afterTextChanged(null);
        }
        else if(local != null){
            Log.d("single:","null");
            local.setText("");
            visitante.setText("");
            tw.afterTextChanged(null);
        }
    }

    public SingleGameFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // The shared instance may still hold views from an earlier onCreateView; clearing them
        // keeps a detail view from looking like an edit view in onResume.
        local = null;
        visitante = null;
        equipoPrimero = null;
        tiempoPrimero = null;
        tw = null;

        // Without a current game no view is built, and a null view is returned.
        if(SApp.currentGame != null){
            game = SApp.currentGame;

            if(game.guesses != null && game.guesses.length > 0){
                guess = game.guesses[0];
            }
            else{
                guess = null;
            }

            Calendar curTime = Calendar.getInstance();

            // game.fecha must match this pattern exactly; if parsing fails the method returns no
            // view at all.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar fecha;
            try {
                fecha = Calendar.getInstance();
                fecha.setTime(df.parse(game.fecha));
            } catch (ParseException e) {
                return null;
            }

            // 1000 * 60 * 15 = 900000 ms; for a game at 20:00, opening at 19:40 leaves 20 minutes
            // and shows the form, while opening at 19:50 leaves 10 minutes and shows the detail.
            if((fecha.getTimeInMillis() - curTime.getTimeInMillis()) > (1000 * 60 * 15)){
                Log.d("Single", "entró");
                rootView = inflater.inflate(R.layout.fragment_single_edit, container, false);

                local = (EditText) rootView.findViewById(R.id.single_local_score);
                visitante = (EditText) rootView.findViewById(R.id.single_visitor_score);
                ganador = (Spinner) rootView.findViewById(R.id.single_winner);
                equipoPrimero = (Spinner) rootView.findViewById(R.id.single_first_team);
                tiempoPrimero = (Spinner) rootView.findViewById(R.id.single_first_time);

                tw = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        String local_score = local.getText().toString();
                        String visitante_score = visitante.getText().toString();

                        // An empty field counts as 0, so clearing a score still leaves something
                        // that parses.
                        if(local_score.isEmpty()){
                            local_score = "0";
                        }
                        if(visitante_score.isEmpty()){
                            visitante_score = "0";
                        }

                        int goles_local = Integer.valueOf(local_score);
                        int goles_visitante = Integer.valueOf(visitante_score);
                        int diferencia = goles_local - goles_visitante;

                        // Selection indices match the ganadores array (0 "Ninguno", 1 local, 2
                        // visitor); for 2-1 the difference is 1, so the local team is selected and
                        // the spinner is locked.
                        if(diferencia > 0){
                            ganador.setSelection(1);
                            ganador.setClickable(false);
                        }
                        else if(diferencia < 0){
                            ganador.setSelection(2);
                            ganador.setClickable(false);
                        }
                        else if(game.eliminatoria == 0){
                            ganador.setSelection(0);
                            ganador.setClickable(false);
                        }
                        else{
                            ganador.setClickable(true);
                        }

                        // For non-negative scores the bitwise OR is zero only when both are zero,
                        // e.g. 0|0 = 0 but 0|2 = 2, so this detects a goalless prediction.
                        int mascara = goles_local | goles_visitante;
                        if(mascara == 0){
                            equipoPrimero.setClickable(false);
                            tiempoPrimero.setClickable(false);
                            equipoPrimero.setSelection(0);
                            tiempoPrimero.setSelection(0);
                        }
                        else{
                            tiempoPrimero.setClickable(true);
                            // When only one side scores, that side must score first: for 0-3 the
                            // first-team spinner is forced to index 2, the visitor.
                            if(goles_local == 0){
                                equipoPrimero.setClickable(false);
                                equipoPrimero.setSelection(2);
                            }
                            else if(goles_visitante == 0){
                                equipoPrimero.setClickable(false);
                                equipoPrimero.setSelection(1);
                            }
                            else{
                                equipoPrimero.setClickable(true);
                            }
                        }
                    }
                };

                local.addTextChangedListener(tw);
                visitante.addTextChangedListener(tw);

                Log.d("single","Llegó antes del despelote");
                TextView fecha_juego = (TextView) rootView.findViewById(R.id.single_fecha);
                String timestamp = SApp.getTimestamp(game.fecha);
                fecha_juego.setText(timestamp);

                ImageView imageView;
                int drawableId;

                imageView = (ImageView) rootView.findViewById(R.id.single_local_logo);
                // Logos are found by drawable name "t" followed by the team id, e.g. id 7 looks up
                // "t7" in this app's package.
                drawableId = getResources().getIdentifier("t" + game.equipo_local.getId(), "drawable", getActivity().getPackageName());
                imageView.setImageDrawable(getResources().getDrawable(drawableId));

                imageView = (ImageView) rootView.findViewById(R.id.single_visitor_logo);
                drawableId = getResources().getIdentifier("t" + game.equipo_visitante.getId(), "drawable", getActivity().getPackageName());
                imageView.setImageDrawable(getResources().getDrawable(drawableId));

                //Asigna los nombres de los equipos
                TextView tv_local = (TextView) rootView.findViewById(R.id.single_local_name);
                tv_local.setText(game.equipo_local.getNombre());
                TextView tv_visitor = (TextView) rootView.findViewById(R.id.single_visitor_name);
                tv_visitor.setText(game.equipo_visitante.getNombre());

                //Spinner a cargar locales y visitantes
                CharSequence[] ganadores = {
                        "Ninguno",
                        game.equipo_local.getNombre(),
                        game.equipo_visitante.getNombre()
                };

                // One adapter serves both the winner and first-team spinners, so positions 1 and 2
                // name the same teams in both, as the watcher and onClick expect.
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.simple_spinner_item, ganadores);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner spinner;

                spinner = (Spinner) rootView.findViewById(R.id.single_winner);
                spinner.setAdapter(adapter);

                spinner = (Spinner) rootView.findViewById(R.id.single_first_team);
                spinner.setAdapter(adapter);

                //Tiempos
                CharSequence[] tiempos;
                // Knockout games add the two extra-time periods at positions 3 and 4; other games
                // stop at 2, and position 0 "Ninguno" is the locked choice when no goals are
                // predicted.
                if(game.eliminatoria > 0){
                    tiempos = new CharSequence[]{
                            "Ninguno",
                            "Primer tiempo",
                            "Segundo tiempo",
                            "Primer tiempo extra",
                            "Segundo tiempo extra",
                    };
                }
                else{
                    tiempos = new CharSequence[]{
                            "Ninguno",
                            "Primer tiempo",
                            "Segundo tiempo",
                    };
                }
                spinner = (Spinner) rootView.findViewById(R.id.single_first_time);
                adapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.simple_spinner_item, tiempos);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);

                View sendButton = rootView.findViewById(R.id.single_send_button);
                // Clicks go to onClick, which exists only as a submit path from this edit layout.
                sendButton.setOnClickListener(this);



                Log.d("single", "Llegó antes del if");

            }
            else{
                // Within 15 minutes of kickoff, or after it, the game is shown read-only, with
                // result and prediction side by side and the points per category.
                rootView = inflater.inflate(R.layout.fragment_single_detail, container, false);

                TextView fecha_juego = (TextView) rootView.findViewById(R.id.detail_fecha);
                String timestamp = SApp.getTimestamp(game.fecha);
                fecha_juego.setText(timestamp);

                ImageView imageView;
                int drawableId;

                // The same drawable id fills both the result row and the guess row for each team.
                drawableId = getResources().getIdentifier("t" + game.equipo_local.getId(), "drawable", getActivity().getPackageName());
                imageView = (ImageView) rootView.findViewById(R.id.detail_result_local_image);
                imageView.setImageDrawable(getResources().getDrawable(drawableId));

                imageView = (ImageView) rootView.findViewById(R.id.detail_guess_local_image);
                imageView.setImageDrawable(getResources().getDrawable(drawableId));

                drawableId = getResources().getIdentifier("t" + game.equipo_visitante.getId(), "drawable", getActivity().getPackageName());
                imageView = (ImageView) rootView.findViewById(R.id.detail_result_visitor_image);
                imageView.setImageDrawable(getResources().getDrawable(drawableId));

                imageView = (ImageView) rootView.findViewById(R.id.detail_guess_visitor_image);
                imageView.setImageDrawable(getResources().getDrawable(drawableId));

                TextView tv;

                tv = (TextView) rootView.findViewById(R.id.detail_result_local_name);
                tv.setText(game.equipo_local.getNombre());

                tv = (TextView) rootView.findViewById(R.id.detail_guess_local_name);
                tv.setText(game.equipo_local.getNombre());

                tv = (TextView) rootView.findViewById(R.id.detail_result_visitor_name);
                tv.setText(game.equipo_visitante.getNombre());

                tv = (TextView) rootView.findViewById(R.id.detail_guess_visitor_name);
                tv.setText(game.equipo_visitante.getNombre());

                tv = (TextView) rootView.findViewById(R.id.detail_result);
                tv.setText(game.goles_local + " - " + game.goles_visitante);

                tv = (TextView) rootView.findViewById(R.id.detail_guess);
                // With no guess the predicted score shows as "-".
                tv.setText(guess == null ? "-" : guess.goles_local + " - " + guess.goles_visitante);

                tv = (TextView) rootView.findViewById(R.id.detail_extra_propuesto);
                tv.setText(tuResultado());

                tv = (TextView) rootView.findViewById(R.id.detail_puntos_ganador);
                tv.setText(puntosGanador());

                tv = (TextView) rootView.findViewById(R.id.detail_puntos_marcador_local);
                tv.setText(puntosMarcadorLocal());

                tv = (TextView) rootView.findViewById(R.id.detail_puntos_marcador_visitante);
                tv.setText(puntosMarcadorVisitante());

                tv = (TextView) rootView.findViewById(R.id.detail_puntos_marcador_todo);
                tv.setText(puntosMarcador());

                tv = (TextView) rootView.findViewById(R.id.detail_puntos_extra);
                tv.setText(puntosExtra());

                tv = (TextView) rootView.findViewById(R.id.detail_desc_extra);
                tv.setText(descripcionExtra());

                tv = (TextView) rootView.findViewById(R.id.detail_puntos_total);
                tv.setText(puntosTotal());
            }
        }
        else{
            rootView = null;
        }

        return rootView;
    }

    /**
     * Builds the sentence for the user's first-goal prediction.
     */
    protected String tuResultado(){
        String res;
        if(guess == null){
            res = "No propusiste un resultado";
        }
        else{
            res = "Tu predicción: ";
            // primer_gol 0 means no goals, 1 the local team and any other value the visitor;
            // tiempo_primer_gol 1 to 4 names the period in the same order as the tiempos spinner,
            // and other values add no period text.
            if(guess.primer_gol == 0){
                res += "No hay goles";
            }
            else{
                if(guess.primer_gol == 1){
                    res += game.equipo_local.getNombre();
                }
                else{
                    res += game.equipo_visitante.getNombre();
                }
                res += " anota el primer gol en el ";
                switch(guess.tiempo_primer_gol){
                    case 1:
                        res += "primer tiempo";
                        break;
                    case 2:
                        res += "segundo tiempo";
                        break;
                    case 3:
                        res += "primer tiempo extra";
                        break;
                    case 4:
                        res += "segundo tiempo extra";
                        break;
                }
                res += ".";
            }
        }
        return res;
    }

    /**
     * guess.goles_local is text and is parsed before comparing with the game's integer score; a
     * match shows a fixed "+ 3 puntos" label.
     */
    protected String puntosMarcadorLocal(){
        String res;
        if(guess == null){
            res = "0 puntos";
        }
        else if(game.goles_local == Integer.parseInt(guess.goles_local)){
            res = " + 3 puntos";
        }
        else{
            res = "0 puntos";
        }
        return res;
    }

    protected String puntosMarcadorVisitante(){
        String res;
        if(guess == null){
            res = "0 puntos";
        }
        else if(game.goles_visitante == Integer.parseInt(guess.goles_visitante)){
            res = " + 3 puntos";
        }
        else{
            res = "0 puntos";
        }
        return res;
    }

    /**
     * Both scores must match; for a 2-1 result a 2-0 guess earns the local-score label but not
     * this one.
     */
    protected String puntosMarcador(){
        String res;
        if(guess == null){
            res = "0 puntos";
        }
        else if(game.goles_local == Integer.parseInt(guess.goles_local) && game.goles_visitante == Integer.parseInt(guess.goles_visitante)){
            res = " + 3 puntos";
        }
        else{
            res = "0 puntos";
        }
        return res;
    }

    /**
     * One point each for the right first-scoring team and the right period; both right gives "+2
     * puntos", one gives "+1 puntos".
     */
    protected String puntosExtra(){
        String res;
        if(guess == null){
            res = "0 puntos";
        }
        else{
            int puntos = 0;
            if(game.equipo_primer_gol == guess.primer_gol){
                puntos++;
            }
            if(game.tiempo_primer_gol == guess.tiempo_primer_gol){
                puntos++;
            }
            if(puntos > 0){
                res = "+" + puntos + " puntos";
            }
            else{
                res = "0 puntos";
            }
        }
        return res;
    }

    /**
     * Compares winner indices (0 none, 1 local, 2 visitor) as stored on game and guess.
     */
    protected String puntosGanador(){
        String res;
        if(guess == null){
            res = "0 puntos";
        }
        else{
            if(game.ganador == guess.ganador){
                res = "+ 3 puntos";
            }
            else{
                res = "0 puntos";
            }
        }
        return res;
    }

    /**
     * Describes the actual first goal of the game, not the guess, so it is filled even when guess
     * is null.
     */
    protected String descripcionExtra(){
        String res;
        if(game.equipo_primer_gol == 0){
            res = "No hay goles";
        }
        else{
            res = "";
            if(game.equipo_primer_gol == 1){
                res += game.equipo_local.getNombre();
            }
            else{
                res += game.equipo_visitante.getNombre();
            }
            res += " anota el primer gol en el ";
            switch(game.tiempo_primer_gol){
                case 1:
                    res += "primer tiempo";
                    break;
                case 2:
                    res += "segundo tiempo";
                    break;
                case 3:
                    res += "primer tiempo extra";
                    break;
                case 4:
                    res += "segundo tiempo extra";
                    break;
            }
        }
        return res;
    }

    /**
     * The total comes from guess.puntos, not from the helpers above, and is shown only once
     * game.publicado is positive; before that it reads "0 puntos (No oficial)".
     */
    protected String puntosTotal(){
        String res;
        if(guess == null){
            res = "0 puntos";
        }
        else{
            if(game.publicado > 0) {
                res = "+" + guess.puntos + " puntos";
            }
            else{
                res = "0 puntos (No oficial)";
            }
        }
        return res;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any request still queued under this tag, including a pending save.
        SApp.getInstance().cancelPendingRequests(TAG);
    }

    /**
     * Creates the instance on first use and returns that same object on every later call.
     */
    public static SingleGameFragment getFragment(){
        if(fragment == null){
            fragment = new SingleGameFragment();
        }
        return fragment;
    }

    @Override
    public void onClick(View v) {
        String url = SApp.API_URL;

        url += "guess";
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("game", game.id_game);
            // Spinner positions are sent as they are, so their order is part of the data sent to
            // the server.
            jsonParams.put("ganador", ganador.getSelectedItemPosition());
            jsonParams.put("goles_local", local.getText());
            jsonParams.put("goles_visitante", visitante.getText());
            jsonParams.put("primer_gol", equipoPrimero.getSelectedItemPosition());
            jsonParams.put("tiempo_primer_gol", tiempoPrimero.getSelectedItemPosition());
        } catch (JSONException e) {
            Log.e("JSONException", "should not happen");
            throw new RuntimeException();
        }

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url,
                jsonParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                MainActivity activity = ((MainActivity) getActivity());
                activity.hideProgress();
                if(response != null){
                    // A missing status defaults to 1, so only an explicit 0 counts as saved;
                    // otherwise the server's message, or a default text, is shown.
                    int status = response.optInt("status", 1);
                    if(status == 0){
                        activity.alert("Guardado","Tu predicción se guardó con éxito");
                        // Reloads the game list so it reflects the newly saved guess.
                        GameFragment.getFragment().updateFromServer();
                    }
                    else{
                        activity.alert("Error",response.optString("message", "Error desconocido"));
                    }
                }
                else{
                    activity.alert("Error","Hubo un error al guardar. Intenta nuevamente");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MainActivity activity = ((MainActivity) getActivity());
                activity.hideProgress();
                activity.alert("Error","Hubo un error al guardar. Intenta nuevamente");
            }
        });
        // The request carries TAG so onDestroy can cancel it; the progress indicator shown here is
        // hidden by whichever callback runs.
        SApp.getInstance().addToRequestQueue(req, TAG);
        ((MainActivity) getActivity()).showProgress();
    }
}
