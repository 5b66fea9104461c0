/*
 * Holds one guess record as Gson fills it from JSON, each field bound through @SerializedName to
 * the key of the same name; game holds an int while game_object holds a nested Game.
 */
package org.altarix.quiniela.guess;

import com.google.gson.annotations.SerializedName;

import org.altarix.quiniela.game.Game;

public class Guess {

	@SerializedName("id_guess")
    public int id_guess;
	@SerializedName("goles_local")
    public String goles_local;
	@SerializedName("goles_visitante")
    public String goles_visitante;
	@SerializedName("primer_gol")
    public int primer_gol;
	@SerializedName("tiempo_primer_gol")
    public int tiempo_primer_gol;
	@SerializedName("ganador")
    public int ganador;
	@SerializedName("puntos")
    public int puntos;
	@SerializedName("game")
    public int game;
	@SerializedName("created_at")
    public String created_at;
	@SerializedName("updated_at")
    public String updated_at;
	@SerializedName("game_object")
    public Game game_object;
	
	/**
	 * Prints only id_guess, so guesses that share an id look alike in logs.
	 */
	public String toString() {
		return "id_guess:" + id_guess;
	}
	
}
