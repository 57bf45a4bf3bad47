/*
 * Serializable record of one user's identity, contact details and admin flag.
 */
package com.galrinex;

import java.io.Serializable;

public class User implements Serializable
{
	 public int id;
		public String farm,firstname,lastname,phone,username,email;

		public boolean isAdmin;

}
