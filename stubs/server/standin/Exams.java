/*
 * Part of the stand-in for the app's backend server (see HorizonsServer): the endpoints for
 * module exams and workshops.
 */
package standin;

class Exams {

	static void routes(final HorizonsServer s) {
	}
}
