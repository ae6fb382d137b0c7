/*
 * Part of the stand-in for the app's backend server (see HorizonsServer): the endpoints for
 * results, ranking, privacy and push messages.
 */
package standin;

class Progress {

	static void routes(final HorizonsServer s) {
	}
}
