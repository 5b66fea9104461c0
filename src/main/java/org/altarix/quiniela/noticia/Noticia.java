/*
 * Holds one news record as Gson maps it from the JSON keys named in @SerializedName; equipo is an
 * int.
 */
package org.altarix.quiniela.noticia;

import com.google.gson.annotations.SerializedName;

public class Noticia {
	
	@SerializedName("id_noticia")
    public int id_noticia;
	@SerializedName("titulo")
    public String titulo;
	@SerializedName("descripcion")
    public String descripcion;
	@SerializedName("equipo")
    public int equipo;
	@SerializedName("created_at")
    public String created_at;
	@SerializedName("updated_at")
    public String updated_at;
	
	
}
