/*
 * Checks the profile screen opened from the settings tab. It covers the user's details as loaded,
 * changing the photo from the gallery or the camera and its upload, the large view of the photo,
 * and editing the speciality. profile() opens the screen and waits until the name is filled in.
 * writePicture() creates a small JPEG for a picker or camera to hand back. changePhoto() presses a
 * menu button and returns the intent the screen started for a result, which the test answers with
 * receiveResult. MediaScan is registered under the MediaStore authority for the camera test.
 */
package com.hk515.cnbook.set;

import static host.AppStart.popup;
import static host.AppStart.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.hk515.cnbook.R;
import com.hk515.view.MaxImageActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the profile, its photo (gallery or camera, seen large) and the edit of what may change. */
public class SetProfileTest extends SetTest {

	/**
	 * Returns the controller rather than the activity, so a test can cycle the screen's lifecycle.
	 */
	private ActivityController<SetIndividualDataActivity> profile(SetMainActivity set) throws Exception {
		set.findViewById(R.id.set_individualData).performClick();
		ActivityController<SetIndividualDataActivity> profile = open(set, SetIndividualDataActivity.class);
		// The profile fills in from the server asynchronously; a non-empty name marks it loaded.
		until("the profile", () -> text(profile.get(), R.id.center_name).length() > 0);
		return profile;
	}

	private static void writePicture(File file) throws Exception {
		// Creates the parent folders first, since the camera's output path may point into a folder
		// that does not exist yet.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// A 40×30 ARGB bitmap compressed as JPEG at quality 90; any decodable picture serves.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** Picks "camera" or "gallery" in the photo menu and answers with a picture. */
	private ShadowActivity.IntentForResult changePhoto(SetIndividualDataActivity profile, int button) {
		profile.findViewById(R.id.rela_linemge).performClick();
		// popup() is the photo menu, and pressing either button must close it.
		popup().getContentView().findViewById(button).performClick();
		assertFalse(popup().isShowing());
		return Shadows.shadowOf(profile).getNextStartedActivityForResult();
	}

	@Test
	public void profileShowsTheUserAndAPhotoFromTheGalleryBecomesItsFaceSeenLarge() throws Exception {
		// Logs in as doctor01, whose details the assertions below expect.
		logIn("doctor01");
		SetMainActivity set = settings();
		SetIndividualDataActivity profile = profile(set).get();
		assertEquals("张医生", text(profile, R.id.center_name));
		assertEquals("北京协和医院", text(profile, R.id.center_hos));
		assertEquals("内科", text(profile, R.id.center_ks));
		assertEquals("主治医师", text(profile, R.id.center_zc));
		assertEquals("女", text(profile, R.id.center_sex));
		assertEquals("13800000001", text(profile, R.id.txt_phone));

		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		writePicture(picture);
		// no folder for the compressed copy (a file in its place): a failure, nothing is sent
		File folder = new File(Environment.getExternalStorageDirectory(), "hk515CNBook");
		folder.getParentFile().mkdirs();
		new FileOutputStream(folder).close();
		ShadowActivity.IntentForResult pick = changePhoto(profile, R.id.btn_pick_photo);
		// The gallery's answer is a file Uri in the result's data.
		Shadows.shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		until("the failure", () -> "图片压缩失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(server.store.user("doctor01").has("Face"));
		// Removes the blocking file, so the next pick can compress and upload.
		folder.delete();

		pick = changePhoto(profile, R.id.btn_pick_photo);
		// The gallery pick asks with ACTION_GET_CONTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		Shadows.shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The upload is asynchronous; a Face entry appearing on the server's user marks it done.
		until("the upload", () -> server.store.user("doctor01").has("Face"));

		// Opened again, so the profile shows the uploaded face.
		profile = profile(set).get();
		profile.findViewById(R.id.usercenter_image).performClick();
		final MaxImageActivity max = open(profile, MaxImageActivity.class).get();
		// The large view gets the photo's server address through the ImgPath extra, under
		// request_url plus Upload/Pic.
		assertTrue(max.getIntent().getStringExtra("ImgPath").startsWith(profile.getString(R.string.request_url) + "Upload/Pic"));
		until("the large photo", () -> max.findViewById(R.id.image) != null
				&& ((ImageView) max.findViewById(R.id.image)).getDrawable() != null);
	}

	/** The device's media store: its scan of the camera's new file (targetSdk < 30) gives the file back. */
	public static class MediaScan extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded; the other members answer nothing.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aPhotoFromTheCameraIsUploaded() throws Exception {
		logIn("doctor01");
		// Registered so the screen's scan of the camera file reaches MediaScan.call.
		Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new android.content.pm.ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "Camera";
		// Without an activity that resolves ACTION_IMAGE_CAPTURE, the camera intent would have no
		// handler.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		SetIndividualDataActivity profile = profile(settings()).get();

		ShadowActivity.IntentForResult shot = changePhoto(profile, R.id.btn_take_photo);
		// The camera is expected to write to the EXTRA_OUTPUT Uri, so the test writes the picture
		// there itself.
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePicture(new File(output.getPath()));
		// A null result with RESULT_OK matches a camera that wrote to EXTRA_OUTPUT and returned no
		// data.
		Shadows.shadowOf(profile).receiveResult(shot.intent, Activity.RESULT_OK, null);
		until("the upload", () -> server.store.user("doctor01").has("Face"));
		assertFalse("the camera's original is removed once compressed", new File(output.getPath()).exists());
	}

	@Test
	public void editedSpecialityIsKeptAndShownByTheReloadedProfile() throws Exception {
		logIn("doctor01");
		// Seeds a speciality on the server, so the editor opens pre-filled.
		server.store.user("doctor01").addProperty("Hobby", "高血压");
		ActivityController<SetIndividualDataActivity> controller = profile(settings());
		final SetIndividualDataActivity profile = controller.get();
		profile.findViewById(R.id.title_right).performClick();
		ActivityController<SetUpIndividualDataActivity> editor = open(profile, SetUpIndividualDataActivity.class);
		SetUpIndividualDataActivity edit = editor.get();
		// Fields that cannot change show a (不可修改) suffix, or are disabled.
		assertEquals("张医生(不可修改)", text(edit, R.id.et_userNmae));
		assertFalse(edit.findViewById(R.id.et_hospital).isEnabled());
		EditText speciality = (EditText) edit.findViewById(R.id.et_goodIllness);
		assertEquals("高血压", speciality.getText().toString());
		edit.findViewById(R.id.btn_next).performClick();
		// Saving with nothing changed is refused with this toast.
		assertEquals("您还没有修改过任何资料", ShadowToast.getTextOfLatestToast());

		speciality.setText("");
		edit.findViewById(R.id.btn_next).performClick();
		// An empty speciality is refused before any request.
		assertEquals("请输入擅长疾病", ShadowToast.getTextOfLatestToast());
		speciality.setText("高血压、糖尿病");
		// away and back: the draft shows as it was, and the edit still counts
		editor.pause().stop().restart().resume();
		// The read-only fields are still filled after coming back.
		assertEquals("主治医师(不可修改)", text(edit, R.id.txt_job));
		edit.findViewById(R.id.btn_next).performClick();
		final SetUpIndividualDataActivity editing = edit;
		until("the save", () -> editing.isFinishing());
		// The server stores the edited speciality exactly as typed.
		assertEquals("高血压、糖尿病", server.store.user("doctor01").get("Hobby").getAsString());

		((TextView) profile.findViewById(R.id.center_name)).setText("");
		controller.pause().stop().restart().resume();
		until("the reload", () -> text(profile, R.id.center_name).length() > 0);
		profile.findViewById(R.id.title_right).performClick();
		edit = open(profile, SetUpIndividualDataActivity.class).get();
		// A new editor opened from the reloaded profile shows the saved text.
		assertEquals("高血压、糖尿病", text(edit, R.id.et_goodIllness));
	}
}
