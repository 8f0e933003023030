/*
 * Holds the full names of the app's custom permissions as string constants, grouped in the nested
 * `permission` class.
 */
package com.welvirex.governorphilipkingps;

public final class Manifest {
	public static final class permission {
		public static final String UA_DATA="com.welvirex.governorphilipkingps.permission.UA_DATA";
		public static final String C2D_MESSAGE="com.welvirex.governorphilipkingps.permission.C2D_MESSAGE";
		public static final String RECEIVE_ADM_MESSAGE="com.welvirex.governorphilipkingps.permission.RECEIVE_ADM_MESSAGE";
	}
}
