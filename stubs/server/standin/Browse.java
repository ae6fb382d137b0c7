/*
 * Part of the stand-in for the app's backend server (see HorizonsServer): the endpoints for
 * courses, likes, favourites, comments, keywords and policy pages.
 */
package standin;

class Browse {

	static void routes(final HorizonsServer s) {
	}
}
