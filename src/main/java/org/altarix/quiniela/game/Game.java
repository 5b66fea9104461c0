/*
 * Plain Gson target for one match: its date, score, first-goal data, winner and flags, the two
 * Equipo sides and the user's Guess entries, with each field mapped to the JSON key of the same
 * name.
 */
package org.altarix.quiniela.game;

import com.google.gson.annotations.SerializedName;

import org.altarix.quiniela.equipo.Equipo;
import org.altarix.quiniela.guess.Guess;

public class Game {

	@SerializedName("id_game")
	public int id_game;
	@SerializedName("fecha")
	public String fecha;
	@SerializedName("goles_local")
	public int goles_local;
	@SerializedName("goles_visitante")
	public int goles_visitante;
	@SerializedName("tiempo_primer_gol")
	public int tiempo_primer_gol;
	@SerializedName("equipo_primer_gol")
	public int equipo_primer_gol;
	@SerializedName("ganador")
	public int ganador;
	@SerializedName("eliminatoria")
	public int eliminatoria;
	@SerializedName("publicado")
	public int publicado;
	@SerializedName("created_at")
	public String created_at;
	@SerializedName("updated_at")
	public String updated_at;
	
	@SerializedName("equipo_local")
	public Equipo equipo_local;
	
	@SerializedName("equipo_visitante")
	public Equipo equipo_visitante;
	
	@SerializedName("guesses")
	public Guess[] guesses;
	
	/**
	 * Gson calls this no-arg constructor before filling fields, so a response without the goal
	 * keys leaves a 0-0 score.
	 */
	public Game() {
		goles_local = 0;
		goles_visitante = 0;
	}

	
	/**
	 * Only the first guess is printed, or an empty pair of brackets when the array has no entries.
	 */
	public String toString() {
		return "id: " + id_game
				+ "guesses:[" 
				+ ((guesses.length > 0) ? guesses[0].toString() : "") 
				+ "]";
	}

}
