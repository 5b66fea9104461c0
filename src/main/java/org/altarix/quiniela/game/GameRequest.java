/*
 * Gson target for a games response: a status code plus the games array, which toString joins into
 * one string.
 */
package org.altarix.quiniela.game;

import com.google.gson.annotations.SerializedName;

public class GameRequest {

	@SerializedName("status")
	public int status;
	
	@SerializedName("games")
	public Game[] games;

	public String toString() {
		String res = "status: " + status + "[";
		for (Game game : games) {
			res += game.toString();
		}
		res += "]";
		return res;
	}
	
}
