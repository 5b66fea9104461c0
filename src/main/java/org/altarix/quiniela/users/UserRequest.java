/*
 * Wraps a ranking reply: status, size, the current user as me, and a top10 array.
 */
package org.altarix.quiniela.users;

import com.google.gson.annotations.SerializedName;

public class UserRequest {
	
	@SerializedName("me")
	public User me;
	
	@SerializedName("size")
	public int size;
	
	@SerializedName("status")
    public int status;
	
	@SerializedName("top10")
	public User[] top10;
}
