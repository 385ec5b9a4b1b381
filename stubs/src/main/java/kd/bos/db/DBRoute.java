/*
 * Stand-in for the host platform's DBRoute: names the database a statement runs on. Only the base
 * route exists here, the database that DB's settings name.
 */
package kd.bos.db;

public class DBRoute {

	public static final DBRoute base = new DBRoute();
}
