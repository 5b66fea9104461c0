/*
 * Wraps a JSON reply: a status code and a Noticia array.
 */
package org.altarix.quiniela.noticia;

import com.google.gson.annotations.SerializedName;

public class NoticiaRequest {
	@SerializedName("status")
    public int status;
	
	@SerializedName("news")
    public Noticia[] news;
}
