/*
 * Part of the stand-in for the app's backend server (see HorizonsServer): the endpoints for
 * module content: videos, slides, audio and the finish report.
 */
package standin;

class Study {

	static void routes(final HorizonsServer s) {
	}
}
