/*
 * A shared, fixed array of nine int values, read by index.
 */
package app.resource;

public final class ResourceIds {
	public final static int[] VIEW_IDS = {2113994752, 2113994753, 2113994754, 2113994755, 2113994756, 2113994757,
			2113994758, 2113994759, 2113994760};
}
