/*
 * Part of the stand-in for the app's backend server (see HorizonsServer): the endpoints for
 * MangoApps sign-in, registration, passwords, profile and picture.
 */
package standin;

class Account {

	static void routes(final HorizonsServer s) {
	}
}
