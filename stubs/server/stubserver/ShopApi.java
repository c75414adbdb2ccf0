/*
 * Server stand-in: the paths of the app's shop screens.
 */
package stubserver;

class ShopApi {

	static void register(ApiServer server) {
	}
}
