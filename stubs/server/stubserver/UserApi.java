/*
 * Server stand-in: the paths of the app's user screens.
 */
package stubserver;

class UserApi {

	static void register(ApiServer server) {
	}
}
