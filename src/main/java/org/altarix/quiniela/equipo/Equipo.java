/*
 * Team model, filled by Gson through the annotated JSON names or built locally from the countries
 * string array; follows is 1 when the user follows the team.
 */
package org.altarix.quiniela.equipo;

import android.content.res.TypedArray;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.altarix.quiniela.R;
import org.altarix.quiniela.SApp;

public class Equipo {

    @SerializedName("id_equipo")
    public int id_equipo;

    @SerializedName("nombre")
    public String nombre;

    @SerializedName("grupo")
    public int grupo;

    @SerializedName("follows")
    public int follows;

    public Equipo(int id_equipo, String nombre, int grupo)
    {
        this.id_equipo = id_equipo;
        this.nombre = nombre;
        this.grupo = grupo;
    }

    public int getId(){
        return this.id_equipo;
    }

    public String getNombre(){
        return this.nombre;
    }

    public int getGrupo(){
        return this.grupo;
    }

    /**
     * Builds teams in array order from the countries resource.
     */
    public static ArrayList<Equipo> getTeams(){
        ArrayList<Equipo> result = new ArrayList<Equipo>(32);
        final TypedArray array = SApp.getInstance().getResources().obtainTypedArray(R.array.countries);
        for(int i = 0; i < array.length(); i++){
            String name = array.getString(i);
            // Ids start at 1 and every eight entries form a group: index 0 gives id 1, group 1;
            // index 9 gives id 10, group 2.
            result.add(new Equipo(i+1,name, i / 8 + 1));
        }
        // Returns the TypedArray to the system; it is not used after this.
        array.recycle();

        return result;
    }

    @Override
    public String toString(){
        return "id: "+id_equipo+", grupo: "+grupo+", nombre:"+nombre;
    }
}
