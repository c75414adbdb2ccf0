/*
 * Server stand-in: the paths of the app's shelf screens.
 */
package stubserver;

class ShelfApi {

	static void register(ApiServer server) {
	}
}
