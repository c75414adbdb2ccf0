/*
 * Server stand-in: the paths of the app's set screens.
 */
package stubserver;

class SetApi {

	static void register(ApiServer server) {
	}
}
