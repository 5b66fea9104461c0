/*
 * Holds one user row from JSON: id_usuario, nombre and puntos.
 */
package org.altarix.quiniela.users;

import com.google.gson.annotations.SerializedName;

public class User {
	
	@SerializedName("id_usuario")
    public int id_usuario;
	@SerializedName("nombre")
    public String nombre;
	@SerializedName("puntos")
    public int puntos;
	
}
