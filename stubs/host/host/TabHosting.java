/*
 * Stand-in for the part of the Android host that Robolectric does not run: hosting the screens of a
 * TabActivity (MainActivity's three tabs). Robolectric replaces TabActivity, TabHost and ActivityGroup
 * with fakes that start no child screen, and its ActivityThread cannot launch one through
 * LocalActivityManager. These shadows (named in robolectric.properties) give back the real TabActivity,
 * TabHost and ActivityGroup, and let LocalActivityManager start each tab's screen with Robolectric, as
 * a child whose getParent() is the tab host.
 */
package host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

public class TabHosting {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	/**
	 * Starts each tab's screen once, as a child of the tab host, and keeps it for the next visit; a
	 * screen stopped with the host is restarted when it comes back, as LocalActivityManager does.
	 */
	@Implements(LocalActivityManager.class)
	public static class ChildScreens {
		private Activity parent;
		private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
		private ActivityController<? extends Activity> current;
		private final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();

		@Implementation
		protected void __constructor__(Activity parent, boolean singleMode) {
			this.parent = parent;
		}

		@SuppressWarnings("unchecked")
		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> child = children.get(id);
			if (current != null && current != child) {
				current.pause();
			}
			if (child == null) {
				child = Robolectric.buildActivity(
						(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
				Shadows.shadowOf(child.get()).setParent(parent);
				child.create().start().postCreate(null);
				children.put(id, child);
			}
			current = child;
			resume(child);
			return child.get().getWindow();
		}

		private void resume(ActivityController<? extends Activity> child) {
			if (stopped.remove(child)) {
				child.restart();
			}
			child.resume();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return children.containsKey(id) ? children.get(id).get() : null;
		}

		@Implementation
		protected void dispatchResume() {
			if (current != null) {
				resume(current);
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (current != null) {
				current.pause();
			}
		}

		@Implementation
		protected void dispatchStop() {
			for (ActivityController<? extends Activity> child : children.values()) {
				if (stopped.add(child)) {
					child.stop();
				}
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> child : children.values()) {
				child.destroy();
			}
		}
	}
}
