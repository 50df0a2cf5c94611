/*
 * Exposes one custom permission name as a constant, nested as Manifest.permission.
 */
package ch.t_l.tlLive;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "ch.t_l.tlLive.permission.C2D_MESSAGE";
	}
}
