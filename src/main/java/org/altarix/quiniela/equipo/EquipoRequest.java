/*
 * Gson shape of a team-list response: status code and team array.
 */
package org.altarix.quiniela.equipo;

import com.google.gson.annotations.SerializedName;

public class EquipoRequest {

    @SerializedName("status")
    public int status;

    @SerializedName("equipos")
    public Equipo[] equipos;

}
